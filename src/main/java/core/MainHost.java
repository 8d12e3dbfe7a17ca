/*
 * Lists the calls that other parts use to drive the main screen without depending on its class.
 * MessageTask, for one, casts its controller's activity to this type.
 */
package core;

import android.content.Intent;

import androidx.activity.result.IntentSenderRequest;

/**
 * What the later-version main screen offers the parts that drive it.
 */
public interface MainHost {
    void enableMenuItem();

    void runJsOnUiThread(String js);

    void setNotificationsEnabled(boolean on, boolean toast);

    void startTrackService();

    void stopTrackService();

    void updateCounter(String count, String profileColor, String profileBackgroundColor);

    /**
     * Takes a key naming the settings to open; the callers shown pass "fineLocation",
     * "backgroundLocation" and "notification".
     */
    void openSettingsFor(String what);

    void requestBackgroundLocation();

    void requestFineLocation();

    void requestNotificationPermission();

    void requestNotificationSettings(Intent settingsIntent);

    void launchIntentSender(IntentSenderRequest request);

    void launchIntent(Intent intent);

    void dismissSplash();
}

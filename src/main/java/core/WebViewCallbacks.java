/*
 * Implemented by each web screen so page-side code can hand requests back to it. The checkpoint
 * screen implements every method and leaves all of them empty except openLink.
 */
package core;

import android.content.Intent;

import androidx.activity.result.IntentSenderRequest;

/**
 * What a web screen answers to its page's requests.
 */
public interface WebViewCallbacks {
    void onReloadRequest();

    void onCloseRequest();

    void shareIntent(Intent intent);

    void onCommand(String idKey, String idParam, String idCmd);

    void startIntent(Intent intent);

    void onActivationChanged(boolean activated, boolean dismissable);

    void onRefreshRequest();

    void onPageReady();

    void openLink(String link);

    void onLogin();

    void onSettingsRequest();

    void setPickImageLauncher(IntentSenderRequest resultPickImageFile);

    void onLogout();

    void onValueReceived(String sec);
}

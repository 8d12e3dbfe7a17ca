package common;

import android.content.Intent;

import androidx.activity.result.IntentSenderRequest;

/**
 * What the maps screen answers to permission and location-settings outcomes.
 */
public interface PermissionCallbacks {
    void onLocationDisabled();

    void onStatus(String status);

    void onPermissionsResult(boolean fineLocationGranted, boolean accounts);

    void onData(Intent data);

    void onFailure();

    void onCancelled();

    void onDenied();

    void onMessage(String status);

    void onFinished();

    void onLocationEnabled();

    void onIntent(Intent data);

    void onGranted();

    void onResult(String responseTest, String orderId, String key);

    /** The location settings need the user's consent: launch this request. */
    void onResolutionRequired(IntentSenderRequest request);
}

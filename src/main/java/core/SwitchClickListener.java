/*
 * Runs after the switch has already toggled, so isChecked gives the new state. Code 0 only saves
 * it, and every other code takes the notification path.
 */
package core;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import ru.velletra.ActivityMain;

/**
 * The drawer's switches: 1 notifications (asks for the permission when it is missing), 0 the
 * splash screen ("splashScreen").
 */
public class SwitchClickListener implements View.OnClickListener {
    private final ActivityMain activity;
    private final SwitchCompat sw;
    private final int code;

    public SwitchClickListener(ActivityMain activity, SwitchCompat sw, int code) {
        this.activity = activity;
        this.sw = sw;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        if (code == 0) {
            activity.preferences.edit().putBoolean("splashScreen", sw.isChecked()).apply();
        } else if (sw.isChecked() && !activity.notif.checkNotificationPerm(false)) {
            sw.setChecked(false);
            activity.requestNotificationPermission();
        } else {
            activity.setNotificationsEnabled(sw.isChecked(), true);
        }
    }
}

package navdrawer;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import ru.velletra.ActivityMain;

/** When the main screen's drawer opens, its notification switch shows the current state. */
public class DrawerCallback extends DrawerLayout.SimpleDrawerListener {
    private final ActivityMain activity;

    public DrawerCallback(ActivityMain activity, int code) {
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        boolean on = activity.notif.checkNotificationPerm(false) && activity.preferences.getBoolean("SwitchNotif", true);
        activity.setNotificationsEnabled(on, false);
    }
}

package core;

import ru.velletra.ActivityMain;

/**
 * UI work of the later-version main screen: 0 and 1 fade the splash (asked for, or its 2.5 s
 * timeout); 2 and 3 set the notification switch after a permission check (granted / not).
 */
public class MainTask implements Runnable {
    private final ActivityMain activity;
    private final int code;

    public MainTask(ActivityMain activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void run() {
        switch (code) {
            case 0:
            case 1:
                activity.hideSplash();
                break;
            case 2:
                activity.setNotificationsEnabled(activity.preferences.getBoolean("SwitchNotif", true), false);
                break;
            case 3:
                activity.setNotificationsEnabled(false, false);
                break;
            default:
                break;
        }
    }
}

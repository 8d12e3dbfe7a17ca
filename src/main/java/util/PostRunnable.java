package util;

import android.view.View;

import ru.velletra.ActivityNavigation;

/** Posted once the navigate button is laid out: the map keeps its bottom clear of the button. */
public class PostRunnable implements Runnable {
    private final ActivityNavigation activity;
    private final View button;

    public PostRunnable(ActivityNavigation activity, int code, View button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void run() {
        activity.googleMap.setPadding(0, 0, 0, button.getHeight());
    }
}

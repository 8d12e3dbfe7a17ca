package core;

import android.view.View;

import androidx.core.view.GravityCompat;

import ru.velletra.ActivityMain;

/** The main screen's toolbar button: opens the drawer (its swipe is locked). */
public class NavigationClickListener implements View.OnClickListener {
    private final ActivityMain activity;

    public NavigationClickListener(ActivityMain activity, int code) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.drawerLayout.openDrawer(GravityCompat.START);
    }
}

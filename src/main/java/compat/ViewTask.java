package compat;

import android.view.View;

/** Sets a view's visibility when run (the end of the splash's fade). */
public class ViewTask implements Runnable {
    private final int visibility;
    private final View view;

    public ViewTask(int visibility, View view) {
        this.visibility = visibility;
        this.view = view;
    }

    @Override
    public void run() {
        view.setVisibility(visibility);
    }
}

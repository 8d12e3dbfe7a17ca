package core;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import ru.velletra.ActivityMain;

/** Marks the theme spinner as touched, so only a choice the user made is saved. */
public class SpinnerTouchListener implements View.OnTouchListener {
    private final ActivityMain activity;
    private final Spinner spinner;

    public SpinnerTouchListener(ActivityMain activity, Spinner spinner) {
        this.activity = activity;
        this.spinner = spinner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.spinnerTouched.put(spinner, Boolean.TRUE);
        return false;
    }
}

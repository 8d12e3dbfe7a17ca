package core;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;

import ru.velletra.ActivityMain;

/**
 * The theme spinner: 0 system, 1 light, 2 dark. A choice from a touched spinner is saved as
 * "theme" and applied (the screen is made again and the page told it is a reload).
 */
public class ThemeSelectionListener implements AdapterView.OnItemSelectedListener {
    private final ActivityMain activity;
    private final Spinner spinner;

    public ThemeSelectionListener(ActivityMain activity, Spinner spinner) {
        this.activity = activity;
        this.spinner = spinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!Boolean.TRUE.equals(activity.spinnerTouched.get(spinner))) return;
        activity.spinnerTouched.put(spinner, Boolean.FALSE);
        if (activity.preferences.getInt("theme", 0) == position) return;
        activity.preferences.edit().putInt("theme", position).apply();
        ActivityMain.pageReload = true;
        AppCompatDelegate.setDefaultNightMode(position == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : position == 2 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

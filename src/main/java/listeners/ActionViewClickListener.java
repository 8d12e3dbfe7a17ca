package listeners;

import android.view.MenuItem;
import android.view.View;

import ru.velletra.ActivityMain;

/** A menu item's own view (the profile counter) acts as the item. */
public class ActionViewClickListener implements View.OnClickListener {
    private final ActivityMain activity;
    private final MenuItem item;

    public ActionViewClickListener(ActivityMain activity, int code, MenuItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        activity.onOptionsItemSelected(item);
    }
}

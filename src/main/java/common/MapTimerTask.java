/*
 * Timer body with two jobs chosen by code. Code 0 hands a race update (MapTask code 1) to the
 * activity's executor, so the network work leaves the timer thread. Any other code reads the
 * recording flag and the recorded distance from prefs on the timer thread, then updates the views
 * on the UI thread.
 */
package common;

import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TimerTask;

import ru.velletra.MapsActivity;
import ru.velletra.R;

/**
 * The maps screen's timers: 0 the race's auto-update, 1 the recording ticker (each second while
 * TrackRec is 1: the record light blinks and the recorded distance shows; it stops itself after).
 */
public class MapTimerTask extends TimerTask {
    private final MapsActivity activity;
    private final int code;

    public MapTimerTask(MapsActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 0) {
            activity.executor.execute(new MapTask(activity, 1));
            return;
        }
        boolean recording = activity.prefs.getInt("TrackRec", 0) == 1;
        String distance = "";
        try {
            // Missing or unparsable trackData leaves the distance empty; a valid object without a
            // distance field shows 0.
            distance = new JSONObject(activity.prefs.getString("trackData", "{}")).optString("distance", "0");
        } catch (JSONException e) {
            // no track yet
        }
        String text = distance;
        activity.runOnUiThread(() -> {
            TextView ticker = activity.findViewById(R.id.tickerTextView);
            if (recording) {
                // Flipping visibility on each tick makes the record light blink: shown for one
                // second, hidden the next.
                boolean on = activity.recordStatusButton.getVisibility() != View.VISIBLE;
                activity.recordStatusButton.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
                ticker.setText("● " + text + " м");
            } else {
                activity.recordStatusButton.setVisibility(View.INVISIBLE);
                ticker.setText("");
            }
        });
        // Once recording is off, the views are cleared one last time and the task cancels itself
        // so that it doesn't run again.
        if (!recording) {
            cancel();
        }
    }
}

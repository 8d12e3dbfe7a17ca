package common;

import android.content.Context;
import android.view.View;

import ru.velletra.MapsActivity;

/**
 * The maps screen's history button: shows the recorded track that the page handed over
 * (JSON prefs "openTrack"), and hides it on the next tap.
 */
public class HistoryClickListener implements View.OnClickListener {
    private final MapsActivity activity;
    private final View button;

    /** code is the history button's number on the screen (2); it has no other use here. */
    public HistoryClickListener(MapsActivity activity, int code, View button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        if (activity.map == null) return;
        if (activity.tempPolyline != null) {
            activity.tempPolyline.remove();
            activity.tempPolyline = null;
            button.setAlpha(1f);
            return;
        }
        String track = activity.getSharedPreferences("JSON", Context.MODE_PRIVATE).getString("openTrack", activity.openTrackName);
        if (track == null || track.isEmpty() || track.equals("[]")) {
            activity.statusText.setVisibility(View.VISIBLE);
            activity.statusText.setText("Нет записанного трека");
            return;
        }
        activity.tempPolyline = activity.addPolyline(0, track, activity.defaultMarkerColor,
                activity.trackRecWidth, activity.trackRecMarker, true);
        button.setAlpha(0.5f);
    }
}

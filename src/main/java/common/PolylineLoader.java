/*
 * Parses the track text into TrackPoints on a background thread, then posts to the UI thread to
 * set the polyline's points, where map objects are changed. Distance markers are added only when
 * markerDistance is at least 100 and a track in the activity matches trackId. For the user's
 * recorded track (json), the camera then moves to its first point. A track that fails to parse
 * leaves the polyline untouched.
 */
package common;

import android.graphics.Color;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

import ru.velletra.MapsActivity;
import ru.velletra.MapsTrack;

/**
 * Fills a track's polyline off the UI thread: reads the points (either format of
 * MapsActivity.parseTrackPoints), then on the UI thread sets them and, with markerDistance of
 * 100 m or more, puts a distance marker every markerDistance metres on the race track trackId.
 * json marks the user's recorded track, whose start the camera then shows.
 */
public class PolylineLoader implements Runnable {
    private final MapsActivity activity;
    private final int trackId;
    private final int markerDistance;
    private final String track;
    private final boolean json;
    private final String color;
    private final Polyline polyline;

    public PolylineLoader(MapsActivity activity, int trackId, int markerDistance, String track,
                          boolean json, String color, Polyline polyline) {
        this.activity = activity;
        this.trackId = trackId;
        this.markerDistance = markerDistance;
        this.track = track;
        this.json = json;
        this.color = color;
        this.polyline = polyline;
    }

    @Override
    public void run() {
        ArrayList<TrackPoint> points;
        try {
            points = MapsActivity.parseTrackPoints(track);
        } catch (Exception e) {
            return; // a malformed track draws nothing
        }
        // Bare positions are copied out so the UI-thread step needs no further parsing.
        List<LatLng> line = new ArrayList<>();
        for (TrackPoint p : points) {
            line.add(p.position);
        }
        activity.runOnUiThread(() -> {
            polyline.setPoints(line);
            if (markerDistance >= 100) {
                addKmMarkers(points);
            }
            if (json && !line.isEmpty()) {
                activity.moveCamera(line.get(0), 15);
            }
        });
    }

    private void addKmMarkers(ArrayList<TrackPoint> points) {
        MapsTrack owner = null;
        // Scans every track without stopping early, so if several tracks match trackId, the last
        // one owns the markers.
        for (MapsTrack t : activity.tracks) {
            if (t.hasId(trackId)) owner = t;
        }
        if (owner == null) return;
        // An empty color falls back to the activity's default track colour; color itself must not
        // be null here.
        String markerColor = color.isEmpty() ? activity.defaultTrackColor : color;
        double distance = 0;
        int next = markerDistance;
        for (int i = 1; i < points.size(); i++) {
            LatLng a = points.get(i - 1).position;
            LatLng b = points.get(i).position;
            distance += MapsActivity.distanceMeters(a.latitude, b.latitude, a.longitude, b.longitude);
            // A while rather than an if, because one long segment can pass several thresholds:
            // with markerDistance 500 and a 1200 m jump from 0, markers for 500 and 1000 both land
            // on point b.
            while (distance >= next) {
                // Whole kilometres read in km and other values in metres: 2000 gives "2 км", 1500
                // gives "1500 м".
                String km = next % 1000 == 0 ? (next / 1000) + " км" : next + " м";
                Marker marker = activity.map.addMarker(new MarkerOptions().position(b).title(owner.getTitle() + " " + km)
                        .icon(BitmapDescriptorFactory.fromBitmap(activity.createMarkerBitmap(km, markerColor))));
                // Each marker follows the owner's current showMarker setting and is kept in
                // kmMarkers so the hide toggle can reach it later.
                marker.setVisible(owner.isShowMarker());
                owner.kmMarkers.add(new KmMarker(marker));
                next += markerDistance;
            }
        }
    }
}

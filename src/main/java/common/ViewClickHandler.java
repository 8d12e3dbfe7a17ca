/*
 * Routes every button of the maps screen through one switch on the code fixed at construction,
 * calling into the activity's camera, recording and panel state. Checkbox-driven codes read the
 * tapped view's checked state, and a view that is not a CheckBox counts as unchecked. The panel
 * toggles keep at most one of the three lists open. The show/hide boxes set both the model flag
 * and the map object when that object exists.
 */
package common;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ru.velletra.ActivityMapsSetting;
import ru.velletra.MapsActivity;
import ru.velletra.MapsDot;
import ru.velletra.MapsRider;
import ru.velletra.MapsTrack;

/**
 * The maps screen's buttons; code is the button: 0/17/18 the riders/tracks/markers panels,
 * 1 preview (the whole race in view), 2 save the recorded track, 3 record and follow my
 * position, 4/9 zoom in, 5/13 zoom out, 6 center on my position, 7 settings, 8 go to start,
 * 10/11/14 show all markers/tracks/riders, 12 hide the tracks' distance markers, 15 compass
 * (north up), 16 the auto-update box.
 */
public class ViewClickHandler implements View.OnClickListener {
    private final MapsActivity activity;
    private final int code;

    public ViewClickHandler(MapsActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        switch (code) {
            case 0: togglePanel(activity.riderInfoList, activity.riderAdapter); break;
            case 17: togglePanel(activity.trackListView, activity.trackAdapter); break;
            case 18: togglePanel(activity.markerListView, activity.markerAdapter); break;
            case 1: preview(); break;
            case 2:
                activity.gpsHelper.TrackRecSave();
                break;
            case 3:
                activity.toggleRecording();
                // Follow mode copies the recording state read after the toggle, so starting
                // recording also starts following and stopping it stops following.
                activity.followMyPosition = activity.recording;
                break;
            case 4: case 9: activity.zoomCamera(true); break;
            case 5: case 13: activity.zoomCamera(false); break;
            // Centering needs a fix: before the first location there is no position marker, and
            // the tap does nothing.
            case 6: if (activity.positionMarker != null) activity.centerOnMyPosition(); break;
            case 7: activity.startActivity(new Intent(activity, ActivityMapsSetting.class)); break;
            case 8:
                // The first marker serves as the start; with no markers, a fixed point is shown at
                // zoom 7.
                if (!activity.markers.isEmpty()) activity.moveCamera(activity.markers.get(0).getLatLn(), 15);
                else activity.moveCamera(new LatLng(45.290540, 39.174585), 7);
                break;
            case 10:
                for (MapsDot dot : activity.markers) {
                    dot.setShow(checked(v));
                    if (dot.getMarker() != null) dot.getMarker().setVisible(checked(v));
                }
                break;
            case 11:
                for (MapsTrack track : activity.tracks) {
                    track.show = checked(v);
                    if (track.line != null) track.line.setVisible(checked(v));
                }
                break;
            case 12:
                for (MapsTrack track : activity.tracks) {
                    // Inverted: a checked box hides the distance markers and an unchecked one
                    // shows them.
                    track.setShowMarker(!checked(v));
                    for (KmMarker km : track.kmMarkers) km.marker.setVisible(!checked(v));
                }
                break;
            case 14:
                for (MapsRider rider : activity.riders) {
                    rider.setShow(checked(v));
                    if (rider.marker != null) rider.marker.setVisible(checked(v));
                }
                break;
            case 15:
                if (activity.map != null) {
                    CameraPosition cp = activity.map.getCameraPosition();
                    // Keeps target, zoom and tilt and resets only the bearing to 0, so north turns
                    // up over 300 ms.
                    activity.map.animateCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition(cp.target, cp.zoom, cp.tilt, 0)), 300, null);
                }
                break;
            case 16:
                if (checked(v)) {
                    activity.restartAutoUpdate();
                } else if (activity.updateTimer != null) {
                    activity.updateTimer.cancel();
                    activity.updateTimer = null;
                }
                break;
            default:
                break;
        }
    }

    private static boolean checked(View v) {
        return v instanceof CheckBox && ((CheckBox) v).isChecked();
    }

    /** Opens this list and closes the others; a second tap closes it. */
    private void togglePanel(ListView list, MapListAdapter adapter) {
        // The open state is read before all three lists are hidden; read afterwards, the tapped
        // list would always look closed and a second tap could never close it.
        boolean open = list.getVisibility() != View.VISIBLE;
        activity.riderInfoList.setVisibility(View.INVISIBLE);
        activity.trackListView.setVisibility(View.INVISIBLE);
        activity.markerListView.setVisibility(View.INVISIBLE);
        if (open) {
            list.setVisibility(View.VISIBLE);
            if (adapter != null) adapter.refresh();
        }
    }

    /** Every marker and placed rider of the race in view. */
    private void preview() {
        if (activity.map == null) return;
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        int count = 0;
        for (MapsDot dot : activity.markers) {
            bounds.include(dot.getLatLn());
            count++;
        }
        for (MapsRider rider : activity.riders) {
            if (rider.isLocation()) {
                bounds.include(new LatLng(rider.lat, rider.lon));
                count++;
            }
        }
        // LatLngBounds.Builder.build throws when nothing was included, so the camera moves only
        // when there is at least one point; the 100 px padding keeps edge points off the screen
        // border.
        if (count > 0) {
            activity.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100), 500, null);
        }
    }
}

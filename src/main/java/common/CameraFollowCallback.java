/*
 * Chained after a camera move: when the map reports that the move has finished, it starts a 500 ms
 * animateCamera to the stored position and bearing with the activity's current zoomLevel and tilt;
 * a cancelled move starts nothing.
 */
package common;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import ru.velletra.MapsActivity;

/**
 * After centerOnMyPosition's flat move: tilts the camera to the zoom's follow tilt.
 */
public class CameraFollowCallback implements GoogleMap.CancelableCallback {
    private final MapsActivity activity;
    private final LatLng position;
    private final float bearing;

    public CameraFollowCallback(MapsActivity activity, LatLng position, float bearing) {
        this.activity = activity;
        this.position = position;
        this.bearing = bearing;
    }

    @Override
    public void onFinish() {
        activity.animateCamera(position, activity.zoomLevel, bearing, activity.tilt, 500);
    }

    @Override
    public void onCancel() {
    }
}

/*
 * Handles each batch of location fixes for the activity. It keeps the last two fixes and creates
 * the flat position dot on the first fix, then only moves it after that. It shows the smoothed
 * speed in km/h and recenters the camera while following. The first fix is also when the
 * rotation-vector listener is registered, so the marker starts turning only once it exists.
 */
package common;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.velletra.MapsActivity;

/**
 * The maps screen's location fixes: the position marker (made on the first fix, then moved; it
 * turns with the rotation sensor), the smoothed speed, and the camera while following.
 */
public class LocationUpdateCallback extends LocationCallback {
    private final int mode;
    private final MapsActivity activity;

    public LocationUpdateCallback(int mode, MapsActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        Location location = result.getLastLocation();
        if (location == null || activity.map == null) return;
        // Shifted before being overwritten so previousLocation holds the fix before this one; it
        // stays null until the second fix arrives.
        activity.previousLocation = activity.lastLocation;
        activity.lastLocation = location;
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        if (activity.positionMarker == null) {
            activity.positionMarker = activity.map.addMarker(new MarkerOptions().position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(activity.createDotBitmap(40)))
                    .anchor(0.5f, 0.5f).flat(true));
            // The direction marker is the same object as the position dot, so sensor rotation
            // turns the dot itself.
            activity.directionMarker = activity.positionMarker;
            Sensor rotation = activity.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotation != null) {
                activity.sensorManager.registerListener(activity, rotation, SensorManager.SENSOR_DELAY_UI);
            }
        } else {
            activity.positionMarker.setPosition(position);
        }
        // Location speed is in m/s, and multiplying by 3.6 gives km/h before smoothing, e.g. 5 m/s
        // becomes 18 km/h.
        float speed = activity.smoothSpeed(location.getSpeed() * 3.6f);
        activity.statusText.setVisibility(View.VISIBLE);
        activity.statusText.setText(Math.round(speed) + " км/ч");
        // Only mode 0 recenters the camera; other modes just update the marker and the speed.
        if (activity.followMyPosition && mode == 0) {
            activity.centerOnMyPosition();
        }
    }
}

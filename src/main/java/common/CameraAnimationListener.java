/*
 * Builds one camera frame for each animator tick and applies it with moveCamera, so the animator
 * sets the timing rather than the map. Position, zoom and tilt move linearly from start toward the
 * targets by the animated fraction, while bearing turns the shorter way round. Ticks that arrive
 * while the activity has no map are skipped.
 */
package common;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import ru.velletra.MapsActivity;

/**
 * One frame of MapsActivity.animateCamera: the camera between start and the target at the
 * animator's fraction (bearing along the shorter arc).
 */
public class CameraAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    private final MapsActivity activity;
    private final CameraPosition start;
    private final float zoom;
    private final float tilt;
    private final float bearing;
    private final LatLng target;

    public CameraAnimationListener(MapsActivity activity, CameraPosition start, float zoom, float tilt,
                                   float bearing, LatLng target) {
        this.activity = activity;
        this.start = start;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
        this.target = target;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (activity.map == null) return;
        float f = animation.getAnimatedFraction();
        LatLng from = start.target;
        LatLng position = new LatLng(from.latitude + (target.latitude - from.latitude) * f,
                from.longitude + (target.longitude - from.longitude) * f);
        // Signed shortest turn in the range [-180, 180): with start 350 and target 10, (10 - 350 +
        // 540) % 360 = 200, minus 180 gives +20, so the camera turns through north instead of
        // swinging back 340 degrees.
        float turn = ((bearing - start.bearing + 540f) % 360f) - 180f;
        CameraPosition frame = new CameraPosition(position, start.zoom + (zoom - start.zoom) * f,
                start.tilt + (tilt - start.tilt) * f, (start.bearing + turn * f + 360f) % 360f);
        activity.map.moveCamera(CameraUpdateFactory.newCameraPosition(frame));
    }
}

/*
 * Moves a map marker smoothly from its current position to a target over about one second. A
 * Handler re-posts a frame task every 16 ms. Each frame eases the time fraction and places the
 * marker at the interpolated point. On the last frame an optional polyline gets the target point
 * appended, so a drawn track grows as the marker arrives.
 */
package ru.velletra;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapsMarkerAnimation {
    /**
     * Static frame counter shared by every animation. Each run of each frame task adds one.
     */
    public static Integer step = 0;
    public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator, Polyline line) {
        final LatLng startPosition = marker.getPosition();
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, usually the main thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        handler.post(new Runnable() {
            float t, v;
            long elapsed;
            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                // The fraction is elapsed time over 1000 ms. For example, at 500 ms t is 0.5, and
                // the accelerate-decelerate curve also gives v = 0.5, the midpoint.
                t = elapsed / 1000f;
                v = interpolator.getInterpolation(t);
                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));
                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // The last frame usually has t slightly above 1. After the optional polyline
                    // update, the marker is snapped to the exact target so any overshoot from t >
                    // 1 is corrected.
                    if (line != null) {
                        List<LatLng> pointsList = line.getPoints();
                        pointsList.add(finalPosition);
                        line.setPoints(pointsList);
                    }
                    marker.setPosition(finalPosition);
                }
                step ++;
            }
        });
    }
}

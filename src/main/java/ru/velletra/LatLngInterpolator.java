package ru.velletra;

import com.google.android.gms.maps.model.LatLng;

/**
 * The point at fraction (0..1) of the way from a to b, for MapsMarkerAnimation.
 */
public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);
}

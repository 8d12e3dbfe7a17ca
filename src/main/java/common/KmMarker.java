package common;

import com.google.android.gms.maps.model.Marker;

/** A distance marker drawn along a track every markerKmDist metres. */
public class KmMarker {
    public final Marker marker;

    public KmMarker(Marker marker) {
        this.marker = marker;
    }
}

package common;

import com.google.android.gms.maps.model.Marker;

/** A distance marker drawn along a track every markerKmDist metres. */
public class KmMarker {
    public final Marker marker;
    public final int metres;

    public KmMarker(Marker marker, int metres) {
        this.marker = marker;
        this.metres = metres;
    }
}

package common;

import com.google.android.gms.maps.model.LatLng;

/** One point of a track as parseTrackPoints reads it. */
public class TrackPoint {
    public long time;
    public String timeText;
    public double latitude;
    public double longitude;
    public LatLng position;
    public boolean marked = false;
}

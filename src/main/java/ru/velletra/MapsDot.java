/*
 * Holds one map point: its map Marker, position, id, text, colour and a distance used for display.
 * show is fixed at true, so isShow and ShowDot always return true. setShow and isShowMarker work
 * on the separate markerShow flag.
 */
package ru.velletra;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;
import java.util.Objects;

public class MapsDot {
    private final Marker marker;
    private final Integer id;
    private final String title;
    private final String desc;
    private final Integer type;
    private final String color;
    private final LatLng dot;
    private final boolean show = true;
    private boolean markerShow = true;
    private final Integer center;

    private double distance = 0;

    public MapsDot(Integer mId, String mTitle, String mDesc,
                       int mType, String mColor, final int mCenter, LatLng mDot, Marker mark) {
        id = mId;
        title = mTitle;
        desc = mDesc;
        type = mType;
        color = mColor;
        center = mCenter;
        dot = mDot;
        marker = mark;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Objects.equals compares the Integer values, not references, and two nulls count as a match.
     */
    public boolean hasId(Integer hId) {
        return Objects.equals(id, hId);
    }

    public String getDesc() {
        return desc;
    }

    public String getColor() {
        return color;
    }

    public String getTitle() {
        return title;
    }

    public Boolean isShow() {
        return show;
    }

    public Boolean isShowMarker() {
        return markerShow;
    }

    public void setShow(Boolean mshow) {
        markerShow = mshow;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setDist(double dist) {
        distance = dist;
    }

    /**
     * Below 1000 the distance is rounded to whole metres, for example 850.6 gives "851 м.". From
     * 1000 up it is shown in km with two decimals, for example 1234.5 gives "1.23 км.", and
     * DecimalFormat uses the default locale's decimal separator.
     */
    public String getDist() {
        String newDist;
        if (distance < 1000) { newDist = Math.round(distance) + " м."; }
        else {
            DecimalFormat df = new DecimalFormat("0.00");
            String kmStr = df.format(distance / 1000);
            newDist = kmStr + " км.";
        }
        return newDist;
    }

    public LatLng getLatLn() {
        return dot;
    }

    public Boolean ShowDot() {
        return show;
    }
}

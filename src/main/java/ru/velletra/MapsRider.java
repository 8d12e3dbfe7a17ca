/*
 * Holds one rider's map state: ids, last reported time and elapsed seconds, coordinates, display
 * colours and text, and the Marker and Polyline drawn for it. The constructor takes the first
 * position, and update or updateTrack later replace the changing fields in place. isTimeChange
 * compares a newly reported time string with the stored one. tr_id and tr_st come from the data,
 * while tr_load is a local flag set by trackLoad; line stays null until setLine and show starts
 * true.
 */
package ru.velletra;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapsRider {
    public Integer id;
    public Integer num;
    public Integer cl;
    public String name;
    public String time;
    public Integer second;
    public Double lat;
    public Double lon;
    public String info;
    public String color;
    public String colorLine;
    public Marker marker;
    public boolean show = true;
    public boolean tr_load = false;
    public Polyline line;
    public Integer tr_id;
    public Integer tr_st;

    /**
     * Argument order differs from field order: name comes near the end, after info, so callers
     * must match positions carefully.
     */
    public MapsRider (Integer id, Integer num, Integer cl, String time, Integer second, Double lat, Double lon, Marker  marker, Integer tr_id, Integer tr_st, String info, String name, String color, String colorLine) {
        this.id = id;
        this.num = num;
        this.cl = cl;
        this.name = name;
        this.time = time;
        this.second = second;
        this.marker = marker;
        this.colorLine = colorLine;
        this.color = color;
        this.tr_id = tr_id;
        this.tr_st = tr_st;
        this.info = info;
        this.lat = lat;
        this.lon = lon;
    }

    public Integer getId () {
        return this.id;
    }

    public Double getLat () {
        return lat;
    }

    public Double getLon () {
        return lon;
    }

    public void setLine (Polyline line) {
        this.line = line;
    }

    public Polyline getLine() {
        return line;
    }

    public Integer trackId () {
        return tr_id;
    }

    public Integer trackSt () {
        return tr_st;
    }

    public boolean trackStatus () {
        // tr_st is unboxed for the comparison, so a null status throws NullPointerException; only
        // the value 1 gives true.
        return tr_st == 1 ? true:false;
    }

    public boolean hasId (Integer id) {

        // Compares by value with equals rather than ==, which on two Integer objects compares
        // references; a null id matches only a null argument.
        return this.id == null ? id == null : this.id.equals(id);
    }
    public Integer getUid () {
        return id;
    }

    public void setShow (Boolean sh) {
        this.show = (sh);
    }

    public Boolean isShow () {

        return show;
    }

    public Integer getNum () {

        return num;
    }

    public Integer getCl() {
        return cl;
    }

    public void setTime (String time) {
        this.time = time;
    }

    public void setColorLine (String col) {
        this.colorLine = col;
    }
    public String getColorLine () { return colorLine; }
    public String getColor () {return color; }
    public String getTime () {

        return time;
    }

    public void setInfo (String  i) {
        this.info = i;
    }
    public String getInfo () {
        return info;
    }

    public void setMarker (Marker marker) {
        this.marker = marker;
    }

    public Marker getMarker() {
        return marker;
    }

    public boolean isTimeChange (String t) {
        String timeOld = time;
        // The stored time must be non-null here; a null t returns true because equals(null) is
        // false.
        if (timeOld.equals(t)) {
            return false;
        }
        return true;
    }

    public boolean isLocation () {

        // Both Doubles are unboxed, so a null coordinate throws; exactly 0 on either axis is
        // treated as no position.
        if (lat== 0 || lon==0) return false;

        return true;

    }

    public void trackLoad () {
        tr_load = true;
    }

    public boolean isTrackLoad () {

        return tr_load;
    }

    public boolean isTrackShow () {

        return tr_load;
    }

    public String getTimeTitle () {
        String result = "";

        // second is unboxed, so it must have been set; a negative value lands in this first branch
        // and is shown in seconds.
        if (second < 60) {
            result = second + " сек.";
        }
        else if (second >= 60 && second < 3600) {
            // second / 60 is integer division and is already truncated before Math.round, so 150
            // gives 2 and 119 gives 1; likewise 7199 gives 1 hour below.
            Integer m = Math.round(second / 60);
            result = m + " мин.";
        }
        else if (second >= 3600) {
            Integer m = Math.round(second / 60 / 60);
            result = m + " час.";
        }
        return  result;
    }

    /**
     * Replaces time, seconds, position and track fields together; name, colours, info, marker and
     * line keep their values.
     */
    public void update (String t, Integer second, Double lat, Double lon, Integer tr_id, Integer tr_st) {

        this.time = t;
        this.second = second;
        this.lat = lat;
        this.lon = lon;
        this.tr_id = tr_id;
        this.tr_st = tr_st;


    }

    public void updateTrack (Integer tr_id, Integer tr_st) {
        this.tr_id = tr_id;
        this.tr_st = tr_st;
    }

    public String getName(){
        return name;
    }

    /**
     * Overwrites name with the given title; the coordinates are not touched.
     */
    public void setLocation (String title) {

        this.name = title;
    }
}

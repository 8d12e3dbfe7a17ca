/*
 * Holds one track's display state for the map: id, title, dot string, distance in metres, colour,
 * size, integer visibility flags, its Polyline and a list of KmMarker entries. Distance is an int
 * count of metres, grown by addKm and formatted by getKm as metres or kilometres. Distance markers
 * depend on markerKm: a value below 100 hides them at construction, and setShowMarker raises such
 * a value to 1000 when called while they are hidden. num is not set by the constructor and is read
 * and written through getPrice and setPrice.
 */
package ru.velletra;

import com.google.android.gms.maps.model.Polyline;

import java.text.DecimalFormat;
import java.util.ArrayList;

import common.KmMarker;

public class MapsTrack {
    public Integer id;
    public Integer num;
    public Integer cl;
    public String title;
    public Integer km;

    public String dot;

    public String time;
    public Integer second;
    public String color;
    public Integer size;
    public Integer showTrack;
    public Integer show_menu;
    public Polyline line;
    public boolean show = true;
    public boolean showMarker = true;
    public Integer markerKm;
    /**
     * Final reference, so the list is created once per track and only its contents change; the
     * constructor leaves it empty.
     */
    public final ArrayList<KmMarker> kmMarkers = new ArrayList<>();

    /**
     * num and second are not assigned here and stay null until setPrice or update; markerKm must
     * be non-null because it is unboxed below.
     */
    public MapsTrack (Integer id, Integer cl, String title, String dot, int km, String time, String color, Integer size, Polyline polyline, Integer showTrack, Integer menu, Integer markerKm ) {
        this.id = id;
        this.cl = cl;
        this.title = title;
        this.dot = dot;
        this.color = color;
        this.size = size;
        this.km = km;
        this.time = time;
        this.line = polyline;
        this.showTrack = showTrack;
        this.show_menu = menu;
        this.markerKm = markerKm;
        // Example: markerKm 50 starts with markers hidden, while markerKm 100 keeps them shown.
        if (markerKm < 100) {
            showMarker = false;
        }


    }

    public Integer getId (Integer id) {

        return this.id;
    }
    public boolean hasId (Integer id) {

        return this.id == null ? id == null : this.id.equals(id);
    }

    public void setLine (Polyline line) {
        this.line = line;
    }

    public Integer getNum () {

        return num;
    }

    public Integer getSize () {

        return size;
    }

    public String getColor () {
        return color;
    }

    public Integer getCl() {
        return cl;
    }

    public void setTime (String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public Boolean isShow () {
        // show_menu is unboxed, so null throws; any value other than 1 gives false.
        if (this.show_menu == 1) {
            return true;
        }
        return false;
    }

    public Boolean ShowTrack () {

        if (showTrack == 1) {

            return  true;
        }
        return  false;
    }

    public String getKm() {
        String newDist = "";

        // Example: 850 gives "850 м."; 1234 becomes 1.234 and formats as "1.23 км.", using the
        // default locale's decimal separator.
        if (km < 1000) {
            newDist = Math.round(km) + " м.";
        } else {
            double d = km;
            d=d/1000;

            DecimalFormat df = new DecimalFormat("0.00");
            String kmStr = df.format(d);
            newDist = kmStr + " км.";
        }

        return newDist;
    }

    public void addKm(int m) {
        // m is in metres and is added to the running total, which getKm then formats.
        this.km = km + m;
    }

    public String getTime () {
        return  time;
    }
    public Polyline getLine () {
        return this.line;
    }

    public String getDot () {
        return dot;
    }

    public Integer markerKm () {
        return markerKm;
    }

    public boolean isTimeChange (String t) {
        String timeOld = time;
        if (timeOld.equals(t)) {
            return false;
        }
        return true;
    }

    public boolean isShowMarker () {

        return showMarker;
    }

    public void setShowMarker (boolean show) {
        // The check uses the current state before it is replaced: with markers hidden and markerKm
        // 50, any call sets markerKm to 1000 and then stores show.
        if (this.showMarker == false && this.markerKm < 100 ) {
            this.markerKm = 1000;
        }
        this.showMarker = show;
    }

    public String getTimeTitle () {
        String result = "";

        // Same integer-division formatting as the rider, so 3725 seconds gives 1 hour; second must
        // first be set by update, since unboxing null throws.
        if (second < 60) {
            result = second + " сек.";
        }
        else if (second >= 60 && second < 3600) {
            Integer m = Math.round(second / 60);
            result = m + " мин.";
        }
        else if (second >= 3600) {
            Integer m = Math.round(second / 60 / 60);
            result = m + " час.";
        }
        return  result;
    }

    public void update (String t, Integer second, Double lat, Double lon) {

        // Only the time string and elapsed seconds are stored.
        this.time = t;
        this.second = second;
    }

    public Integer getPrice () {
        // The price is held in the num field, which getNum also returns.
        return  this.num;
    }

    public void setPrice (Integer price) {
        this.num = price;
    }
}

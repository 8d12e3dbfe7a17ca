/*
 * Backs a list view with one of three row kinds, each shown as a plain TextView: club headers with
 * rider rows, marker rows, or track rows. getView builds the text from the item's type and, when
 * the item has a location, binds a tap that moves the camera there at zoom 16. refresh rebuilds
 * only the rider list from the activity's riders before notifying the view; the other modes show
 * the list as it is.
 */
package common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import ru.velletra.MapsActivity;
import ru.velletra.MapsDot;
import ru.velletra.MapsRider;
import ru.velletra.MapsTrack;

/**
 * The maps screen's lists by mode: 0 riders grouped by club, 1 markers, 2 tracks. A tap on a row
 * moves the camera to that object.
 */
public class MapListAdapter extends BaseAdapter {
    private final Context context;
    private final MapsActivity activity;
    /**
     * The caller's list object itself; in mode 0 refresh clears and refills it, so the caller's
     * reference sees the regrouped rows too.
     */
    private final ArrayList items;
    private final int mode;

    public MapListAdapter(Context context, MapsActivity activity, ArrayList items, int mode) {
        this.context = context;
        this.activity = activity;
        this.items = items;
        this.mode = mode;
    }

    /** Shows the current data; the rider list is grouped again from the screen's riders. */
    public void refresh() {
        if (mode == 0) {
            ArrayList grouped = MapsActivity.groupRiders(activity.riders);
            items.clear();
            items.addAll(grouped);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled TextView when one is offered; padding, colour and typeface are reset
        // each time because a recycled header row would otherwise stay bold.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setPadding(24, 16, 24, 16);
        view.setTextColor(Color.BLACK);
        view.setTypeface(null, Typeface.NORMAL);
        Object item = items.get(position);
        LatLng target = null;
        if (item instanceof RiderGroupHeader) {
            // A header whose groupId has no entry in riderInfo shows empty text.
            ClubInfo club = activity.riderInfo.get(((RiderGroupHeader) item).groupId);
            view.setText(club != null ? club.name : "");
            view.setTypeface(null, Typeface.BOLD);
        } else if (item instanceof RiderListItem) {
            MapsRider rider = ((RiderListItem) item).rider;
            view.setText(rider.getNum() + "  " + rider.getName() + "  " + rider.getTimeTitle());
            if (rider.isLocation()) target = new LatLng(rider.lat, rider.lon);
        } else if (item instanceof MapsDot) {
            MapsDot dot = (MapsDot) item;
            view.setText(dot.getTitle() + "  " + dot.getDesc());
            target = dot.getLatLn();
        } else if (item instanceof MapsTrack) {
            MapsTrack track = (MapsTrack) item;
            view.setText(track.getTitle() + "  " + track.getKm() + "  " + track.getTime());
            List<LatLng> points = track.getLine() != null ? track.getLine().getPoints() : null;
            if (points != null && !points.isEmpty()) target = points.get(0);
        }
        LatLng moveTo = target;
        // Rows without a location get a null listener, which also clears a listener left on a
        // recycled view; moveTo is an effectively final copy for the lambda.
        view.setOnClickListener(moveTo == null ? null : v -> activity.moveCamera(moveTo, 16));
        return view;
    }
}

package common;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import ru.velletra.CustomCallback;
import ru.velletra.HttpConnection;
import ru.velletra.MapsActivity;

/**
 * Work of the maps screen: 0 once the map is ready (the markers that came before it, the
 * camera on moveCoordinate), 1 the auto-update of the race, 2 the first load of the race.
 * The race loads run on the screen's single worker thread; their answers arrive on the UI thread.
 */
public class MapTask implements Runnable {
    private final MapsActivity activity;
    private final int code;

    public MapTask(MapsActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 0) {
            if (activity.dotsJson.length() > 0) {
                activity.addMarkers(activity.dotsJson);
            }
            LatLng coordinate = parseCoordinate(activity.moveCoordinate);
            if (coordinate != null) {
                activity.moveCamera(coordinate, 15);
            }
            return;
        }
        boolean init = code == 2;
        String query = "mod=raceData&raceId=" + activity.raceId + "&androidId=" + activity.gpsHelper.getAndroidId();
        new HttpConnection(activity, query, new CustomCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (result != null) {
                    activity.applyServerUpdate(result, init);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                activity.loadingProgress.setVisibility(View.INVISIBLE);
            }
        }).executeOnExecutor(Runnable::run);
    }

    /** "lat,lon" as the intent's moveCoordinate gives it; null when empty or not numbers. */
    public static LatLng parseCoordinate(String text) {
        if (text == null) return null;
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

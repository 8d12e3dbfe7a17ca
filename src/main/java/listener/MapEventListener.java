package listener;

import com.google.android.gms.maps.GoogleMap;

import ru.velletra.ActivityNavigation;

/** The schedule map's camera: where it came to rest goes to the screen's log. */
public class MapEventListener implements GoogleMap.OnCameraIdleListener {
    private final ActivityNavigation activity;

    public MapEventListener(int code, ActivityNavigation activity) {
        this.activity = activity;
    }

    @Override
    public void onCameraIdle() {
        activity.logMessage("CAMERA " + activity.googleMap.getCameraPosition());
    }
}

package common;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import ru.velletra.MapsActivity;

/**
 * The maps screen's listeners: the map's taps and camera, and the location-settings check that
 * starts the location updates (or asks the user to switch location on).
 */
public class MapEventHandler implements ActivityResultCallback<ActivityResult>,
        OnSuccessListener<LocationSettingsResponse>, OnFailureListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener {
    private final MapsActivity activity;

    public MapEventHandler(MapsActivity activity) {
        this.activity = activity;
    }

    /** Location settings are on: location updates start. */
    @Override
    public void onSuccess(LocationSettingsResponse response) {
        activity.locationClient = LocationServices.getFusedLocationProviderClient(activity);
        try {
            activity.locationClient.requestLocationUpdates(activity.locationRequest, activity.locationListener,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            activity.setRecording(false);
        }
    }

    /** Location is off: the system dialog asks for it when it can; otherwise recording stops. */
    @Override
    public void onFailure(Exception e) {
        if (e instanceof ResolvableApiException) {
            activity.onResolutionRequired(new IntentSenderRequest.Builder(
                    ((ResolvableApiException) e).getResolution()).build());
        } else {
            activity.setRecording(false);
            activity.statusText.setVisibility(View.INVISIBLE);
        }
    }

    /** The user's answer to the location-settings dialog. */
    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            activity.requestLocation();
        } else {
            activity.setRecording(false);
            activity.statusText.setVisibility(View.INVISIBLE);
        }
    }

    /** A tap on the map closes the open list. */
    @Override
    public void onMapClick(LatLng latLng) {
        activity.riderInfoList.setVisibility(View.INVISIBLE);
        activity.trackListView.setVisibility(View.INVISIBLE);
        activity.markerListView.setVisibility(View.INVISIBLE);
    }

    /** A long tap shows the point's coordinates. */
    @Override
    public void onMapLongClick(LatLng latLng) {
        activity.statusText.setVisibility(View.VISIBLE);
        activity.statusText.setText(latLng.latitude + ", " + latLng.longitude);
    }

    /** Moving the map by hand stops following my position. */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            activity.followMyPosition = false;
        }
    }

    @Override
    public void onCameraIdle() {
        activity.cameraChanging = false;
        activity.setZoomLevel(activity.map.getCameraPosition().zoom);
    }
}

/*
 * Shows a map screen that keeps the display on while it is open. onCreate inflates the layout,
 * builds a Main object with this activity and the root view, and requests the map asynchronously.
 * onMapReady then stores the map in the shared public field, clears it, reveals the navigate
 * button, schedules a PostRunnable on it and attaches a camera-idle listener.
 */
package ru.velletra;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;


import listener.MapEventListener;

import util.PostRunnable;

public class ActivityNavigation extends FragmentActivity implements OnMapReadyCallback {

    public View rootView;

    public GoogleMap googleMap;

    public ActivityNavigation() {
        super();
    }

    public final void logMessage(String log)
    {
        Log.d("CONSOLE NAVIGATION", ""+log);
    }

    @Override
    public final void onMapReady(@NonNull GoogleMap map) {
        logMessage("MAP READY OK ");
        // googleMap stays null until this callback, so code that reads the public field earlier
        // sees null.
        googleMap = map;

        googleMap.clear();
        googleMap.resetMinMaxZoomPreference();


        ImageButton navigate = findViewById(R.id.navigate);

        navigate.setVisibility(View.VISIBLE);
        logMessage("MAP READY OK ARROW VISIBLE ");

        // Posting queues the runnable on the button's UI-thread message queue, so it runs after
        // this callback returns.
        navigate.post(new PostRunnable(this, 7, navigate));
        googleMap.setOnCameraIdleListener(new MapEventListener(13, this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        logMessage("MAPS LOAD INIT");
        super.onCreate(savedInstanceState);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );


        setContentView(R.layout.activity_navigation);
        rootView = findViewById(R.id.swipe_refresh);

        getSharedPreferences("PREFS", MODE_PRIVATE);
        new Main(this,this,rootView);

        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);


        // Without a map fragment in the layout, getMapAsync is never called and onMapReady never
        // runs.
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(this);

        }


    }


}

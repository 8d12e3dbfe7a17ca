/*
 * Runs a race map screen. onCreate reads preferences and intent extras, wires the buttons and list
 * panels, and asks for the map asynchronously; onMapReady then sets the start camera and the map
 * listeners. Race data arrives as JSON through applyServerUpdate, which fills the club map and the
 * marker, rider and track lists, draws them and refreshes the list adapters, calling clearOverlays
 * first when the race id changes. Own position comes through requestLocation and toggleRecording,
 * the rotation-vector sensor turns directionMarker, and several helpers move, zoom and tilt the
 * camera. Timers, a single-thread executor and a polyline loader thread run work off the main
 * thread, and onDestroy stops the timers, location updates and executor.
 */
package ru.velletra;

import core.BackHandler;
import core.BaseActivity;

import common.HistoryClickListener;
import common.CameraAnimationListener;
import common.CameraFollowCallback;
import common.ClubInfo;
import common.DarkTileProvider;
import common.KmMarker;
import common.LocationUpdateCallback;
import common.MapEventHandler;
import common.MapListAdapter;
import common.MapTask;
import common.MapTimerTask;
import common.PanelHider;
import common.PermissionCallbacks;
import common.PolylineLoader;
import common.RiderGroupHeader;
import common.RiderListItem;
import common.TrackPoint;
import common.ViewClickHandler;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, SensorEventListener, PermissionCallbacks {
    /**
     * Default returned when the RaceId extra is read; a raceId of 0 hides the rider, track and
     * marker controls in onCreate.
     */
    public static final int NO_ID = 0;

    /**
     * Map modes stepped through by modeIndex. Mode 0 is the one that adds the tile overlay in onMapReady().
     */
    public final int[] modeCycle = {1,2,0};
    /**
     * Index into modeCycle. Starting at 0 selects mode 1, so onMapReady adds no tile overlay until
     * the index reaches 2, whose entry is 0.
     */
    public int modeIndex = 0;
    /**
     * Tasks submitted here, such as the MapTask queued in onCreate, run one at a time on one
     * background thread in submission order; onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public SharedPreferences prefs;

    /**
     * A java.util.Timer runs its tasks on its own thread, not the UI thread. updateTimer drives
     * MapTimerTask code 0 from restartAutoUpdate, recordTimer drives MapTimerTask code 1 from
     * onCreate, and onDestroy cancels and nulls both.
     */
    public Timer updateTimer;
    public Timer recordTimer;
    public GoogleMap map;
    public Marker positionMarker;
    /**
     * Set only by addTileOverlay, so it stays null while the selected mode is not 0.
     */
    public TileOverlay tileOverlay;

    public TextView statusText;
    public TextView zoomText;

    public ProgressBar loadingProgress;
    public ListView riderInfoList;
    public ListView trackListView;
    public ListView markerListView;

    public SensorManager sensorManager;

    /**
     * Null-checked before use; when present, zoomCamera and centerOnMyPosition ask it to hide
     * after 550 ms.
     */
    public PanelHider zoomControl;

    public CheckBox autoUpdateBox;

    public LocationRequest locationRequest;
    public Location previousLocation;
    /**
     * Written to and read back from the instance-state bundle under KEY_LOCATION.
     */
    public Location lastLocation;

    /**
     * Created lazily by initRiderList, initTrackList and initMarkerList; every refresh or notify
     * call in this class checks for null first, so updates before the panels exist only change the
     * lists.
     */
    public MapListAdapter riderAdapter;
    public MapListAdapter trackAdapter;
    public MapListAdapter markerAdapter;

    /**
     * State for smoothSpeed: currentSpeed is the last smoothed value in km/h and lastSpeedUpdate
     * its elapsedRealtime stamp, with 0 meaning no reading has been taken yet.
     */
    public float currentSpeed = 0f;
    public long lastSpeedUpdate = 0;
    /**
     * smoothSpeed multiplies this by the elapsed seconds and by 3.6, so one second allows the
     * speed to move by at most 14.4 km/h.
     */
    private static final float MAX_ACCEL_KMH_PER_SEC = 4.0f;

    /**
     * Rotated to the smoothed compass heading in onSensorChanged; onResume registers the rotation
     * sensor only when this is non-null.
     */
    public Marker directionMarker = null;

    public Button ridersButton;
    public Button tracksButton;
    public Button markersButton;

    public ImageButton followButton;
    public ImageButton centerButton;
    public ImageButton settingsButton;
    public ImageButton recordButton;
    public ImageButton recordStatusButton;
    public ImageButton compassButton;
    public ImageButton zoomInButton;
    public ImageButton zoomOutButton;

    /**
     * When true, onMapReady centres on the position marker and zoomCamera zooms around that marker
     * with a zoom-dependent tilt.
     */
    public boolean followMyPosition = false;

    public boolean recordingEnabled = false;
    /**
     * raceId comes from the RaceId extra; lastRaceId is set from the payload id on an initial
     * load, and applyServerUpdate clears the overlays whenever the two differ.
     */
    public int raceId = 0;
    public int lastRaceId = 0;

    /**
     * Club id mapped to name and link, filled from the "cl" array of each server update and read
     * for rider marker titles; clearOverlays empties it.
     */
    public final HashMap<Integer, ClubInfo> riderInfo = new HashMap<>();

    /**
     * Every object drawn on the map is also kept here, so updates can match entries by id and
     * clearOverlays can remove their map objects; the track and marker adapters are built directly
     * over these same lists.
     */
    public final ArrayList<MapsRider> riders = new ArrayList<>();
    public final ArrayList<MapsTrack> tracks = new ArrayList<>();
    public final ArrayList<MapsDot> markers = new ArrayList<>();

    /**
     * Values the code checks are "myPosition" (the default, hides the auto-update box), "notrace"
     * (hides the race panels) and "viewer" (restarts auto-update once riders arrive). A non-null
     * moveCoordinate stops markers flagged center from moving the camera.
     */
    public String moveTarget = "myPosition"; // where to move
    public String moveCoordinate; // where to move
    public Boolean pendingFlag = Boolean.FALSE;

    /**
     * Used by requestLocation: locationDelayMs is the desired update interval and
     * locationIntervalMs the fastest accepted one, both in milliseconds.
     */
    public final long locationIntervalMs = 1000L;
    public final int locationDelayMs = 2000;
    /**
     * True while own-location updates are on; set through setRecording and read by toggleRecording
     * to choose between stopping and starting.
     */
    public boolean recording = false;
    public boolean updatePending = false;
    public boolean firstUpdate = true;

    /**
     * Milliseconds between runs of MapTimerTask code 0; 0 turns auto-update off in
     * restartAutoUpdate. Each non-initial server update replaces it with its "autoUpdateTimer"
     * value.
     */
    public int autoUpdateInterval = 5 * 60 * 1000; // интервал в миллисекундах

    public Polyline trackPolyline;
    public Polyline tempPolyline;
    /**
     * The last "dot" array received, replaced by every applyServerUpdate that gets that far.
     */
    public JSONArray dotsJson = new JSONArray();

    public JSONObject lastJson;
    public String openTrackName;
    public boolean cameraChanging = false;

    public final String defaultTrackColor = "#88ff00";
    /**
     * Width and km-marker spacing for navigation and recorded tracks, loaded from string
     * preferences in onCreate; the initial values stand when a stored string does not parse as an
     * int.
     */
    public int trackNavWidth = 30;
    public int trackNavMarker = 1000;
    public final boolean trackEnabled = true;
    public final String defaultMarkerColor = "#fcad03";
    public int trackRecWidth = 30;
    public int trackRecMarker = 2000;
    public final boolean defaultFlag = true;
    public boolean showMarkerLine = false;

    /**
     * At most one runs at a time, because animateCamera cancels the previous animator before
     * creating the next.
     */
    public ValueAnimator cameraAnimator;

    /**
     * Registered in onCreate and launched by onResolutionRequired; its result goes to a
     * MapEventHandler.
     */
    public ActivityResultLauncher<IntentSenderRequest> permissionLauncher;
    public FusedLocationProviderClient locationClient;

    public Main gpsHelper;
    /**
     * zoomLevel is mirrored in zoomText by setZoomLevel; tilt holds the last tilt chosen by
     * zoomCamera or centerOnMyPosition.
     */
    public float zoomLevel = 14f;
    public float bearing = 0f; // угол поворота камеры
    public float tilt = 65f; // угол наклона

    // Поля для сенсоров
    public final float[] rotationMatrix = new float[9];
    /**
     * Buffers reused on every sensor event instead of new arrays: the 3×3 rotation matrix, its
     * copy remapped to the display rotation, and azimuth, pitch and roll in radians.
     */
    public final float[] remappedMatrix = new float[9];
    public final float[] orientationAngles = new float[3];

    public int unusedCounter = 0;
    public boolean dirty = false;
    /**
     * smoothedHeading stays in [0, 360); headingInitialized is false until the first reading,
     * which is then taken without smoothing.
     */
    public float smoothedHeading = 0f;
    public boolean headingInitialized = false;

    /**
     * Registered with the back-press dispatcher in onCreate, tied to this activity's lifecycle.
     */
    public final BackHandler backCallback = new BackHandler(this, 4);
    /**
     * The same instance must be handed to removeLocationUpdates, as toggleRecording and onDestroy
     * do, for updates to stop.
     */
    public final LocationUpdateCallback locationListener = new LocationUpdateCallback(0, this);
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public boolean cameraBusy = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setupAppBar(findViewById(R.id.rootView), null, true);

        View rootView = findViewById(R.id.rootView);

        // This "PREFS" store holds the TrackRec flag read below and the MapsStyle value written by
        // setMapStyle.
        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Загружаем настройки
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Each setting is stored as a string; a NumberFormatException leaves the field at its
        // initial value. A missing TrackRecMarker entry parses its default string "1000", so the
        // field becomes 1000 rather than staying at 2000.
        String trackRecWidthStr = defaultPrefs.getString("TrackRecWidth", "30");
        try {
            trackRecWidth = Integer.parseInt(trackRecWidthStr);
        }  catch (NumberFormatException e) {
        }
        String trackNavWidthStr = defaultPrefs.getString("TrackNavWidth", "30");
        try {
            trackNavWidth = Integer.parseInt(trackNavWidthStr);
        }  catch (NumberFormatException e) {
        }
        String trackNavMarkerStr = defaultPrefs.getString("TrackNavMarker", "1000");
        try {
            trackNavMarker = Integer.parseInt(trackNavMarkerStr);
        }  catch (NumberFormatException e) {
        }
        String trackRecMarkerStr = defaultPrefs.getString("TrackRecMarker", "1000");
        try {
            trackRecMarker = Integer.parseInt(trackRecMarkerStr);
        }  catch (NumberFormatException e) {
        }
        showMarkerLine = defaultPrefs.getBoolean("markerLine", false);

        // gpsHelper performs the permission checks and requests used by toggleRecording and
        // supplies the request codes matched in onRequestPermissionsResult.
        gpsHelper = new Main(this, this, rootView);

        prefs.getBoolean("TrackServiceStart", false);

        // onSaveInstanceState writes KEY_LOCATION only when the map existed, so a restored bundle
        // can lack it and lastLocation then stays null.
        if (savedInstanceState != null) {
            // Восстановление состояния
            lastLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            CameraPosition mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
        }

        // When Play services are not usable, the library's error dialog is shown with request code
        // 10; getErrorDialog can return null for an error the user cannot resolve, and setup
        // continues either way.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int iResult = apiAvailability.isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        if (iResult != ConnectionResult.SUCCESS) {
            Dialog errorDialog = apiAvailability.getErrorDialog(this, iResult, 10, null);
            if (errorDialog != null) errorDialog.show();
        }

        Intent myIntent = getIntent();
        BaseBundle bundle = myIntent.getExtras();
        String action = myIntent.getAction();
        Uri intentData =  myIntent.getData();

        // Only keys present override the defaults; a moveTo key holding null yields "", which
        // matches none of the moveTarget checks below.
        if (bundle != null) {
            if (bundle.containsKey("RaceId")) raceId = bundle.getInt("RaceId", NO_ID);
            if (bundle.containsKey("RiderId")) bundle.getInt("RiderId", NO_ID);
            if (bundle.containsKey("showAllRider")) bundle.getBoolean("showAllRider", true);
            if (bundle.containsKey("moveTo")) moveTarget = bundle.getString("moveTo", "");
            if (bundle.containsKey("moveCoordinate")) moveCoordinate = bundle.getString("moveCoordinate", "");
        }

        SharedPreferences jsonPref = getSharedPreferences("JSON", Context.MODE_PRIVATE);
        // openTrackName is "" when the "JSON" store has no openTrack entry.
        openTrackName = jsonPref.getString("openTrack", "");

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Инициализация UI элементов
        loadingProgress = findViewById(R.id.loadingProgress);
        // The spinner stays up until applyServerUpdate hides it, or for good if no update ever
        // arrives.
        loadingProgress.setVisibility(View.VISIBLE);
        statusText = findViewById(R.id.statusText);
        zoomText = findViewById(R.id.zoomText);
        setZoomLevel(zoomLevel);

        ridersButton = findViewById(R.id.ridersButton);
        // Each control gets its own ViewClickHandler built from this activity and a distinct
        // integer code.
        ridersButton.setOnClickListener(new ViewClickHandler(this, 0));
        riderInfoList = findViewById(R.id.riderInfoList);

        tracksButton = findViewById(R.id.tracksButton);
        tracksButton.setOnClickListener(new ViewClickHandler(this, 17));
        trackListView = findViewById(R.id.trackListView);

        markersButton = findViewById(R.id.markersButton);
        markersButton.setOnClickListener(new ViewClickHandler(this, 18));
        markerListView = findViewById(R.id.markerListView);

        Button previewTrackButton = findViewById(R.id.previewTrackButton);
        previewTrackButton.setVisibility(View.INVISIBLE);
        previewTrackButton.setOnClickListener(new ViewClickHandler(this, 1));

        ImageButton buttonSaveItem = findViewById(R.id.saveItemButton);
        buttonSaveItem.setOnClickListener(new ViewClickHandler(this, 2));

        followButton = findViewById(R.id.followButton);
        followButton.setOnClickListener(new ViewClickHandler(this, 3));

        zoomInButton = findViewById(R.id.zoomInButton);
        zoomInButton.setVisibility(View.INVISIBLE);
        zoomInButton.setOnClickListener(new ViewClickHandler(this, 4));

        zoomOutButton = findViewById(R.id.zoomOutButton);
        zoomOutButton.setVisibility(View.INVISIBLE);
        zoomOutButton.setOnClickListener(new ViewClickHandler(this, 5));

        centerButton = findViewById(R.id.centerButton);
        centerButton.setOnClickListener(new ViewClickHandler(this, 6));

        recordButton = findViewById(R.id.recordButton);
        // A stored TrackRec of 1 starts MapTimerTask code 1 every second after a one-second delay;
        // any earlier timer is cancelled first so at most one such task is scheduled.
        if (prefs.getInt("TrackRec", 0) == 1){
            recordingEnabled = true;
            recordButton.setTag(0);
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
            }
            recordTimer = new Timer();
            recordTimer.schedule(new MapTimerTask(this,1), 1000, 1000);
        }  else {
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
            }
        }

        recordStatusButton = findViewById(R.id.recordStatusButton);
        recordStatusButton.setVisibility(View.INVISIBLE);

        settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new ViewClickHandler(this, 7));

        ImageButton toStartButton = findViewById(R.id.goToStartButton);
        toStartButton.setOnClickListener(new ViewClickHandler(this, 8));

        TextView tickerTextView = findViewById(R.id.tickerTextView);

        ImageButton zoomInDigitalButton = findViewById(R.id.zoomInDigitalButton);
        zoomInDigitalButton.setOnClickListener(new ViewClickHandler(this, 9));

        ImageButton zoomOutDigitalButton = findViewById(R.id.zoomOutDigitalButton);
        zoomOutDigitalButton.setOnClickListener(new ViewClickHandler(this, 13));

        compassButton = findViewById(R.id.compassButton);
        compassButton.setOnClickListener(new ViewClickHandler(this, 15));
        // Tints the compass button background white; setRecording does the same to followButton.
        compassButton.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);

        autoUpdateBox = findViewById(R.id.autoUpdateBox);
        autoUpdateBox.setOnClickListener(new ViewClickHandler(this, 16));

        ImageButton historyButton = findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new HistoryClickListener(this, 2, historyButton));

        // Without a race id there is nothing to list, so the rider, track and marker buttons and
        // the auto-update box are removed from the layout.
        if (raceId == 0) {
            ridersButton.setVisibility(View.GONE);
            tracksButton.setVisibility(View.GONE);
            markersButton.setVisibility(View.GONE);
            autoUpdateBox.setVisibility(View.GONE);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(2131296571);
        // getMapAsync reports to onMapReady later on the main thread; until then map is null and
        // methods that check it skip their map work.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // "notrace" hides every race panel; otherwise a race id shows the spinner and queues
        // MapTask code 2 on the single-thread executor.
        if (moveTarget.equals("notrace")) {
            trackListView.setVisibility(View.INVISIBLE);
            riderInfoList.setVisibility(View.INVISIBLE);
            markerListView.setVisibility(View.INVISIBLE);
            ridersButton.setVisibility(View.GONE);
            tracksButton.setVisibility(View.GONE);
            markersButton.setVisibility(View.GONE);
            autoUpdateBox.setVisibility(View.GONE);
        } else if (raceId != 0) {
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
            executor.execute(new MapTask(this, 2));
            autoUpdateBox.setVisibility(View.VISIBLE);
        }

        // Runs after the branch above, so with the default "myPosition" target the auto-update box
        // is hidden even when a race id made it visible.
        if (moveTarget.equals("myPosition")) {
            autoUpdateBox.setVisibility(View.GONE);
        }

        // registerForActivityResult has to be called before the activity reaches STARTED, which is
        // why the launcher is created here rather than when it is needed.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new MapEventHandler(this));
    }

    @Override
    public final void onLocationDisabled() {
    }

    /**
     * Cancels any running auto-update timer, then either hides and unchecks the box for an
     * interval of 0 or schedules MapTimerTask code 0 with the interval as both first delay and
     * period, e.g. 300000 ms for the default five minutes. A negative interval makes
     * Timer.schedule throw IllegalArgumentException.
     */
    public final void restartAutoUpdate() {
        // Останавливаем, если уже работает
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        if (autoUpdateInterval == 0){
            autoUpdateBox.setVisibility(View.INVISIBLE);
            autoUpdateBox.setChecked(false);
        } else {
            updateTimer = new Timer();
            updateTimer.schedule(new MapTimerTask(this, 0),  autoUpdateInterval, autoUpdateInterval);
            autoUpdateBox.setVisibility(View.VISIBLE);
            autoUpdateBox.setChecked(true);
        }
    }

    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";

    @Override
    public final void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        // Removes every marker, polyline and overlay already on this map before the camera and
        // listeners are set up.
        googleMap.clear();

        map.resetMinMaxZoomPreference();

        // centerOnMyPosition does nothing until positionMarker exists, so on a first start this
        // usually has no effect.
        if(followMyPosition){
            centerOnMyPosition();
        }

        // The camera is then placed on a fixed start coordinate at zoom 7, which also updates
        // zoomText through setZoomLevel.
        LatLng coords =  new LatLng(45.290540, 39.174585);
        moveCamera(coords, 7);

        // With modeIndex 0 the entry is modeCycle[0] = 1, so no overlay is added; only index 2
        // selects mode 0 and the dark tile layer.
        if(modeCycle[modeIndex] == 0){
            addTileOverlay();
        }

        // регистрация обработчиков событий карты
        map.setOnMapClickListener(new MapEventHandler(this));
        map.setOnMapLongClickListener(new MapEventHandler(this));
        map.setOnCameraMoveStartedListener(new MapEventHandler(this));
        map.setOnCameraIdleListener(new MapEventHandler(this));

        // Posting to the decor view runs MapTask code 0 on the main thread after the work already
        // queued there.
        getWindow().getDecorView().post(new MapTask(this, 0));
    }

    /**
     * This and the following PermissionCallbacks hooks up to onResult have empty bodies, so those
     * events change no state here; onResolutionRequired is the one that acts.
     */
    @Override
    public final void onStatus(String status) {
    }

    @Override
    public final void onPermissionsResult(boolean fineLocationGranted, boolean accounts) {
    }

    @Override
    public final void onData(Intent data) {
    }

    @Override
    public final void onFailure() {
    }

    @Override
    public final void onCancelled() {

    }

    @Override
    public final void onDenied() {

    }

    @Override
    public final void onMessage(String status) {

    }

    @Override
    public final void onFinished() {

    }

    @Override
    public final void onLocationEnabled() {
    }

    @Override
    public final void onIntent(Intent data) {
    }

    @Override
    public final void onGranted() {
    }

    @Override
    public final void onResult(String responseTest, String orderId, String key) {
    }

    /** Запуск запроса через зарегистрированный лаунчер */
    @Override
    public final void onResolutionRequired(IntentSenderRequest request) {
        // Shows the system dialog held by the request; its outcome comes back through the launcher
        // registered in onCreate.
        permissionLauncher.launch(request);
    }

    /**
     * Moves instantly, without animation, and records the zoom. The coordinate must be non-null
     * because toString is called before the map check; with no map nothing moves and zoomLevel is
     * left unchanged.
     */
    public final void moveCamera(LatLng coordinate, float zoom) {
        coordinate.toString();
        GoogleMap googleMap = map;
        if (googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinate, zoom);

            googleMap.moveCamera(cameraUpdate);

            setZoomLevel(zoom);
        }
    }

    public final void zoomCamera(boolean isZoomIn) {
        cameraChanging = true;
        // Needs a ready map, since getCameraPosition is called without a null check.
        CameraPosition cameraPosition = map.getCameraPosition();

        LatLng target = cameraPosition.target;
        float currentZoom = cameraPosition.zoom;
        float newZoom = isZoomIn ? currentZoom + 1 : currentZoom - 1;
        // Steps one level and clamps to 2..20, e.g. zoom 19.6 plus one gives 20.6, stored as 20.
        newZoom = Math.max(2, Math.min(newZoom, 20)); // Ограничиваем зум от 2 до 20

        // Расчет tilt в зависимости от зума
        float newTilt = 0f;
        // In follow mode the target is the position marker, not the camera centre, once
        // positionMarker exists. Tilt follows zoomToScale, e.g. a step from 15 to 16 gives tilt 50.
        if(followMyPosition && positionMarker != null){
            newTilt = zoomToScale(newZoom);
            target = positionMarker.getPosition();
        } else {
            newTilt = cameraPosition.tilt;
        }

        // Animates only when the zoom or tilt differs from the stored fields; zooming in again at
        // 20 while not following, with the camera tilt equal to the tilt field, does nothing.
        if(newZoom != zoomLevel || newTilt != tilt) {
            zoomLevel = newZoom;

            if (zoomControl != null) {
                zoomControl.hideAfter(550L, true);
            }

            // плавно переходим к новой позиции и зуму
            if(followMyPosition) {
                tilt = newTilt;
                animateCamera(target, zoomLevel, 0, newTilt,500);
            } else {
                tilt = 0;
                Objects.requireNonNull(target, "location must not be null.");
                CameraPosition targetPosition = new CameraPosition(target,
                        zoomLevel,
                        0,
                        cameraPosition.bearing);

                map.animateCamera(CameraUpdateFactory.newCameraPosition(targetPosition), 500, null);
            }
        }
    }

    public final void animateCamera(LatLng targetLatLng,
                              float targetZoom,
                              float targetBearing,
                              float targetTilt,
                              long durationMs) {

        // Returns before touching the previous animation when the map or target is missing.
        if (map == null || targetLatLng == null) return;

        // отменяем предыдущую анимацию, если она ещё идёт
        if (cameraAnimator != null) cameraAnimator.cancel();
        CameraPosition cp = map.getCameraPosition();

        // Tilt is limited to 0..67 degrees, e.g. a requested 90 becomes 67 and -5 becomes 0.
        final float adjustedTilt = Math.max(0, Math.min(67, targetTilt));

        // создаем аниматор (анимирует от 0 до 1)
        cameraAnimator = ValueAnimator.ofFloat(0f, 1f);
        cameraAnimator.setDuration(durationMs);
        cameraAnimator.setInterpolator(new LinearInterpolator());

        cameraAnimator.addUpdateListener(new CameraAnimationListener(this, cp, targetZoom, adjustedTilt, targetBearing, targetLatLng));

        cameraAnimator.start();
        // zoomText shows the target zoom at once, before the animation has finished.
        setZoomLevel(targetZoom);
    }

    public final void centerOnMyPosition() {
        if (positionMarker != null) {
            // The position marker's icon is replaced by the 70 dp navigation bitmap each time the
            // view is centred.
            Bitmap arrowBitmap = createDotBitmap(70);
            positionMarker.setIcon(BitmapDescriptorFactory.fromBitmap(arrowBitmap));

            // добавляем смещение в пикселях (сдвигаем обзор вверх)
            int height = ((View) recordStatusButton.getParent()).getHeight();
            // The top padding puts the middle of the visible area at ui, 200 dp above the bottom:
            // with density 1 and height 1000, ui is 800, du is 100, top padding 2·800 − 900 = 700,
            // and the area 700..900 has its centre at 800. When the result would be negative it is
            // clamped to 0.
            int ui = height - Math.round(200 * getResources().getDisplayMetrics().density);
            int du = Math.round(100 * getResources().getDisplayMetrics().density);
            map.setPadding(0, Math.max(0, ui * 2 - (height - du)), 0, du);

            LatLng myPosition = positionMarker.getPosition();
            // The tilt field is set from zoomToScale, while this 250 ms animation itself uses tilt
            // 0 and the marker's rotation as bearing; CameraFollowCallback receives the position
            // and bearing when the animation finishes or is cancelled.
            tilt = zoomToScale(zoomLevel);

            float currentBearing = positionMarker.getRotation();

            if (zoomControl != null) {
                zoomControl.hideAfter(550L, true);
            }

            Objects.requireNonNull(myPosition, "location must not be null.");
            CameraPosition position = new CameraPosition(myPosition, zoomLevel, 0, currentBearing);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 250, new CameraFollowCallback(this, myPosition, currentBearing));
        }
    }

    /**
     * Maps zoom to a tilt in degrees by whole zoom bands: 16.5 gives 50, 19 or more gives 90,
     * anything below 14 gives 0. Unboxing a null argument throws NullPointerException.
     */
    public static int zoomToScale(Float zoom) {
        if (zoom >= 14 && zoom < 15) return 10;
        else if (zoom >= 15 && zoom < 16) return 30;
        else if (zoom >= 16 && zoom < 17) return 50;
        else if (zoom >= 17 && zoom < 18) return 70;
        else if (zoom >= 18 && zoom < 19) return 80;
        else if (zoom >= 19) return 90;
        return 0;
    }

    public final void setZoomLevel(float newZoom) {
        zoomLevel = newZoom;
        if (zoomText != null) {
            // Shows the zoom rounded to the nearest integer, e.g. 14.5 shows 15 and 14.4 shows 14.
            zoomText.setText(String.valueOf(Math.round(newZoom)));
        }
    }

    public final Boolean setMapStyle(Integer style) {
        try {
            // The style is stored before it is applied, so any value, even one that is neither 0
            // nor 1 and returns FALSE, is saved. A ready map is needed.
            prefs.edit().putInt("MapsStyle", style).apply();
            if (style == 1) {
                // Returns the map's result for the raw style resource; a missing resource lands in
                // the NotFoundException branch and gives FALSE.
                return map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
            }
            if (style == 0) {
                return map.setMapStyle(null);
            }
        } catch (Resources.NotFoundException e) {
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Only rotation-vector events carry the heading; anything else is ignored.
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;

        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

        // Remapping the axes by display rotation makes the azimuth relative to the top of the
        // screen in every orientation, not to the device's natural top.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedMatrix);
                break;
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotationMatrix,
                        SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
                break;
        }

        SensorManager.getOrientation(remappedMatrix, orientationAngles);
        // getOrientation gives azimuth in radians in −π..π; converting and shifting puts it in [0,
        // 360), e.g. −90° becomes 270.
        float rawHeading = (float) Math.toDegrees(orientationAngles[0]);
        rawHeading = (rawHeading + 360f) % 360f;                // [0..360)

        // Инициализация/сглаживание
        if (!headingInitialized) {
            smoothedHeading = rawHeading;
            headingInitialized = true;
        } else {
            // shortest-arc фильтрация
            float diff = ((rawHeading - smoothedHeading + 540f) % 360f) - 180f; // [-180..180]
            float alpha = 0.15f;                                 // 0..1
            smoothedHeading = (smoothedHeading + alpha * diff + 360f) % 360f;
        }

        // Assumes directionMarker exists; onResume registers the listener only in that case.
        directionMarker.setRotation(smoothedHeading);
    }

    public final void requestLocation(){
        // Stops unless at least one of fine or coarse location is granted.
        if( ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                &&  ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED  ){
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null )
        {
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (loc != null) {
                double latitude = loc.getLatitude();
                double longitude = loc.getLongitude();
                float bearing = loc.getBearing();
            }
        }

        // Recording is switched on and the follow button turned white before the settings check
        // below has reported back.
        setRecording(true);

        // High-accuracy updates every 2 s, never more often than every 1 s, only after at least 5
        // m of movement, with no batching delay and waiting for an accurate first fix.
        LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, locationDelayMs);
        builder.setWaitForAccurateLocation(true);
        builder.setMinUpdateIntervalMillis(locationIntervalMs);
        builder.setMinUpdateDistanceMeters(5.0F);
        builder.setMaxUpdateDelayMillis(0L);
        builder.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
        locationRequest = builder.build();

        ArrayList<LocationRequest> requests = new ArrayList<>();
        if(locationRequest != null) {
            requests.add(locationRequest);
        }
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(requests).build();
        // Asks whether the device's location settings satisfy this request; the success and
        // failure results are delivered on the main thread to separate MapEventHandler instances.
        Task<LocationSettingsResponse> settingsTask = LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest);

        settingsTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new MapEventHandler(this));
        settingsTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, new MapEventHandler(this));

    }

    /**
     * Switching on also jumps the camera to the position marker at zoom 19 when the map and marker
     * exist; the follow button is tinted white while recording and grey otherwise.
     */
    public final void setRecording(boolean record) {
        String buttonColor;
        if (record) {
            recording = true;
            if(map != null && positionMarker != null) {
                moveCamera(positionMarker.getPosition(), 19);
            }
            buttonColor = "#FFFFFF";
        } else {
            recording = false;
            buttonColor = "#999999";
        }

        if(followButton != null) {
            followButton.getBackground().setColorFilter(Color.parseColor(buttonColor), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public final float smoothSpeed(float speedKmh) {
        long now = SystemClock.elapsedRealtime();
        // Input is clamped to 0..120 km/h, and the first reading is returned as is.
        float clamped = Math.max(0f, Math.min(speedKmh, 120.0f) );
        if (lastSpeedUpdate == 0L) {
            lastSpeedUpdate = now;
            return currentSpeed = clamped;
        }

        float dt = (now - lastSpeedUpdate) / 1000f;
        // A zero or negative time step returns the previous value and keeps the old stamp.
        if (dt <= 0f) return currentSpeed;
        lastSpeedUpdate = now;

        // The change is first capped, then eased with a time-based factor: at 20 km/h a reading of
        // 50 one second later is capped to 20 + 14.4 = 34.4, alpha is 1 − e^(−1/1.5) ≈ 0.487, and
        // the result is about 27.0.
        float maxStep  = MAX_ACCEL_KMH_PER_SEC * dt * 3.6f;
        float delta    = clamped - currentSpeed;
        float limited  = Math.abs(delta) > maxStep
                ? currentSpeed + Math.signum(delta) * maxStep
                : clamped;
        float alpha    = 1f - (float) Math.exp(-dt / 1.5f);
        return currentSpeed = (limited - currentSpeed) * alpha + currentSpeed;
    }

    public final Bitmap createDotBitmap(int dp) {
        // Converts dp to pixels and truncates, e.g. 70 dp at density 2.625 is 183.75, giving 183
        // px; if the drawable is missing the bitmap stays transparent.
        int sizePx = (int) (dp * getResources().getDisplayMetrics().density);
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Drawable d = ContextCompat.getDrawable(this, R.drawable.baseline_navigation_24);
        if (d != null) {
            d.setBounds(0, 0, sizePx, sizePx);
            d.draw(c);
        }
        return bmp;
    }

    /** Расстояние между двумя точками по формуле гаверсинусов, в метрах */
    public static double distanceMeters(double lat1, double lat2, double lng1, double lng2) {
        // Arguments come as lat1, lat2, lng1, lng2, not as two lat/lng pairs. With an earth radius
        // of 6371 km, one degree of latitude at equal longitude gives about 111195 m.
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lng2 - lng1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.sin(lonDistance / 2) * (Math.sin(lonDistance / 2)
                * (Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1))));
        double c = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 2;
        double distance = c * 6371 * 1000;
        // With height 0 the final square root returns the great-circle distance unchanged.
        double height = 0;
        return Math.sqrt(Math.pow(height, 2) + Math.pow(distance, 2));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Either request code retries location when the first result is PERMISSION_GRANTED. An
        // empty result array, as on cancel, does nothing.
        if ((requestCode == gpsHelper.MY_PERMISSIONS_REQUEST_LOCATION) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            requestLocation();
        }
        if ((requestCode == gpsHelper.MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            requestLocation();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public final void addMarkers(JSONArray MyJson) {
        try {
            for (int i = 0; i < MyJson.length(); i++) {
                // Each array element is read as a string and parsed, so entries can be nested
                // objects or strings holding JSON.
                JSONObject m = new JSONObject(MyJson.getString(i));
                int markerId = m.getInt("i");

                double lat_ = m.getDouble("lt");
                double lng_ = m.getDouble("ln");

                String t = m.getString("t");
                String d = m.getString("d");
                int tp = m.getInt("tp");
                String colorMarker = m.getString("color");
                int moveObj = m.getInt("center");
                LatLng pos = new LatLng(lat_, lng_);

                boolean exists = false;
                // Ids already in markers are skipped, so repeated updates add only new markers;
                // existing ones are not moved or restyled.
                for (int k = 0; k < markers.size(); k++) {
                    if (markers.get(k).getId() == markerId) {
                        exists = true;
                    }
                }

                if(!exists) {
                    Marker markerDot;
                    // Both branches build the same marker; type 1 with center 1 also jumps the
                    // camera to it at zoom 19 unless a moveCoordinate target was given.
                    if (tp == 1) {
                        MarkerOptions options = new MarkerOptions();
                        options.position(pos);
                        options.icon(colorIcon(colorMarker));
                        options.title(t);
                        options.snippet(d);
                        markerDot = map.addMarker(options);
                        if(moveObj == 1 && moveCoordinate == null){
                            moveCamera(pos, 19);
                        }
                    } else {
                        MarkerOptions options = new MarkerOptions();
                        options.position(pos);
                        options.icon(colorIcon(colorMarker));
                        options.title(t);
                        options.snippet(d);
                        markerDot = map.addMarker(options);
                    }
                    markers.add(new MapsDot(markerId, t, d, tp, colorMarker, moveObj, pos, markerDot));
                }
            }

            // This notify sits inside the try, so a parse error ends the loop and also skips it,
            // leaving the markers added before the error on the map and in the list.
            if(markerAdapter != null) {
                markerAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // при ошибке разбора остальные маркеры не добавляются
        }
    }

    public static BitmapDescriptor colorIcon(String color) {
        // Names not listed, including an empty string, keep hue 0 and look like "red"; a null
        // color throws NullPointerException.
        float hue = 0.0f;
        if(color.equals("green")) { hue = 120.0f; }
        if(color.equals("red")) { hue = 0.0f; }
        if(color.equals("yellow")) { hue = 60.0f; }
        if(color.equals("azure")) { hue = 210.0f; }
        if(color.equals("blue")) { hue = 240.0f; }
        if(color.equals("cyan")) { hue = 180.0f; }
        if(color.equals("magenta")) { hue = 300.0f; }
        if(color.equals("orange")) { hue = 30.0f; }
        if(color.equals("rose")) { hue = 330.0f; }
        if(color.equals("violet")) { hue = 270.0f; }

        return BitmapDescriptorFactory.defaultMarker(hue);
    }

    public final void toggleRecording() {
        // A running session is stopped and its location updates removed; otherwise both gpsHelper
        // checks must pass before requestLocation, and a failed first check requests the
        // permission instead.
        if (recording) {
            setRecording(false);
            if (locationClient != null) {
                locationClient.removeLocationUpdates(locationListener);
            }
            statusText.setVisibility(View.INVISIBLE);
        } else if (gpsHelper.checkLocationPerm()) {
            // When checkLocationPerm passes but this check does not, nothing happens here.
            if (gpsHelper.checkLocationPermission("6")) {
                requestLocation();
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("");
            }
        } else {
            gpsHelper.requestPermission("location");
        }
    }

    public final void updateRiders(JSONArray MyJson_riderInfo) {
        for (int i = 0; i < MyJson_riderInfo.length(); i++) {
            try {
                    // Unlike addMarkers, the try is inside the loop, so one malformed rider is
                    // skipped and the rest are still processed.
                    JSONObject m = new JSONObject(MyJson_riderInfo.getString(i));
                    int marker_id = m.getInt("id");
                    int marker_values = m.getInt("nu");

                    double latitude = m.getDouble("lt");
                    double longitude = m.getDouble("ln");

                    String r_time = m.getString("ti");
                    int r_min = m.getInt("min");

                    int r_cl = m.getInt("cl");
                    int r_track = m.getInt("tr_id");
                    int r_status = m.getInt("tr_status");
                    String r_links = m.getString("info");
                    String t = m.getString("name");

                    String color = m.getString("color");
                    String snipet_info = m.getString("snipet_info");

                    String riders_color = m.getString("line_color");

                    boolean exists = false;
                    // The scan does not stop at a match, so every list entry with this id is
                    // updated.
                    for(int k=0; k < riders.size(); k++) {
                        if (riders.get(k).id == marker_id) {

                            // Position and marker change only when the "ti" value differs from the
                            // stored time, so an unchanged time leaves the marker where it is.
                            if(!riders.get(k).time.equals(r_time)){
                                if(riders.get(k).marker != null) {
                                    // A latitude or longitude of exactly 0 is treated as no fix:
                                    // no marker is created or moved, though the stored coordinates
                                    // are still overwritten.
                                    if(latitude != 0 && longitude != 0) {
                                        riders.get(k).marker.setPosition(new LatLng(latitude, longitude));
                                    }
                                } else if(latitude != 0 && longitude != 0) {
                                    MarkerOptions options = new MarkerOptions();
                                    options.position(new LatLng(latitude, longitude));
                                    options.icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap("" + marker_values, color)));
                                    // The club comes from the "cl" list, which applyServerUpdate
                                    // parses before riders; a club missing there leaves its name out.
                                    ClubInfo club = riderInfo.get(r_cl);
                                    // The title joins the rider number and club name, e.g. "17 : "
                                    // plus the club name, or "17 : " when the club is unknown.
                                    options.title(marker_values + " : " + (club != null ? club.name : ""));
                                    options.snippet(snipet_info);
                                    Marker markerRider = map.addMarker(options);
                                    riders.get(k).marker = markerRider;
                                }

                                riders.get(k).time = r_time;
                                riders.get(k).second = r_min;
                                riders.get(k).lat = latitude;
                                riders.get(k).lon = longitude;
                                riders.get(k).tr_id = r_track;
                                riders.get(k).tr_st = r_status;
                            }

                            // Track id and status are synced even when the time is unchanged.
                            if(riders.get(k).tr_id != r_track ||
                                    riders.get(k).tr_st != r_status) {
                                riders.get(k).tr_id = r_track;
                                riders.get(k).tr_st = r_status;
                            }

                            if(!riders.get(k).info.equals(r_links)){
                                riders.get(k).info = r_links;
                            }

                            exists = true;
                        }
                    }
                    // New riders are always added to the list, even without a fix, with a null
                    // marker that a later update with coordinates can fill in.
                    if(!exists){
                        Marker markerRider = null;
                        if(latitude != 0 && longitude != 0) {
                            MarkerOptions options = new MarkerOptions();
                            options.position(new LatLng(latitude, longitude));
                            options.icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap("" + marker_values, color)));
                            ClubInfo club = riderInfo.get(r_cl);
                            options.title(marker_values + " : " + (club != null ? club.name : ""));
                            options.snippet(snipet_info);
                            markerRider = map.addMarker(options);
                        }

                        riders.add(new MapsRider(
                                marker_id,
                                marker_values,
                                r_cl,
                                r_time,
                                r_min,
                                latitude,
                                longitude,
                                markerRider,
                                r_track,
                                r_status,
                                r_links,
                                t,
                                color,
                                riders_color));
                    }
            } catch (JSONException e) {
                // пропускаем некорректную запись
            }
        }

        // The list is refreshed only while it is on screen.
        if (riderAdapter != null && riderInfoList.getVisibility() == View.VISIBLE) {
            riderAdapter.refresh();
        }
    }

    public final Bitmap createMarkerBitmap(String text, String color) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.view_custom_marker, new FrameLayout(this), false);
        ImageView ivMarker = view.findViewById(R.id.imgMarker);

        TextView txtMarker = view.findViewById(R.id.txtMarker);

        View baseline = view.findViewById(R.id.baseline);
        // The color must be a string Color.parseColor accepts, otherwise it throws
        // IllegalArgumentException.
        baseline.getBackground().setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);

        ivMarker.setImageResource(R.drawable.ic_location_on_black_24dp);
        txtMarker.setText(text);

        // Measuring with UNSPECIFIED lets the view take its natural size, which then sets the
        // bitmap size before drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public final Polyline addPolyline(Integer id, String track, String color, int width, int markerDistance, boolean json) {
        PolylineOptions options = new PolylineOptions();

        // An empty color keeps the map's default line color, and width 0 falls back to 7 px.
        if(!color.isEmpty()) {
            options.color(Color.parseColor(color));
        }

        if(width != 0) {
            options.width(width);
        } else {
            options.width(7);
        }

        final Polyline tmpPolyline = map.addPolyline(options);
        // Geodesic segments follow the earth's curvature between points instead of straight lines
        // on the projection.
        tmpPolyline.setGeodesic(true);
        tmpPolyline.setEndCap(new SquareCap());
        tmpPolyline.setJointType(JointType.DEFAULT);
        int trackId = id;
        // точки трека загружаются в отдельном потоке
        Thread thread = new Thread(new PolylineLoader(this,
                trackId,
                markerDistance,
                track,
                json,
                color,
                tmpPolyline));
        thread.start();

        return tmpPolyline;
    }

    public final void addTileOverlay() {
        if (map != null) {

            // The dark provider is built with a fixed dark grey.
            DarkTileProvider tileProvider = new DarkTileProvider(Color.parseColor("#1E1E1E"));

            TileOverlayOptions options = new TileOverlayOptions();
            options.visible(true);
            options.fadeIn(true);
            options.transparency(0.0F);
            options.tileProvider(tileProvider);
            // fadeIn is set twice; the later false is the value the overlay gets.
            options.fadeIn(false);
            // transparency 0 makes the tiles opaque, and the low zIndex draws them beneath
            // overlays with higher zIndex values.
            options.zIndex(-100.0F);

            tileOverlay = map.addTileOverlay(options);
        }
    }

    /**
     * Expects the keys id, cl, dot, rider and track, plus autoUpdateTimer when init is false. A
     * missing top-level key throws JSONException and returns early, leaving the changes already
     * made, the spinner visible and the track list unrefreshed.
     */
    public final void applyServerUpdate(JSONObject json, Boolean init) {
        boolean changed = false;
        try {
            int id = json.getInt("id");
            boolean needClear = false;

            // init = true — первичная загрузка, иначе автоматическое обновление
            if (init){
                lastRaceId = id;
            } else {
                // Every automatic update replaces the interval and restarts the timer, so the next
                // run counts from now.
                autoUpdateInterval = json.getInt("autoUpdateTimer");
                restartAutoUpdate();
            }

            // Нужно ли полностью очистить карту
            if (lastRaceId != raceId){
                needClear = true;
            }

            if (!init) {
                if (raceId != 0) {
                    if(id != raceId){
                        needClear = true;
                    }
                }
            }

            if (needClear) {
                clearOverlays();
            }

            // Clubs are parsed before riders so rider titles can find their club names; a club id
            // already known is overwritten.
            String objClubList = json.getString("cl");
            JSONArray MyJson_club = new JSONArray(objClubList);
            if (MyJson_club.length() > 0) {

                for (int i = 0; i < MyJson_club.length(); i++) {
                    try {
                        JSONObject m = new JSONObject(MyJson_club.getString(i));
                        int c_id = m.getInt("i");
                        String c_name = m.getString("n");
                        String c_link = m.getString("c");

                        ClubInfo club = new ClubInfo();
                        club.name = c_name;
                        club.link = c_link;
                        riderInfo.put(c_id, club);
                    } catch (JSONException e) {
                        // пропускаем некорректную запись
                    }
                }

                changed = true;
            }

            String dot = json.getString("dot");
            dotsJson = new JSONArray(dot);

            // Markers are added only when the map is ready; otherwise only the list exists and the
            // rest of this update goes on.
            if (dotsJson.length() > 0) {
                initMarkerList();
                if(map != null) {
                    addMarkers(dotsJson);
                }

                changed = true;
            }

            if (markerAdapter != null) {
                markerAdapter.refresh();
            }

            String riders_s = json.getString("rider");
            JSONArray MyJson_riderInfo = new JSONArray(riders_s);
            if (MyJson_riderInfo.length() > 0) {
                initRiderList();
                updateRiders(MyJson_riderInfo);

                // In viewer mode the auto-update timer restarts after riders load, which also
                // makes the box visible.
                if(moveTarget.equals("viewer")) {
                    restartAutoUpdate();
                }

                ridersButton.setVisibility(View.VISIBLE);
                changed = true;
            } else {

                ridersButton.setVisibility(View.INVISIBLE);
            }

            String trackInfo = json.getString("track");
            JSONArray MyJson_trackInfo = new JSONArray(trackInfo);

            // An empty track array hides the spinner here as well as at the end.
            if (MyJson_trackInfo.length() > 0) {

                initTrackList();

                for (int i = 0; i < MyJson_trackInfo.length(); i++) {
                    try {
                        JSONObject jsonObject = new JSONObject(MyJson_trackInfo.getString(i));
                        int track_id = jsonObject.getInt("id");
                        int track_cl = jsonObject.getInt("cl");
                        String docs_name = jsonObject.getString("name");
                        int docs_km = jsonObject.getInt("km");
                        String docs_time = jsonObject.getString("time");
                        String stagesCode = jsonObject.getString("dot");
                        String track_color = jsonObject.getString("color");
                        int track_status = jsonObject.getInt("show");
                        int showMenu = jsonObject.getInt("show_menu");
                        int trackWidth = jsonObject.getInt("size");
                        int trackScale = jsonObject.getInt("markerKmDist");

                        boolean exists = false;
                        for (int j = 0; j < tracks.size(); j++) {
                            if (tracks.get(j).id == track_id) {
                                exists = true;
                            }
                        }

                        // Tracks already known by id, or with show_menu other than 1, are not
                        // added again; existing tracks are not updated.
                        if(!exists && showMenu == 1) {
                            Polyline addPol = null;
                            if(track_status == 1) { // видимый трек сразу рисуем полилинией
                                addPol = addPolyline(track_id, stagesCode, track_color, trackWidth, trackScale, false);
                            }

                            tracks.add(new MapsTrack(
                                    track_id,
                                    track_cl,
                                    docs_name,
                                    stagesCode,
                                    docs_km,
                                    docs_time,
                                    track_color,
                                    trackWidth,
                                    addPol,
                                    track_status,
                                    showMenu,
                                    trackScale));
                        }
                    } catch (JSONException e) {
                        // пропускаем некорректный трек
                    }
                }

                changed = true;
            } else {
                if (loadingProgress != null) {
                    loadingProgress.setVisibility(View.INVISIBLE);
                }
            }
        } catch (JSONException e) {
            // The spinner and adapters are left as they are on this path.
            return;
        }

        if (trackAdapter != null) {
            trackAdapter.refresh();
        }
        // The preview button appears once any section had data and stays visible afterwards.
        if (changed) {
            Button previewTrackButton = findViewById(R.id.previewTrackButton);
            previewTrackButton.setVisibility(View.VISIBLE);
        }
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clubs and riders end up empty: the loop keeps ids 1 and 2, but clear() then removes them
     * too, and every rider's marker leaves the map. Tracks and markers with ids above 10 are
     * removed from the lists and the map; those with ids of 10 or less survive.
     */
    public final void clearOverlays() {

        if (riderInfo != null) {
            riderInfo.clear();
        }

        if (riders != null) {
            Iterator<MapsRider> riderIt = riders.iterator();
            while (riderIt.hasNext()) {
                MapsRider r = riderIt.next();
                if (r.marker != null) r.marker.remove();
                if(r.id != 1 && r.id != 2) {
                    riderIt.remove();
                }
            }
            riders.clear();
        }

        if (tracks != null) {
            int stageCount = tracks.size();
            Iterator<MapsTrack> stageIterator = tracks.iterator();
            while (stageIterator.hasNext()) {
                MapsTrack stage = stageIterator.next();
                if (stage.id > 10) {
                    // Km markers are taken off the map one by one before the track line itself.
                    ArrayList<KmMarker> kmMarkers = stage.kmMarkers;
                    if (kmMarkers != null) {
                        for(KmMarker nt: kmMarkers){
                            Marker kmMarker = nt.marker;
                            if (kmMarker != null) {
                                kmMarker.remove();
                            }
                        }
                    }
                    Polyline polyline = stage.line;
                    if (polyline != null) {
                        polyline.remove();
                    }
                    stageIterator.remove();
                }
            }
        }

        if (markers != null) {
            Iterator<MapsDot> markerIterator = markers.iterator();
            while (markerIterator.hasNext()) {
                MapsDot marker_ = markerIterator.next();

                if(marker_.getId() > 10) {
                    if (marker_.getMarker() != null) marker_.getMarker().remove();
                    markerIterator.remove();
                }
            }
        }

        // The adapters are refreshed so each panel matches the trimmed lists.
        if (markerAdapter != null) {
            markerAdapter.refresh();
        }
        if (riderAdapter != null) {
            riderAdapter.refresh();
        }
        if (trackAdapter != null) {
            trackAdapter.refresh();
        }
    }

    public final void initTrackList() {
        // Built only once; the header with its two checkboxes is added before setAdapter, which
        // older list views require.
        if (trackAdapter == null) {
            View view = getLayoutInflater().inflate(R.layout.current_track_list_view, trackListView, false);
            trackListView.addHeaderView(view);

            // The adapter is built over the tracks list itself, so tracks appended later appear
            // after a refresh.
            trackAdapter = new MapListAdapter(MapsActivity.this, this, tracks, 2);
            CheckBox showFavTracks = view.findViewById(R.id.showAllM);
            CheckBox hideFavTracks = view.findViewById(R.id.hideFavTracks);
            showFavTracks.setOnClickListener(new ViewClickHandler(this, 11));
            hideFavTracks.setOnClickListener(new ViewClickHandler(this, 12));
            trackListView.setAdapter(trackAdapter);
            trackListView.setDivider(new ColorDrawable(Color.DKGRAY));
            trackListView.setDividerHeight(2);
        }
    }

    public final void initRiderList() {
        if (riderAdapter == null) {
            View view = getLayoutInflater().inflate(R.layout.current_rider_list_view, riderInfoList, false);
            riderInfoList.addHeaderView(view);

            // Unlike the track and marker adapters, this one gets a new grouped list built from
            // riders at this moment.
            ArrayList mixedList = groupRiders(riders);
            riderAdapter = new MapListAdapter(MapsActivity.this, this, mixedList, 0);
            CheckBox showAllR = view.findViewById(R.id.showAllR);
            showAllR.setOnClickListener(new ViewClickHandler(this, 14));
            riderInfoList.setAdapter(riderAdapter);
            riderInfoList.setDivider(new ColorDrawable(Color.DKGRAY));
            riderInfoList.setDividerHeight(2);
        }
    }

    /**
     * Groups riders by club id and emits a header before each group's riders: A(cl 3), B(cl 5),
     * C(cl 3) give Header 3, A, C, Header 5, B. Group order follows HashMap iteration, not input
     * order; within a group input order is kept, and an empty input gives an empty list.
     */
    public static ArrayList groupRiders(ArrayList<MapsRider> riders) {
        HashMap<Integer, List<MapsRider>> grouped = new HashMap<>();

        for (MapsRider rider : riders) {
            if (!grouped.containsKey(rider.cl)) {
                grouped.put(rider.cl, new ArrayList<>());
            }
            List<MapsRider> group = grouped.get(rider.cl);
            Objects.requireNonNull(group);
            group.add(rider);
        }

        ArrayList result = new ArrayList<>();
        for (Map.Entry<Integer, List<MapsRider>> entry : grouped.entrySet()) {
            result.add(new RiderGroupHeader(entry.getKey()));
            for (MapsRider rider : entry.getValue()) {
                result.add(new RiderListItem(rider));
            }
        }

        return result;
    }

    public final void initMarkerList() {
        // Built only once, with the header added before setAdapter and the adapter over the
        // markers list itself.
        if (markerAdapter == null) {
            View view = getLayoutInflater().inflate(R.layout.current_marker_list_view, markerListView, false);
            markerListView.addHeaderView(view);

            CheckBox showAllM = view.findViewById(R.id.showAllM);
            showAllM.setOnClickListener(new ViewClickHandler(this, 10));

            markerAdapter = new MapListAdapter(MapsActivity.this, this, markers, 1);

            markerListView.setAdapter(markerAdapter);
            // добавляем разделитель
            markerListView.setDivider(new ColorDrawable(Color.DKGRAY));
            markerListView.setDividerHeight(2);
        }
    }

    public static long trackDuration(ArrayList<TrackPoint> trackPointList) {
        // Fewer than two points have no duration, so 0 is returned.
        if (trackPointList.size() < 2) return 0;

        long durationSec = 0;
        // Only the first point's time decides the branch. Text timestamps are parsed with the
        // default locale, and the result is the difference of two Date values in milliseconds,
        // e.g. 90 s apart gives 90000; a parse error leaves 0.
        if (trackPointList.get(0).time == 0) {
            String startTimeStr = trackPointList.get(0).timeText;
            String endTimeStr = trackPointList.get(trackPointList.size() - 1).timeText;

            DateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
            try {
                Date startDate = format.parse(startTimeStr);
                Date endDate = format.parse(endTimeStr);

                if (startDate != null && endDate != null) {
                    durationSec = endDate.getTime() - startDate.getTime();
                }
            } catch (ParseException e) {
                // некорректная дата — длительность 0
            }
        } else {
            // Otherwise the first numeric time is subtracted from the last, in whatever unit the
            // points store.
            long timeStart = trackPointList.get(0).time;
            long timeNow = trackPointList.get(trackPointList.size() - 1).time;
            durationSec = (timeNow - timeStart);
        }

        return durationSec;
    }

    public static ArrayList<TrackPoint> parseTrackPoints(String rawJson) throws IOException {
        ArrayList<TrackPoint> trackPointList = new ArrayList<>();

        // The lenient reader accepts JSON that a strict reader would reject.
        JsonReader reader = new JsonReader(new StringReader(rawJson));
        reader.setLenient(true); // для поддержки мусора

        reader.beginArray(); // весь трек это JSON-массив
        // The type of the first element picks the format for the whole track, so every element
        // must share that shape; an empty outer array matches neither branch and returns an empty
        // list.
        JsonToken token = reader.peek();

        if (token == JsonToken.BEGIN_ARRAY) {
            // формат: [[...]]
            while (reader.hasNext()) {
                TrackPoint p = new TrackPoint();

                // Array points read time, latitude, longitude, then two ints that are discarded; a
                // double time is truncated to long.
                reader.beginArray();
                p.time = (long) reader.nextDouble();
                p.latitude = reader.nextDouble();
                p.longitude = reader.nextDouble();
                reader.nextInt(); // skip
                reader.nextInt(); // ignore

                p.position = new LatLng(p.latitude, p.longitude);

                // An optional sixth value of exactly 1 marks the point; any further values are
                // skipped so endArray can close it.
                if (reader.peek() != JsonToken.END_ARRAY) {
                    int state = reader.nextInt();
                    if (state == 1) {
                        p.marked = true;
                    }
                }

                // пропускаем остальное
                while (reader.peek() != JsonToken.END_ARRAY) {
                    reader.skipValue();
                }

                reader.endArray();
                trackPointList.add(p);
            }
        } else if (token == JsonToken.BEGIN_OBJECT) {

            while (reader.hasNext()) {
                TrackPoint p = new TrackPoint();

                reader.beginObject();

                // промежуточные координаты, чтобы собрать LatLng в конце
                double lat = 0.0, lng = 0.0;

                while (reader.hasNext()) {
                    String name = reader.nextName();
                    switch (name) {
                        // Any "st" key marks the point whatever its value, unlike the array form,
                        // which needs the value 1.
                        case "st":
                            p.marked = true;
                            reader.nextInt();
                            break;
                        case "ln":
                            // Coordinates are read as strings and parsed, which works for both
                            // quoted and numeric values because nextString also returns numbers as
                            // text.
                            lng = Double.parseDouble(reader.nextString());
                            p.longitude = lng;
                            break;
                        case "lt":
                            lat = Double.parseDouble(reader.nextString());
                            p.latitude = lat;
                            break;
                        case "t":
                            p.timeText = reader.nextString();
                            break;
                        case "d":
                            reader.nextInt();
                            break;
                        default:
                            // пропускаем то, что не нужно
                            reader.skipValue();
                            break;
                    }
                }

                reader.endObject(); // } здесь закрывается точка

                // собираем LatLng и добавляем точку в список
                p.position = new LatLng(lat, lng);
                trackPointList.add(p);

            }
        }
        // Closes the outer array; malformed input throws IOException to the caller.
        reader.endArray(); // ] — конец всего трека
        reader.close();

        return trackPointList;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before the map is ready, which is why onCreate must tolerate a bundle
        // without KEY_LOCATION.
        if (map != null) {
            outState.putParcelable(KEY_CAMERA_POSITION, map.getCameraPosition());
            outState.putParcelable(KEY_LOCATION, lastLocation);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so heading updates stop while the activity is
        // not in the foreground.
        sensorManager.unregisterListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Heading updates resume once the position marker exists.
        if (directionMarker != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public final void onDestroy() {
        // Stops location updates, the auto-update and recording timers and the race loader so none
        // fires into a destroyed activity.
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationListener);
        }
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        // shutdown lets already queued tasks finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }
}

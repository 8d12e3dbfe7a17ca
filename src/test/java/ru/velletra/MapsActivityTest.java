/*
 * Robolectric tests for MapsActivity. Each test opens the screen, hands it a MapStandIn, and then
 * checks camera moves, map items, list adapters, timers and stored preferences after clicks,
 * server data and location fixes. open and openRace keep the controller in c and the map in map,
 * so later steps such as pausing or reading live polylines and markers act on the same screen.
 * Server traffic is read back through server.requests, and asynchronous work is awaited with
 * waitFor and idle. Any click that triggers the location-settings check is wrapped in
 * withLocationOn so that the check succeeds.
 */
package ru.velletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.mockito.MockedStatic;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;
import java.util.List;

import common.RiderGroupHeader;
import common.RiderListItem;
import stubs.MapStandIn;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest extends AppTest {
    /**
     * Reassigned by every open call. When a test opens a second screen, later assertions read that
     * newer screen's map.
     */
    private MapStandIn map;
    /**
     * Controller of the most recently opened screen. The ticker test uses it to pause, stop and
     * destroy the screen.
     */
    private ActivityController<MapsActivity> c;

    /** Opens the screen; the map stand-in is handed over once the map is made, as Play services does. */
    private MapsActivity open(Intent intent) {
        c = Robolectric.buildActivity(MapsActivity.class, intent);
        MapsActivity activity = c.create().get();
        // The map is handed over after create returns and before start, postCreate, resume and
        // visible run.
        map = new MapStandIn().hand(activity);
        c.start().postCreate(null).resume().visible();
        return activity;
    }

    private MapsActivity openRace() throws Exception {
        // RaceId 7 with moveTo "start" makes the screen request race data. Callers rely on the
        // camera being moved to the centre marker this way.
        MapsActivity activity = open(new Intent(app, MapsActivity.class).putExtra("RaceId", 7).putExtra("moveTo", "start"));
        // The wait ends only when both polylines exist and both have points, so that every track
        // in the server's answer is drawn before assertions run.
        waitFor(() -> map.live("polyline").size() == 2 && !((List<?>) map.live("polyline").get(1).get("points")).isEmpty()
                && !((List<?>) map.live("polyline").get(0).get("points")).isEmpty());
        return activity;
    }

    /** Clicks; the location service then answers the screen's location-settings check: location is on. */
    private static void withLocationOn(Runnable click) {
        // Every call on the settings client returns the same pending task, so anything the screen
        // chains on it waits until setResult.
        TaskCompletionSource<LocationSettingsResponse> answer = new TaskCompletionSource<>();
        SettingsClient client = mock(SettingsClient.class, invocation -> answer.getTask());
        // CALLS_REAL_METHODS limits the static mock to getSettingsClient. The mock is active only
        // inside this try, so the click must ask for the client within the block.
        try (MockedStatic<LocationServices> services = mockStatic(LocationServices.class, CALLS_REAL_METHODS)) {
            services.when(() -> LocationServices.getSettingsClient(any(Activity.class))).thenReturn(client);
            click.run();
        }
        // Completing the task with null after the block still runs the screen's success listeners.
        // idle then drains the work they posted.
        answer.setResult(null);
        idle();
    }

    private static long visibleMarkers(MapStandIn map) {
        // Only entries whose "visible" value is Boolean.TRUE are counted; a null or false entry
        // counts as hidden.
        return map.live("marker").stream().filter(m -> Boolean.TRUE.equals(m.get("visible"))).count();
    }

    @Test
    public void openWithoutRaceHidesRaceButtonsAndNotraceHidesLists() {
        // Without RaceId the three race buttons are GONE, no raceData request is made, and the
        // camera stays on the default target.
        MapsActivity activity = open(new Intent(app, MapsActivity.class));
        assertEquals(View.GONE, activity.ridersButton.getVisibility());
        assertEquals(View.GONE, activity.tracksButton.getVisibility());
        assertEquals(View.GONE, activity.markersButton.getVisibility());
        assertEquals(new LatLng(45.290540, 39.174585), map.camera.target);
        assertTrue(server.requests("raceData").isEmpty());

        // A race id with moveTo "notrace" hides the rider list and the auto-update box.
        // recordTimer stays null because TrackRec is not set to 1 in this test.
        MapsActivity notrace = open(new Intent(app, MapsActivity.class).putExtra("RaceId", 7).putExtra("moveTo", "notrace"));
        assertEquals(View.INVISIBLE, notrace.riderInfoList.getVisibility());
        assertEquals(View.GONE, notrace.ridersButton.getVisibility());
        assertEquals(View.GONE, notrace.autoUpdateBox.getVisibility());
        assertNull(notrace.recordTimer);
    }

    @Test
    public void recordingTickerRunsWhileTrackRecIsOne() throws Exception {
        // TrackRec 1 together with a stored trackData distance of 350 makes the screen start its
        // record timer, which writes the distance into the ticker.
        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 1).putString("trackData", "{\"distance\":350}").commit();
        MapsActivity activity = open(new Intent(app, MapsActivity.class));
        assertNotNull(activity.recordTimer);
        TextView ticker = activity.findViewById(R.id.tickerTextView);
        waitFor(() -> ticker.length() > 0);
        assertEquals("● 350 м", ticker.getText().toString());
        assertEquals(View.VISIBLE, activity.recordStatusButton.getVisibility());

        // closed: the ticker stops with the screen
        c.pause().stop().destroy();
        // The ticker is blanked after destroy and 1.5 s are allowed to pass. A timer that was
        // still running would write "● 350 м" again, so an empty ticker proves it stopped.
        ticker.setText("");
        Thread.sleep(1500);
        idle();
        assertEquals("", ticker.getText().toString());
    }

    @Test
    public void raceDataFromServerDrawsClubsMarkersRidersAndTracks() throws Exception {
        MapsActivity activity = openRace();
        // The race id reaches the server as the string "7", not as a number.
        assertEquals("7", server.requests("raceData").get(0).get("raceId"));
        assertEquals(2, activity.riderInfo.size());
        assertEquals(2, activity.markers.size());
        assertEquals(3, activity.riders.size()); // the rider without a fix is listed, with no marker
        assertNull(activity.riders.get(2).marker);
        List<MapStandIn.Item> markers = map.live("marker");
        // A rider's marker title is the number, " : ", and the club name, so rider 7 of Club North
        // reads "7 : Club North".
        assertTrue(markers.stream().anyMatch(m -> "7 : Club North".equals(m.get("title"))));
        assertTrue(markers.stream().anyMatch(m -> "Start".equals(m.get("title"))));
        // the centre marker moved the camera (no coordinate was given)
        assertEquals(new LatLng(45.2905, 39.1745), map.camera.target);
        assertEquals(19f, map.camera.zoom, 0.01);
        // both track formats are drawn; stage 1 gets a marker every 1000 m
        assertEquals(4, ((List<?>) map.live("polyline").get(0).get("points")).size());
        assertEquals(2, ((List<?>) map.live("polyline").get(1).get("points")).size());
        MapsTrack stage1 = activity.tracks.get(0);
        // Stage 1 has two kilometre markers. The first is titled with the track name followed by
        // "1 км".
        assertEquals(2, stage1.kmMarkers.size());
        assertEquals("Stage 1 1 км", stage1.kmMarkers.get(0).marker.getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewTrackButton).getVisibility());
        // The loading indicator is hidden again once the race data has been drawn.
        assertEquals(View.INVISIBLE, activity.loadingProgress.getVisibility());
    }

    @Test
    public void autoUpdateMovesRidersOnNewTimesSkipsBadEntriesAndClearsOnNewRace() throws Exception {
        MapsActivity activity = openRace();
        MapsRider seven = activity.riders.get(0);
        // The update keeps race id 7 with empty clubs, dots and tracks. Its riders are rider 101
        // at the time already loaded and an entry holding only an id, which the parser must skip.
        JSONObject update = new JSONObject().put("id", 7).put("autoUpdateTimer", 0).put("cl", "[]").put("dot", "[]").put("track", "[]")
                .put("rider", new JSONArray().put(new JSONObject("{\"id\":101,\"nu\":7,\"lt\":45.31,\"ln\":39.19,\"ti\":\"10:00:00\",\"min\":1,"
                        + "\"cl\":1,\"tr_id\":0,\"tr_status\":0,\"info\":\"\",\"name\":\"Rider Seven\",\"color\":\"#ff0000\",\"snipet_info\":\"\",\"line_color\":\"#ff0000\"}"))
                        .put("{\"id\":999}").toString());
        // Zero for autoUpdateTimer turns auto-update off: the box is hidden and updateTimer is
        // cleared.
        activity.applyServerUpdate(update, false);
        assertEquals(new LatLng(45.2950, 39.1800), seven.marker.getPosition()); // same time: not moved
        assertEquals(3, activity.riders.size()); // the malformed rider is skipped
        assertEquals(View.INVISIBLE, activity.autoUpdateBox.getVisibility()); // 0 turns auto-update off
        assertNull(activity.updateTimer);

        // Moving the time to 10:01:00 makes rider 101's fix newer, so the marker jumps to 45.31,
        // 39.19. A timer of 1000 ms turns auto-update back on and checks the box.
        update.put("autoUpdateTimer", 1000).put("rider", update.getString("rider").replace("10:00:00", "10:01:00"));
        activity.applyServerUpdate(update, false);
        assertEquals(new LatLng(45.31, 39.19), seven.marker.getPosition());
        assertNotNull(activity.updateTimer);
        assertTrue(activity.autoUpdateBox.isChecked());

        // a second later the timer asks the server again
        waitFor(() -> server.requests("raceData").size() == 2);
        assertEquals(2, server.requests("raceData").size());

        // A different race id, 8, replaces the previous race. Tracks, polylines and the old
        // markers are cleared, so only the single rider from this update remains, and club 1 is
        // now named Club East.
        activity.applyServerUpdate(update.put("id", 8).put("cl", "[{\"i\":1,\"n\":\"Club East\",\"c\":\"\"}]"), false);
        assertEquals("Club East", activity.riderInfo.get(1).name);
        assertEquals(1, activity.riders.size());
        assertTrue(activity.tracks.isEmpty());
        assertEquals(0, map.live("polyline").size());
        assertEquals(1, map.live("marker").size()); // the old race's points and riders leave the map

        // a rider whose club is not in the list is shown without the club's name
        activity.applyServerUpdate(update.put("rider", update.getString("rider")
                .replace("\"id\":101,\"nu\":7", "\"id\":104,\"nu\":5").replace("\"cl\":1,", "\"cl\":9,")), false);
        assertEquals("5 : ", activity.riders.get(0).marker.getTitle());
        // Cancelled so that the timer makes no requests after the test ends.
        activity.updateTimer.cancel();
    }

    @Test
    public void listsGroupRidersShowAndHideObjectsAndMoveCamera() throws Exception {
        MapsActivity activity = openRace();
        activity.ridersButton.performClick();
        assertEquals(View.VISIBLE, activity.riderInfoList.getVisibility());
        ListAdapter riders = activity.riderAdapter;
        int headers = 0;
        // Five rows made of two group headers and three riders prove the riders are grouped by
        // club.
        for (int i = 0; i < riders.getCount(); i++) if (riders.getItem(i) instanceof RiderGroupHeader) headers++;
        assertEquals(2, headers);
        assertEquals(5, riders.getCount());
        // Depending on order the first row may be a header, so the first rider row is taken at 0
        // or 1.
        int row = riders.getItem(0) instanceof RiderListItem ? 0 : 1;
        MapsRider first = ((RiderListItem) riders.getItem(row)).rider;
        // Clicking a rider row moves the camera to that rider's lat and lon.
        riders.getView(row, null, activity.riderInfoList).performClick();
        assertEquals(new LatLng(first.lat, first.lon), map.camera.target);

        activity.markersButton.performClick();
        assertEquals(View.INVISIBLE, activity.riderInfoList.getVisibility());
        assertEquals(View.VISIBLE, activity.markerListView.getVisibility());
        // Row 1 of the marker list centres the camera on the second race marker's coordinates.
        activity.markerAdapter.getView(1, null, activity.markerListView).performClick();
        assertEquals(new LatLng(45.3012, 39.1901), map.camera.target);
        CheckBox showAllMarkers = activity.markerListView.findViewById(R.id.showAllM);
        long before = visibleMarkers(map);
        // Exactly the two race markers should hide, so the visible count must drop by 2 while
        // rider markers stay.
        showAllMarkers.performClick(); // unchecked: the race markers hide
        assertEquals(before - 2, visibleMarkers(map));

        activity.tracksButton.performClick();
        CheckBox showAllTracks = activity.trackListView.findViewById(R.id.showAllM);
        // Unchecking show-all in the track list leaves no polyline visible.
        showAllTracks.performClick();
        assertTrue(map.live("polyline").stream().noneMatch(p -> Boolean.TRUE.equals(p.get("visible"))));
        // Clicking track row 0 still moves the camera, here to the same target the centre marker
        // set, even while the track is hidden.
        activity.trackAdapter.getView(0, null, activity.trackListView).performClick();
        assertEquals(new LatLng(45.2905, 39.1745), map.camera.target);
        CheckBox hideKm = activity.trackListView.findViewById(R.id.hideFavTracks);
        // The hideFavTracks box in the track list hides the kilometre markers of stage 1.
        hideKm.performClick();
        assertFalse(activity.tracks.get(0).kmMarkers.get(0).marker.isVisible());
        map.fire("setOnMapClickListener", new LatLng(45, 39)); // a tap on the map closes the list
        assertEquals(View.INVISIBLE, activity.trackListView.getVisibility());
    }

    @Test
    public void buttonsZoomWithinLimitsOpenSettingsCompassStartAndHistory() throws Exception {
        // Two stored history entries. Their second and third values become the polyline points and
        // the camera target after the history click.
        app.getSharedPreferences("JSON", 0).edit().putString("openTrack", "[[0,45.1,39.1,0,0],[60,45.2,39.2,0,0]]").commit();
        MapsActivity activity = open(new Intent(app, MapsActivity.class));
        // The camera starts at zoom 7, so one digital zoom-in gives 8. Ten zoom-outs from 8 stop
        // at 2, the lower limit, and zoomInButton then raises the zoom to 3.
        activity.findViewById(R.id.zoomInDigitalButton).performClick();
        assertEquals(8f, map.camera.zoom, 0.01);
        assertEquals("8", activity.zoomText.getText().toString());
        for (int i = 0; i < 10; i++) activity.findViewById(R.id.zoomOutDigitalButton).performClick();
        assertEquals(2f, map.camera.zoom, 0.01);
        activity.zoomInButton.performClick();
        assertEquals(3f, map.camera.zoom, 0.01);

        activity.settingsButton.performClick();
        assertEquals(ActivityMapsSetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The camera is given a bearing of 120 so that the compass reset to 0 is visible.
        map.camera = new CameraPosition(new LatLng(45, 39), 12, 30, 120);
        activity.compassButton.performClick();
        assertEquals(0f, map.camera.bearing, 0.01);
        activity.findViewById(R.id.goToStartButton).performClick();
        assertEquals(new LatLng(45.290540, 39.174585), map.camera.target);

        // The first history click draws the stored track and moves the camera to its first point.
        // The second click removes the track.
        activity.findViewById(R.id.historyButton).performClick();
        waitFor(() -> !map.live("polyline").isEmpty() && !((List<?>) map.live("polyline").get(0).get("points")).isEmpty());
        assertEquals(2, ((List<?>) map.live("polyline").get(0).get("points")).size());
        assertEquals(new LatLng(45.1, 39.1), map.camera.target);
        activity.findViewById(R.id.historyButton).performClick();
        assertTrue(map.live("polyline").isEmpty());
    }

    @Test
    public void raceButtonsPreviewSaveCenterAndAutoUpdateBox() throws Exception {
        MapsActivity activity = openRace();
        activity.findViewById(R.id.previewTrackButton).performClick();
        LatLng middle = map.camera.target; // the race's markers and placed riders in view
        // The middle point lies between the centre marker's latitude and the second race marker's
        // latitude.
        assertTrue(middle.latitude > 45.2905 && middle.latitude < 45.3012);

        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 1).commit();
        // With TrackRec 1 and a myTrack file in the documents directory, the save button adds one
        // entry to trackList.
        new FilesMan().save(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS) + "/myTrack", "[{\"t\":\"x\"}]");
        activity.findViewById(R.id.saveItemButton).performClick();
        assertEquals(1, new JSONArray(app.getSharedPreferences("PREFS", 0).getString("trackList", "[]")).length());

        // Following starts location updates. The fix fed next becomes the screen's last known
        // position.
        withLocationOn(activity.followButton::performClick);
        Location fix = new Location("fused");
        fix.setLatitude(45.4);
        fix.setLongitude(39.3);
        activity.locationListener.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // followMyPosition is turned off so that the camera move that follows sticks. centerButton
        // must then bring the camera back to the last fix.
        activity.followMyPosition = false;
        activity.moveCamera(new LatLng(45, 39), 12);
        activity.centerButton.performClick();
        assertEquals(new LatLng(45.4, 39.3), map.camera.target);
        // Zoom-out lowers the zoom by one step, from 12 to 11.
        activity.zoomOutButton.performClick();
        assertEquals(11f, map.camera.zoom, 0.01);

        // setChecked does not run the click handler. The performClick that follows therefore
        // unchecks the box and stops the timer, and a second click starts the timer again.
        activity.autoUpdateBox.setChecked(true);
        activity.autoUpdateBox.performClick(); // unchecked: the updates stop
        assertNull(activity.updateTimer);
        activity.autoUpdateBox.performClick();
        assertNotNull(activity.updateTimer);
        activity.updateTimer.cancel();
    }

    @Test
    public void recordingFollowsFixesShowsSpeedAndHeadingAndStops() throws Exception {
        MapsActivity activity = open(new Intent(app, MapsActivity.class));
        withLocationOn(activity.followButton::performClick); // record and follow once location is on
        assertTrue(activity.recording);
        assertNotNull(activity.locationClient);
        // before the first fix there is no position to follow: zoom and centring keep to the camera
        activity.zoomInButton.performClick();
        assertEquals("8", activity.zoomText.getText().toString());
        // With no fix yet, centring on the user's position leaves the camera where it is.
        activity.centerOnMyPosition();

        Location fix = new Location("fused");
        fix.setLatitude(45.30);
        fix.setLongitude(39.20);
        fix.setSpeed(10f);
        // A speed of 10 m/s is shown as 36 км/ч, which is 10 × 3.6.
        activity.locationListener.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        assertNotNull(activity.positionMarker);
        assertEquals(new LatLng(45.30, 39.20), activity.positionMarker.getPosition());
        assertEquals("36 км/ч", activity.statusText.getText().toString());

        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{0f, 0f, 0.7071f, 0.7071f}).build());
        // The marker's rotation is compared with smoothedHeading rather than a raw angle, so the
        // check holds whatever the smoothing does.
        assertEquals(activity.smoothedHeading, activity.positionMarker.getRotation(), 0.01);

        // A second click stops recording and hides the speed text.
        activity.followButton.performClick();
        assertFalse(activity.recording);
        assertEquals(View.INVISIBLE, activity.statusText.getVisibility());

        // without the permission the record button asks for it through Main
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        activity.followButton.performClick();
        // The permission request goes out with request code 99.
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void mapStyleAndDarkOverlay() {
        MapsActivity activity = open(new Intent(app, MapsActivity.class));
        // Style 1 sets a map style and stores MapsStyle 1. Style 0 clears the style. Style 5 is
        // rejected and returns false.
        assertTrue(activity.setMapStyle(1));
        assertNotNull(map.style);
        assertEquals(1, app.getSharedPreferences("PREFS", 0).getInt("MapsStyle", 0));
        assertTrue(activity.setMapStyle(0));
        assertNull(map.style);
        assertFalse(activity.setMapStyle(5));

        activity.addTileOverlay();
        assertEquals(1, map.live("tileOverlay").size());
        // The dark overlay sits at zIndex -100, below map items with a higher zIndex.
        assertEquals(-100f, (float) map.live("tileOverlay").get(0).get("zIndex"), 0.01);
    }

    @Test
    public void settingsScreenShowsPreferencesAndTheMapReadsThem() {
        ActivityMapsSetting settings = Robolectric.buildActivity(ActivityMapsSetting.class).setup().get();
        // The settings screen shows the up arrow in its action bar.
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertNotNull(fragment.findPreference("markerLine"));

        // Widths are stored as strings and are read when the next map screen opens, so they must
        // be written before open is called.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("TrackRecWidth", "12").putString("TrackNavWidth", "wide")
                .putBoolean("markerLine", true).commit();
        MapsActivity activity = open(new Intent(app, MapsActivity.class));
        assertEquals(12, activity.trackRecWidth);
        assertEquals(30, activity.trackNavWidth); // a width that does not parse keeps its default
        assertTrue(activity.showMarkerLine);
    }
}

/*
 * Robolectric tests of TrackService's location recording. Each test seeds the PREFS preferences
 * (TrackRec, androidID, trackData, checkSred), starts the service with an action, and feeds fixes
 * straight into its private location callback through reflection. The effects are then read from
 * four places: the myTrack file in the documents folder, the trackData JSON in PREFS, the
 * service's notification and the requests the ApiServer in the server field logged. The service's
 * network work finishes off the test thread, so server-side effects are polled with waitFor before
 * they are asserted.
 */
package ru.velletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest extends AppTest {
    /**
     * A fixed epoch-millisecond base, so fix times and the gaps between them are exact; assertions
     * depend on offsets such as T0 + 300_001.
     */
    private static final long T0 = 1_800_000_000_000L;

    private ServiceController<TrackService> start(String action) {
        Intent intent = new Intent(app, TrackService.class);
        if (action != null) intent.setAction(action);
        // The service is created and then given one start command with flags 0 and start id 1.
        // With a null action the intent goes without one.
        return Robolectric.buildService(TrackService.class, intent).create().startCommand(0, 1);
    }

    /** A fix handed to the callback the service registered, as the location service would. */
    private static void fix(TrackService service, double lat, double lon, float accuracy, long time) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Every fix reports 5 m/s, which is why speedMax reads 5 at 375.
        location.setSpeed(5f);
        location.setTime(time);
        // The service must already be created and started, as start() does, so the callback field
        // is read from a running service. Renaming the field breaks these tests with a
        // NoSuchFieldException.
        Field f = TrackService.class.getDeclaredField("locationCallback");
        f.setAccessible(true);
        ((LocationCallback) f.get(service)).onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    private static int privateInt(TrackService service, String name) throws Exception {
        Field f = TrackService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(service);
    }

    private JSONArray myTrack() throws Exception {
        // The track is a JSON array kept in a file named myTrack under the app's external
        // documents folder; "[]" is passed as the fallback text.
        return new JSONArray(new FilesMan().read(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/myTrack", "[]"));
    }

    private JSONObject trackData() throws Exception {
        // With the "{}" fallback, getInt throws a JSONException for a missing key. The waitFor
        // lambdas catch it and treat it as not yet.
        return new JSONObject(app.getSharedPreferences("PREFS", 0).getString("trackData", "{}"));
    }

    private String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100000);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * setDoOutput makes this a POST of the raw form body. Reading the response code waits until
     * the server has handled it, so the order is stored before the next fix is fed.
     */
    private void post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    @Test
    public void recordingBuffersFlushesAndReportsFixes() throws Exception {
        // TrackRec 1 marks recording as on. androidID 42 is the device id sent with each report,
        // and finish orders are keyed by it.
        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 1).putString("androidID", "42").commit();
        TrackService service = start("START_TRACK_CLEAR").get();
        assertEquals("Точек: 0; Дистанция: 0 м;", notificationText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        fix(service, 45.2905, 39.1745, 8f, T0);
        fix(service, 45.3000, 39.1800, 150f, T0 + 1000); // poor accuracy: ignored
        assertEquals(1, myTrack().length());
        // The first point of a track carries "st" "1", as at 427.
        assertEquals("1", myTrack().getJSONObject(0).getString("st"));
        waitFor(() -> !server.requests("locationSave").isEmpty());
        assertEquals("45.2905", server.requests("locationSave").get(0).get("lat"));
        // The 60 000 ms interval arrives in the server's answer on another thread, so the field is
        // polled until the service has applied it.
        waitFor(() -> {
            try { return privateInt(service, "SEND_GPS_TIME") == 60000; } catch (Exception e) { return false; }
        });
        assertEquals(60000, privateInt(service, "SEND_GPS_TIME"));

        // 0.001 degree of latitude is about 111 m. trackData counts buffered points too, so dot is
        // 2 while the file still holds 1.
        fix(service, 45.2915, 39.1745, 8f, T0 + 30_000); // about 111 m: buffered, not yet in the file
        assertEquals(1, myTrack().length());
        assertEquals(2, trackData().getInt("dot"));
        assertEquals(5, trackData().getInt("speedMax")); // the fastest fix, 5 m/s
        // Both the buffered point and this one are written, so the file goes from 1 to 3 points.
        // The distance sums two 111 m steps to 222.
        fix(service, 45.2925, 39.1745, 8f, T0 + 200_000); // after 2 minutes: flushed
        assertEquals(3, myTrack().length());
        assertEquals(222, trackData().getInt("distance"));
        assertEquals("Точек: 3; Дистанция: 222 м;", notificationText());
        // With the reporting interval now 60 000 ms, the fix at 30 s sends nothing and the one at
        // 200 s sends, so exactly two locationSave requests are expected.
        waitFor(() -> server.requests("locationSave").size() == 2);
        assertEquals(2, server.requests("locationSave").size());
    }

    @Test
    public void finishFromServerSavesTrackAndStoresItsId() throws Exception {
        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 1).putString("androidID", "42").commit();
        TrackService service = start("START_TRACK_CLEAR").get();
        fix(service, 45.2905, 39.1745, 8f, T0);
        waitFor(() -> !server.requests("locationSave").isEmpty());
        // The server answers finish true on this device's next locationSave and then drops the
        // order.
        post("mod=finishTrack&androidId=42");
        // Being 300 001 ms after T0, this fix comes after the reporting interval, so it reports
        // and receives finish. Point times are kept to the second, so the saved track's two points
        // are 300 s apart, giving 00:05:00 at 397.
        fix(service, 45.2925, 39.1745, 8f, T0 + 300_001);
        waitFor(() -> {
            try { return trackData().getInt("saveTrackId") != 0; } catch (Exception e) { return false; }
        });
        assertEquals(1, server.tracks.size());
        // The server numbers saved tracks from 1, so the first one gets id 1.
        assertEquals(1, trackData().getInt("saveTrackId"));
        assertEquals("00:05:00", trackData().getString("saveTrackTime"));
        assertEquals(0, app.getSharedPreferences("PREFS", 0).getInt("TrackRec", -1));
    }

    @Test
    public void serviceActionsClearSaveRestartAndStop() throws Exception {
        // A seeded track of 5 dots and 900 m, with a one-point file, shows what each action keeps
        // and what it clears.
        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 1).putString("trackData",
                "{\"dot\":5,\"distance\":900,\"speedMax\":3}").commit();
        new FilesMan().save(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/myTrack",
                "[{\"t\":\"2026.12.17 10:00:00\",\"lt\":\"45.1\",\"ln\":\"39.1\",\"d\":\"0\"}]");
        ServiceController<TrackService> plain = start("START_TRACK");
        // START_TRACK resumes: the distance comes back from trackData and the file is left as it
        // was.
        assertEquals(900, plain.get().TRACK_DISTANCE);
        assertEquals(1, myTrack().length());

        // START_TRACK_CLEAR empties both the file and the counters.
        ServiceController<TrackService> cleared = start("START_TRACK_CLEAR");
        assertEquals(0, myTrack().length());
        assertEquals(0, trackData().getInt("dot"));
        assertEquals(0, cleared.get().TRACK_DISTANCE);

        // restarted by the system with no intent: the stored TrackRec decides
        TrackService restarted = Robolectric.buildService(TrackService.class, null).create().get();
        // TrackRec is still 1 in PREFS, so recording goes on after the intent-less start.
        restarted.onStartCommand(null, 0, 2);
        fix(restarted, 45.2905, 39.1745, 8f, T0);
        // 10 s and about 111 m after the first fix, this point is buffered, so the file still
        // holds one.
        fix(restarted, 45.2915, 39.1745, 8f, T0 + 10_000);
        assertEquals(1, myTrack().length());
        // cleared while a dot is buffered: the new track starts afresh from its first fix
        restarted.onStartCommand(new Intent(app, TrackService.class).setAction("START_TRACK_CLEAR"), 0, 3);
        // The point buffered at 420 belongs to the cleared track and is not written. The file
        // holds only this fix, starting the new track with d "0" and st "1".
        fix(restarted, 45.3005, 39.1745, 8f, T0 + 200_000);
        assertEquals(1, myTrack().length());
        assertEquals("0", myTrack().getJSONObject(0).getString("d"));
        assertEquals("1", myTrack().getJSONObject(0).getString("st"));
        // 10 s after the new start this fix is buffered, which leaves one point in the file until
        // 430.
        fix(restarted, 45.3015, 39.1745, 8f, T0 + 210_000);
        assertEquals(1, myTrack().length());
        restarted.onDestroy(); // flushes what is buffered
        assertEquals(2, myTrack().length());
        // onDestroy also turns TrackRec off.
        assertEquals(0, app.getSharedPreferences("PREFS", 0).getInt("TrackRec", -1));

        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 1).commit();
        // SAVE_TRACK turns TrackRec off and posts the file's points as the data field, here the
        // two left by 430.
        start("SAVE_TRACK");
        assertEquals(0, app.getSharedPreferences("PREFS", 0).getInt("TrackRec", -1));
        waitFor(() -> !server.requests("saveTrack").isEmpty());
        assertEquals(2, new JSONArray(server.requests("saveTrack").get(0).get("data")).length());
    }

    @Test
    public void savingSendsBufferedDotsAndKeepsRecordingWhenTheServerFails() throws Exception {
        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 1).commit();
        TrackService service = start("START_TRACK_CLEAR").get();
        fix(service, 45.2905, 39.1745, 8f, T0);
        fix(service, 45.2915, 39.1745, 8f, T0 + 10_000); // buffered
        // Waiting for the first report's answer makes the failure below hit only the save.
        waitFor(() -> { // the position report is answered before the server goes
            try { return privateInt(service, "SEND_GPS_TIME") == 60000; } catch (Exception e) { return false; }
        });
        // With the server stopped, the service's next request cannot connect.
        server.stop();
        service.onStartCommand(new Intent(app, TrackService.class).setAction("SAVE_TRACK"), 0, 2);
        // The save runs off the test thread, so TrackRec is polled. After the failed save it is 1
        // and the notification title says recording continues.
        waitFor(() -> app.getSharedPreferences("PREFS", 0).getInt("TrackRec", 0) == 1);
        assertEquals(1, app.getSharedPreferences("PREFS", 0).getInt("TrackRec", 0));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100000);
        assertEquals("Трек не сохранён, запись продолжается", n.extras.getString(Notification.EXTRA_TITLE));

        // The new server listens on a new free port, and updating velletra.server sends the
        // service's next request there. The lambda at 460 reads the reassigned field.
        server = stubs.ApiServer.start();
        System.setProperty("velletra.server", server.url());
        service.onStartCommand(new Intent(app, TrackService.class).setAction("SAVE_TRACK"), 0, 3);
        waitFor(() -> !server.requests("saveTrack").isEmpty());
        // The save sends 2 points: the first fix and the buffered one from 446.
        assertEquals(2, new JSONArray(server.requests("saveTrack").get(0).get("data")).length());
    }

    @Test
    public void speedCheckRejectsFixesFasterThanItsLimit() throws Exception {
        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 1).putInt("checkSred", 20).commit();
        TrackService service = start("START_TRACK_CLEAR").get();
        fix(service, 45.2905, 39.1745, 8f, T0);
        fix(service, 45.2915, 39.1745, 8f, T0 + 500); // 111 m in half a second
        fix(service, 45.2925, 39.1745, 8f, T0 + 10_000); // 111 m in 10 s
        // dot 2 means the first fix plus only one of the two later ones; the one half a second
        // later is rejected under checkSred 20.
        assertEquals(2, trackData().getInt("dot"));
    }

    @Test
    public void alarmStartsRecording() {
        // A START_TRACK alarm turns TrackRec on and starts TrackService.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).setAction("START_TRACK"));
        assertEquals(1, app.getSharedPreferences("PREFS", 0).getInt("TrackRec", 0));
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // any other alarm leaves a stopped recording stopped
        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 0).commit();
        // Any other action, here an unrelated one, starts nothing while TrackRec is 0. The queue
        // is empty because 478 already took the first start.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).setAction("7snooze_action"));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}

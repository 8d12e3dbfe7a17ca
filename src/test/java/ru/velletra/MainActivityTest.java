/*
 * Robolectric tests for MainActivity and the JavascriptBridge it registers as "Android", run
 * against the local server that AppTest starts. start builds the screen through setup, so the page
 * is loaded and startup work such as load counting, channel creation and track restart has already
 * run. A bridge call passes a function name and a string argument and returns a string. Its
 * effects are read back from the Main controller's stored values, the intents, services, dialogs
 * and toasts Robolectric records, and the last URL or script sent to the WebView. Permission, GPS
 * and battery states are set on the shadows before the screen checks them.
 */
package ru.velletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * With no intent, the activity is built with its default launch intent; otherwise with the
     * given one, such as a deep link or a notification's extras.
     */
    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> c = intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        return c.setup().get();
    }

    private MenuItem navItem(MainActivity a, int id) {
        return a.navigationView.getMenu().findItem(id);
    }

    @Test
    public void startShowsToolbarDrawerAndIndexPage() {
        MainActivity activity = start(null);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("Enduro Club", toolbar.getTitle().toString());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_about));
        assertEquals("file:///android_asset/index.html", sent(activity.webView));
        assertFalse(fileOriginOpen(activity.webView));
    }

    @Test
    public void startCountsLoadsReadsDeepLinkAndCreatesChannels() throws Exception {
        // A first start here only raises the load counter, so the second start reports loadCount
        // 2.
        start(null);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ru.velletra://race/7"));
        MainActivity activity = start(link);
        // GetPrefs answers with every stored value as one JSON object.
        JSONObject prefs = new JSONObject(activity.MainFunction.GetPrefs());
        assertEquals(2, prefs.getInt("loadCount"));
        assertEquals("ru.velletra://race/7", prefs.getString("openData"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("VelleTraMess"));
        // Startup creates both channels, the message channel and the plain one.
        assertNotNull(nm.getNotificationChannel("VelleTra"));

        // A notification's data extra takes the place of a deep link as openData.
        MainActivity fromNotification = start(new Intent(app, MainActivity.class).putExtra("data", "{\"type\":\"chat\"}"));
        assertEquals("{\"type\":\"chat\"}", new JSONObject(fromNotification.MainFunction.GetPrefs()).getString("openData"));
    }

    @Test
    public void startResetsPendingTrackAndRestartsRecording() {
        // TrackRec 4, a pending start, is cleared to 0 at startup and no service runs.
        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 4).commit();
        MainActivity activity = start(null);
        assertEquals(0, activity.MainFunction.getPrefInt("TrackRec"));
        assertNull(shadowOf(app).getNextStartedService());

        // TrackRec 1, recording on, restarts TrackService on the next start.
        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 1).commit();
        start(null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TrackService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void drawerNotificationSwitchStoresChoiceWithSnackbar() {
        MainActivity activity = start(null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Lets the open finish before the switch inside the drawer is clicked.
        idle();
        SwitchCompat sw = navItem(activity, R.id.nav_notif).getActionView().findViewById(R.id.SwitchNotif);
        assertTrue(sw.isChecked());
        sw.performClick();
        assertFalse(activity.MainFunction.getPref("SwitchNotif", true));
        idle();
        // The snackbar's text view is found through the activity by the Material library's own id.
        android.widget.TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Уведомления отключены", snack.getText().toString());
        // A second click turns the choice back on.
        sw.performClick();
        assertTrue(activity.MainFunction.getPref("SwitchNotif", false));
    }

    @Test
    public void drawerAdminAndCheckpointItemsShowAndOpenTheirScreens() {
        // A stored checkpoint shows the checkpoint item from the start.
        app.getSharedPreferences("JSON", 0).edit().putString("checkpoint", "{\"id\":3}").commit();
        MainActivity activity = start(null);
        // The admin item stays hidden until the page calls AdminActivMenu.
        assertFalse(navItem(activity, R.id.nav_menu_admin).isVisible());
        assertTrue(navItem(activity, R.id.nav_admin_checkpoint).isVisible());
        bridge(activity.webView).getAndroidFunction("AdminActivMenu", "");
        // The item only shows after the looper runs, so the bridge's change takes effect on the UI
        // thread.
        idle();
        assertTrue(navItem(activity, R.id.nav_menu_admin).isVisible());

        activity.onNavigationItemSelected(navItem(activity, R.id.nav_menu_admin));
        Intent admin = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), admin.getComponent().getClassName());
        // The admin screen receives the stored values as JSON in the Prefs extra; one start gives
        // loadCount 1.
        assertTrue(admin.getStringExtra("Prefs").contains("\"loadCount\":1"));
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_admin_checkpoint));
        assertEquals(CheckpointActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerClearCacheEmptiesCacheAndPictures() throws Exception {
        MainActivity activity = start(null);
        // One file in the cache folder and one in the app's Pictures folder; clearing the cache
        // must remove both.
        File cached = new File(activity.getCacheDir(), "page.tmp");
        File picture = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "race.png");
        assertTrue(cached.createNewFile() && picture.createNewFile());
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_clear_cache));
        assertFalse(cached.exists() || picture.exists());
        // The WebView's own cache is cleared too.
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertEquals("Кэш очищен", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerClearDataAsksFirstAndClearsOnlyOnYes() throws Exception {
        MainActivity activity = start(null);
        // Stored JSON and a track file, both of which only a confirmed clear removes.
        activity.MainFunction.saveJson("openTrack", "[1]");
        File track = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "myTrack");
        new FilesMan().save(track.getPath(), "[]");

        activity.onNavigationItemSelected(navItem(activity, R.id.nav_clear_data));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button leaves the stored JSON and the track file as they were.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("[1]", activity.MainFunction.getJson("openTrack"));
        assertTrue(track.exists());

        activity.onNavigationItemSelected(navItem(activity, R.id.nav_clear_data));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After yes, the stored JSON reads back as empty, the load counter is reset to 0, and the
        // track file is gone.
        assertEquals("", activity.MainFunction.getJson("openTrack"));
        assertEquals(0, activity.MainFunction.getPrefInt("loadCount"));
        assertFalse(track.exists());
        assertEquals("Данные удалены", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerShareAboutRatingAndFeedbackOpenTheirTargets() {
        MainActivity activity = start(null);
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share action starts a chooser that wraps the SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Приложение клуба: https://play.google.com/store/apps/details?id=ru.velletra",
                share.getStringExtra(Intent.EXTRA_TEXT));
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_rating));
        assertEquals("market://details?id=ru.velletra", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onNavigationItemSelected(navItem(activity, R.id.nav_feedback));
        // Feedback is started through the application context, so it is recorded on the app, not
        // on the activity.
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("Обратная связь", feedback.getStringExtra("title"));
        // Only the start of the address is compared.
        assertTrue(feedback.getStringExtra("url").startsWith("https://api.service.example/feedback?aid=&r="));
    }

    @Test
    public void toolbarRaceSwitchesToolbarsAndMapsActionCarriesItsData() {
        MainActivity activity = start(null);
        // The data field is a JSON string inside the JSON, so its quotes are escaped once for that
        // inner level and once more for Java.
        bridge(activity.webView).getAndroidFunction("ToolbarRace", "{\"title\":\"Race\",\"subTitle\":\"Stage 2\","
                + "\"data\":\"{\\\"RaceId\\\":7,\\\"RiderId\\\":3,\\\"moveTo\\\":\\\"viewer\\\",\\\"moveCoordinate\\\":\\\"45.1,39.2\\\"}\","
                + "\"btnMaps\":1,\"btnConf\":1}");
        idle();
        // The race toolbar replaces the main one, with its title, subtitle and conf action taken
        // from the call.
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        assertEquals(View.VISIBLE, activity.toolbar2.getVisibility());
        assertEquals("Race", activity.toolbar2.getTitle().toString());
        assertEquals("Stage 2", activity.toolbar2.getSubtitle().toString());
        assertTrue(activity.toolbar2.getMenu().findItem(R.id.action_conf).isVisible());

        activity.onOptionsItemSelected(activity.toolbar2.getMenu().findItem(R.id.action_maps));
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), maps.getComponent().getClassName());
        // Each field of the race data becomes a typed extra of the maps intent: RaceId and RiderId
        // as ints, moveTo and moveCoordinate as strings.
        assertEquals(7, maps.getIntExtra("RaceId", 0));
        assertEquals(3, maps.getIntExtra("RiderId", 0));
        assertEquals("viewer", maps.getStringExtra("moveTo"));
        assertEquals("45.1,39.2", maps.getStringExtra("moveCoordinate"));
        activity.onOptionsItemSelected(activity.toolbar2.getMenu().findItem(R.id.action_conf));
        // The conf action reaches the page as a javascript: URL loaded into the view.
        assertEquals("javascript:try{MAIN.clickConfBtn();}catch(e){}", sent(activity.webView));

        bridge(activity.webView).getAndroidFunction("ToolbarMain", "");
        idle();
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        // ToolbarMain brings back the main toolbar, where the conf action is hidden.
        assertFalse(activity.toolbar.getMenu().findItem(R.id.action_conf).isVisible());

        // Text that is not JSON still gets handled: the race toolbar's title goes back to the app
        // title instead of keeping "Race".
        bridge(activity.webView).getAndroidFunction("ToolbarRace", "not json");
        idle();
        assertEquals("Enduro Club", activity.toolbar2.getTitle().toString());
    }

    @Test
    public void backClosesDrawerThenAsksThePageThenExitsOnSecondPress() {
        MainActivity activity = start(null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back only starts closing it; the page gets nothing.
        activity.onBackPressed();
        for (int i = 0; i < 20; i++) {
            idle();
            // The drawer only moves when computeScroll is called, so each frame runs the looper
            // and then scrolls.
            drawer.computeScroll(); // the closing slide, frame by frame
        }
        assertEquals("file:///android_asset/index.html", sent(activity.webView));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        JavascriptBridge page = bridge(activity.webView);
        // From now on, a back press with the drawer closed is handed to the page.
        page.getAndroidFunction("loadScript", "");
        activity.onBackPressed();
        assertEquals("javascript:try{MAIN.backPressed();}catch(e){}", sent(activity.webView));
        // BackPressed from the page first shows the exit hint, and only a second call finishes the
        // activity.
        page.getAndroidFunction("BackPressed", "");
        assertEquals("Нажмите еще раз для выхода.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        page.getAndroidFunction("BackPressed", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionGrantContinuesPendingTrackStartAndDenialShowsSettingsDialog() {
        MainActivity activity = start(null);
        // GPS on and battery optimisation ignored, so once location is granted nothing else stops
        // the start.
        shadowOf(app.getSystemService(android.location.LocationManager.class)).setProviderEnabled("gps", true);
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("ru.velletra", true);
        activity.MainFunction.setPrefInt("TrackRec", 4);
        // 99 is the request code of the location request, as bridgeTrackControl checks.
        activity.onRequestPermissionsResult(99, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant lets the pending start go on, so TrackRec moves from 4 to 1.
        assertEquals(1, activity.MainFunction.getPrefInt("TrackRec"));

        activity.onRequestPermissionsResult(99, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows a dialog whose positive button opens the app's details page in settings.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings page is addressed by a package: URI.
        assertEquals("package:ru.velletra", settings.getDataString());
    }

    @Test
    public void settingsResultLaunchersResumeThePendingStart() throws Exception {
        MainActivity activity = start(null);
        shadowOf(app.getSystemService(android.location.LocationManager.class)).setProviderEnabled("gps", false);
        activity.MainFunction.setPrefInt("TrackRec", 4);
        // With GPS off, startCheckPerm(true) shows a dialog whose positive button opens the
        // location source settings for a result.
        activity.MainFunction.startCheckPerm(true);
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent gpsSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, gpsSettings.getAction());

        shadowOf(app.getSystemService(android.location.LocationManager.class)).setProviderEnabled("gps", true);
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("ru.velletra", true);
        // The result arrives with GPS on and optimisation ignored, so the check runs again and the
        // start completes with TrackRec 1.
        shadowOf(activity).receiveResult(gpsSettings, Activity.RESULT_OK, null);
        assertEquals(1, activity.MainFunction.getPrefInt("TrackRec"));

        // battery: a refusal comes back through its launcher and the check runs again
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("ru.velletra", false);
        // The battery step is reached because GPS is now on while optimisation is not ignored.
        activity.MainFunction.setPrefInt("TrackRec", 4);
        activity.MainFunction.startCheckPerm(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent battery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The result is RESULT_OK even though the setting is still off, so the screen checks again
        // instead of trusting the result code, and the start still completes.
        shadowOf(activity).receiveResult(battery, Activity.RESULT_OK, null);
        assertEquals(1, activity.MainFunction.getPrefInt("TrackRec"));

        // location for the page: back from the GPS settings the fix is asked for
        shadowOf(app.getSystemService(android.location.LocationManager.class)).setProviderEnabled("gps", false);
        // The page's own location request meets GPS off and shows the same GPS dialog.
        activity.MainFunction.myLocation();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent gpsForPage = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(app.getSystemService(android.location.LocationManager.class)).setProviderEnabled("gps", true);
        shadowOf(activity).receiveResult(gpsForPage, Activity.RESULT_OK, null);
        // The location client is private, so reflection shows it was created on the return from
        // settings.
        java.lang.reflect.Field client = Main.class.getDeclaredField("fusedLocationClient");
        client.setAccessible(true);
        assertNotNull(client.get(activity.MainFunction));

        // notifications, refused before: back from the app's settings the pending start goes on
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // A shown rationale sends the notification request to a dialog that leads to the app's
        // settings instead of asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS, true);
        activity.MainFunction.setPrefInt("TrackRec", 4);
        bridge(activity.webView).getAndroidFunction("SetSnackbar", "{\"title\":\"Уведомления\",\"button\":\"Включить\",\"act\":\"notification\"}");
        // Clicking the snackbar's action starts the notification request chosen by act.
        activity.MainFunction.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent notificationSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, notificationSettings.getAction());
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS, false);
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("ru.velletra", true);
        // Back from settings with notifications allowed, the pending start is finished, so
        // TrackRec is 1.
        shadowOf(activity).receiveResult(notificationSettings, Activity.RESULT_OK, null);
        assertEquals(1, activity.MainFunction.getPrefInt("TrackRec"));
    }

    @Test
    public void bridgeStoredValues() {
        MainActivity activity = start(null);
        JavascriptBridge page = bridge(activity.webView);
        // SetPref takes the key in n and the value in v and answers with the stored value as text.
        assertEquals("false", page.getAndroidFunction("SetPref", "{\"n\":\"LocationNew\",\"v\":false}"));
        assertEquals("false", page.getAndroidFunction("GetPref", "LocationNew"));
        assertEquals("5", page.getAndroidFunction("SetPrefInt", "{\"n\":\"lastId\",\"v\":5}"));
        assertEquals("5", page.getAndroidFunction("GetPrefInt", "lastId"));
        // Here v is itself a JSON string, which GetJson hands back unchanged.
        assertEquals("true", page.getAndroidFunction("SaveJson", "{\"n\":\"checkpoint\",\"v\":\"{\\\"id\\\":2}\"}"));
        assertEquals("{\"id\":2}", page.getAndroidFunction("GetJson", "checkpoint"));
        assertTrue(page.getAndroidFunction("GetPrefs", "").contains("\"LocationNew\":false"));
        // a bad value is refused and nothing is stored
        assertEquals("true", page.getAndroidFunction("SetPrefInt", "{\"n\":\"lastId\",\"v\":\"x\"}"));
        // The stored value is still 5.
        assertEquals("5", page.getAndroidFunction("GetPrefInt", "lastId"));
    }

    @Test
    public void bridgeInstalledApps() throws Exception {
        MainActivity activity = start(null);
        // Each key names a package, and the answer holds key_ex set to "true" or "false" according
        // to whether it is installed; the app's own package is known to Robolectric, the other one
        // is not.
        JSONObject apps = new JSONObject(bridge(activity.webView).getAndroidFunction("GetAppExist",
                "{\"self\":\"ru.velletra\",\"chat\":\"org.example.chat\"}"));
        assertEquals("true", apps.getString("self_ex"));
        assertEquals("false", apps.getString("chat_ex"));
    }

    @Test
    public void bridgeTrackControl() {
        MainActivity activity = start(null);
        shadowOf(app.getSystemService(android.location.LocationManager.class)).setProviderEnabled("gps", true);
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("ru.velletra", true);
        JavascriptBridge page = bridge(activity.webView);
        // loadScript first, so the start is reported back to the page.
        page.getAndroidFunction("loadScript", "");
        // Each flag turns one check of the start chain on: GPS, location, background location,
        // battery and notifications.
        page.getAndroidFunction("RecStart", "{\"gps\":true,\"location\":true,\"background\":true,\"battery\":true,\"notification\":true}");
        idle();
        assertEquals(1, activity.MainFunction.getPrefInt("TrackRec"));
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The page is told that recording is on through TRACK.recBtn('1').
        assertEquals("javascript:try{console.log('fdfs');TRACK.recBtn('1');}catch(e){}", sent(activity.webView));
        // RecStop answers "0", stores 0 and stops TrackService.
        assertEquals("0", page.getAndroidFunction("RecStop", ""));
        assertEquals(0, activity.MainFunction.getPrefInt("TrackRec"));
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // without the location permission the chain stops at the request and the start stays pending
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the location check is asked for, and it stops at the permission request.
        page.getAndroidFunction("RecStart", "{\"gps\":false,\"location\":true,\"background\":false,\"battery\":false,\"notification\":false}");
        assertEquals(4, activity.MainFunction.getPrefInt("TrackRec"));
        // The request carries code 99, as the other tests use when they answer it.
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);

        // startTrack from the page sets recording on even though the location permission is still
        // denied.
        page.getAndroidFunction("startTrack", "");
        assertEquals(1, activity.MainFunction.getPrefInt("TrackRec"));
    }

    @Test
    public void bridgeRecordedTrack() throws Exception {
        MainActivity activity = start(null);
        JavascriptBridge page = bridge(activity.webView);
        // With no track, TrackRecInfo answers an empty JSON object.
        assertEquals("{}", page.getAndroidFunction("TrackRecInfo", ""));
        activity.MainFunction.StartTrack(false);
        String points = "[{\"t\":\"2026.12.17 10:00:00\",\"lt\":\"45.1\",\"ln\":\"39.1\",\"d\":\"0\"}]";
        // The current track lives in myTrack under Documents, as a JSON array of points with time,
        // latitude, longitude and distance.
        new FilesMan().save(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/myTrack", points);
        assertEquals(points, page.getAndroidFunction("GetTrack", ""));
        JSONObject info = new JSONObject(page.getAndroidFunction("TrackRecInfo", ""));
        // TrackRecInfo reports its values as strings, so TrackRec and distance are compared as
        // text.
        assertEquals("1", info.getString("TrackRec"));
        assertEquals("0", info.getString("distance"));

        // A save result with a trackId answers "1" and keeps trackTime as saveTrackTime; the same
        // call without trackId answers "0".
        assertEquals("1", page.getAndroidFunction("TrackSaveResult", "{\"trackId\":9,\"save\":1,\"trackTime\":\"00:10:00\"}"));
        assertEquals("00:10:00", new JSONObject(page.getAndroidFunction("TrackRecInfo", "")).getString("saveTrackTime"));
        assertEquals("0", page.getAndroidFunction("TrackSaveResult", "{\"save\":1}"));

        // TrackSave copies myTrack to track_1 as lastId moves from 0 to 1, adds one entry to
        // trackList and leaves the current track empty.
        page.getAndroidFunction("TrackSave", "");
        assertEquals(1, activity.MainFunction.getPrefInt("lastId"));
        assertEquals(1, new org.json.JSONArray(activity.MainFunction.getPrefString("trackList", "[]")).length());
        assertEquals(points, new FilesMan().read(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/track_1", ""));
        assertEquals("[]", page.getAndroidFunction("GetTrack", ""));

        // TrackClear empties the track and sets TrackRec to 0.
        assertEquals("1", page.getAndroidFunction("TrackClear", ""));
        assertEquals("[]", page.getAndroidFunction("GetTrack", ""));
        assertEquals(0, activity.MainFunction.getPrefInt("TrackRec"));
    }

    @Test
    public void bridgeOpenMapAndOpenWeb() {
        MainActivity activity = start(null);
        JavascriptBridge page = bridge(activity.webView);
        // OpenMap passes RaceId on as an extra and keeps the myTrack array as the openTrack JSON
        // for the map screen.
        page.getAndroidFunction("OpenMap", "{\"RaceId\":7,\"RiderId\":2,\"moveTo\":\"start\",\"moveCoordinate\":\"\",\"myTrack\":[[1,45.1,39.1,0,0]]}");
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), maps.getComponent().getClassName());
        assertEquals(7, maps.getIntExtra("RaceId", 0));
        assertEquals("[[1,45.1,39.1,0,0]]", activity.MainFunction.getJson("openTrack"));

        // With activity true, OpenWeb opens WebViewActivity through the application context and
        // passes the link flag on as links.
        assertEquals("true", page.getAndroidFunction("OpenWeb", "{\"title\":\"Rules\",\"url\":\"https://example.org/rules\",\"link\":true,\"close\":false,\"activity\":true}"));
        Intent inApp = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("Rules", inApp.getStringExtra("title"));
        assertTrue(inApp.getBooleanExtra("links", false));
        // With activity false, the same call opens the address with ACTION_VIEW outside the app.
        page.getAndroidFunction("OpenWeb", "{\"title\":\"Rules\",\"url\":\"https://example.org/rules\",\"link\":true,\"close\":false,\"activity\":false}");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/rules", browser.getDataString());
        // Without a url, OpenWeb answers "false".
        assertEquals("false", page.getAndroidFunction("OpenWeb", "{\"title\":\"Rules\"}"));
    }

    @Test
    public void bridgeSendImgDownloadsFromServerAndSharesThroughFileProvider() throws Exception {
        MainActivity activity = start(null);
        // a share target as the phone has one
        android.content.ComponentName target = new android.content.ComponentName("org.example.share", "org.example.share.Share");
        // A package-manager entry that accepts image SEND intents, so the share chooser has a
        // target to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
        JavascriptBridge page = bridge(activity.webView);
        // The image is downloaded from the local server by name into the app's Pictures folder.
        page.getAndroidFunction("SendImg", "{\"src\":\"" + server.url() + "files/race.png\",\"type\":\"image/png\","
                + "\"name\":\"race.png\",\"title\":\"Race\",\"pack\":\"\"}");
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "race.png");
        // The download runs off the main thread, so the test polls until the share activity is
        // started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(206, file.length());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The image is shared through the app's FileProvider, under its pictures root.
        assertEquals("content://ru.velletra/pictures/race.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // A name with parent steps must not leave the Pictures folder: no share starts and no file
        // appears two levels up.
        page.getAndroidFunction("SendImg", "{\"src\":\"" + server.url() + "files/race.png\",\"type\":\"image/png\","
                + "\"name\":\"../../escape.png\",\"title\":\"Race\",\"pack\":\"\"}");
        // With no started activity to wait for, a fixed pause gives the background work time to
        // end.
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getExternalFilesDir(null).getParentFile(), "escape.png").exists());
    }

    @Test
    public void bridgeSendLinkAndCopy() {
        MainActivity activity = start(null);
        JavascriptBridge page = bridge(activity.webView);
        // SendLink puts url in the text and title in the subject of a SEND intent inside a
        // chooser.
        page.getAndroidFunction("SendLink", "{\"url\":\"https://example.org/r/7\",\"title\":\"Race 7\",\"title1\":\"Send\"}");
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.org/r/7", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Race 7", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // SetCopy puts text on the clipboard and shows mess as a toast.
        page.getAndroidFunction("SetCopy", "{\"text\":\"ABC-123\",\"mess\":\"Скопировано\"}");
        android.content.ClipboardManager clipboard = app.getSystemService(android.content.ClipboardManager.class);
        assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgePageControls() {
        MainActivity activity = start(null);
        JavascriptBridge page = bridge(activity.webView);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // sw false turns pulling to refresh off, and the call answers "true".
        assertEquals("true", page.getAndroidFunction("ScroolReload", "{\"sr\":false,\"sw\":false}"));
        idle();
        assertFalse(swipe.isEnabled());
        // SwipeBlock with "true" turns pulling back on.
        page.getAndroidFunction("SwipeBlock", "true");
        idle();
        assertTrue(swipe.isEnabled());
        // A snackbar with no button is refused with "false".
        assertEquals("false", page.getAndroidFunction("SetSnackbar", "{\"title\":\"Нет сети\"}"));
        page.getAndroidFunction("SetSnackbar", "{\"title\":\"Нет сети\",\"button\":\"OK\",\"act\":\"config\"}");
        assertEquals("Нет сети", ((android.widget.TextView) activity.MainFunction.snackbar.getView()
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // Empty fields dismiss the current snackbar and leave the field null.
        page.getAndroidFunction("SetSnackbar", "{\"title\":\"\",\"button\":\"\",\"act\":\"\"}");
        assertNull(activity.MainFunction.snackbar);
        page.getAndroidFunction("SendMessage", "Сохранено");
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        // The reload only happens after the looper runs, so it takes effect on the UI thread.
        page.getAndroidFunction("webViewReload", "");
        idle();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void bridgeAdminOpensAdminScreenWithUser() {
        MainActivity activity = start(null);
        // UserId is passed on as an int extra; with the key missing, the extra is 0.
        bridge(activity.webView).getAndroidFunction("AdminActiv", "{\"UserId\":42}");
        Intent admin = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdminActivity.class.getName(), admin.getComponent().getClassName());
        assertEquals(42, admin.getIntExtra("UserId", 0));
        bridge(activity.webView).getAndroidFunction("AdminActiv", "{}");
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("UserId", -1));
    }

    @Test
    public void bridgeSendNotificationPostsIt() {
        MainActivity activity = start(null);
        // The JSON id becomes the notification id, and title becomes the notification's title
        // extra.
        bridge(activity.webView).getAndroidFunction("SendNotification", "{\"id\":100005,\"title\":\"Старт\",\"channel\":\"VelleTra\","
                + "\"sumaryText\":\"\",\"text\":\"Гонка началась\",\"bigText\":\"Гонка началась в 10:00\",\"bigTextArr\":[],"
                + "\"img\":\"\",\"url\":\"\",\"activity\":\"\",\"data\":\"{}\"}");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Старт", shadowOf(nm).getNotification(100005).extras.getString("android.title"));
    }

    @Test
    public void bridgeRatingAndShare() {
        MainActivity activity = start(null);
        bridge(activity.webView).getAndroidFunction("AppRating", "");
        Intent market = shadowOf(activity).getNextStartedActivity();
        // The rating intent is limited to the store app's package.
        assertEquals("com.android.vending", market.getPackage());
        bridge(activity.webView).getAndroidFunction("AppShare", "");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void bridgeMyLocationAnswersThePageWithTheFix() throws Exception {
        MainActivity activity = start(null);
        shadowOf(app.getSystemService(android.location.LocationManager.class)).setProviderEnabled("gps", true);
        // GPS is on, so myLocation asks for a fix instead of showing the GPS dialog.
        bridge(activity.webView).getAndroidFunction("myLocation", "");
        android.location.Location fix = new android.location.Location("fused");
        fix.setLatitude(45.29);
        fix.setLongitude(39.17);
        fix.setAccuracy(8f);
        // The private location callback is fetched by reflection and handed a LocationResult
        // holding one fix, as the location client would deliver it.
        java.lang.reflect.Field f = Main.class.getDeclaredField("locationCallback");
        f.setAccessible(true);
        ((com.google.android.gms.location.LocationCallback) f.get(activity.MainFunction))
                .onLocationResult(com.google.android.gms.location.LocationResult.create(java.util.Collections.singletonList(fix)));
        idle();
        // Latitude, longitude and accuracy reach the page as strings; the float 8f prints as
        // "8.0".
        assertEquals("javascript:try{MAIN.myLocation(\"45.29\",\"39.17\", \"8.0\");}catch(e){}", sent(activity.webView));

        // With GPS off, the same call shows a dialog instead.
        shadowOf(app.getSystemService(android.location.LocationManager.class)).setProviderEnabled("gps", false);
        bridge(activity.webView).getAndroidFunction("myLocation", "");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bridgePermissions() {
        MainActivity activity = start(null);
        JavascriptBridge page = bridge(activity.webView);
        // AppTest grants location and notifications, but not the camera.
        assertEquals("true", page.getAndroidFunction("GetPermission", "location"));
        assertEquals("true", page.getAndroidFunction("GetPermission", "notification"));
        assertEquals("false", page.getAndroidFunction("GetPermission", "camera"));
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        page.getAndroidFunction("RequestPermission", "notification");
        idle();
        // The request uses the controller's own notification request code.
        assertEquals(activity.MainFunction.PERMISSIONS_POST_NOTIFICATION, shadowOf(activity).getLastRequestedPermission().requestCode);

        // below Android 13 there is no such permission: with notifications on, only the menu switch is asked for
        app.getSharedPreferences("PREFS", 0).edit().putBoolean("SwitchNotif", false).commit();
        int sdk = android.os.Build.VERSION.SDK_INT;
        // SDK_INT is set to 32, below Android 13, and the finally block restores it, since it is
        // static state shared by all later tests.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 32);
        try {
            page.getAndroidFunction("RequestPermission", "notification");
            idle();
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
        // With the menu switch off, a dialog tells the user to turn notifications on in the menu.
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Включите уведомления в МЕНЮ -> Уведомления", message.getText().toString());
    }

    @Test
    public void bridgeGetTokenRunsWithoutGoogleServers() throws Exception {
        MainActivity activity = start(null);
        String before = sent(activity.webView);
        // GetToken answers "true" at once; the token itself is fetched in the background.
        assertEquals("true", bridge(activity.webView).getAndroidFunction("GetToken", ""));
        Thread.sleep(500);
        idle();
        // the token task fails here (no Google servers): nothing is sent to the page
        assertEquals(before, sent(activity.webView));
        // The static token stays unset.
        assertEquals("", Main.FirebaseToken);
    }

    @Test
    public void linksPrintShareAndOpenOutsideOrInPage() {
        MainActivity activity = start(null);
        // The client the screen set on its WebView.
        MyWebViewClient client = (MyWebViewClient) shadowOf(activity.webView).getWebViewClient();
        // The share: prefix carries the same JSON as SendLink and opens a chooser.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "share:{\"url\":\"https://example.org/x\",\"title\":\"X\",\"title1\":\"Send\"}"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // The link: prefix opens the address after it outside the app.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "link:https://example.org/y"));
        assertEquals("https://example.org/y", shadowOf(activity).getNextStartedActivity().getDataString());
        // The print: prefix is taken by the client, so the view loads nothing.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "print:"));
        // the main screen follows links outside the app
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.org/z"));
        assertEquals("https://example.org/z", shadowOf(activity).getNextStartedActivity().getDataString());
        // A client built with links false lets an ordinary link load in the view.
        assertFalse(new MyWebViewClient(activity, activity, activity.MainFunction, false)
                .shouldOverrideUrlLoading(activity.webView, "https://example.org/z"));
    }

    @Test
    public void fileChooserStartsPickerAndHandsResultToThePage() throws Exception {
        MainActivity activity = start(null);
        android.webkit.WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // Arrays, so the callback lambdas can write back what the page would receive.
        Uri[][] got = new Uri[1][];
        boolean[] answered = {false};
        android.webkit.WebChromeClient.FileChooserParams pdf = chooser(new String[]{"application/pdf"}, false);
        // One PDF accept type gives a GET_CONTENT picker with that type.
        assertTrue(chrome.onShowFileChooser(activity.webView, v -> { got[0] = v; answered[0] = true; }, pdf));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        // The picked URI from the result data reaches the page as a one-element array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/rules.pdf")));
        assertEquals("content://docs/rules.pdf", got[0][0].toString());

        // An image type with capture gives a chooser; a result without data still returns a
        // content URI under the app's pictures root.
        chrome.onShowFileChooser(activity.webView, v -> { got[0] = v; answered[0] = true; }, chooser(new String[]{"image/*"}, true));
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, capture.getAction());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(got[0][0].toString().startsWith("content://ru.velletra/pictures/"));

        // The .fileman accept type is sent as the GPX MIME type.
        chrome.onShowFileChooser(activity.webView, v -> { got[0] = v; answered[0] = true; }, chooser(new String[]{".fileman"}, false));
        Intent explorer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/gpx+xml", explorer.getType());
        // A cancelled pick still calls back, with null, so the page's file input is released.
        answered[0] = false;
        shadowOf(activity).receiveResult(explorer, Activity.RESULT_CANCELED, null);
        assertTrue(answered[0]);
        assertNull(got[0]);
        // a capture of a type that is neither image nor video still opens a picker
        chrome.onShowFileChooser(activity.webView, v -> { got[0] = v; answered[0] = true; }, chooser(new String[]{"application/pdf"}, true));
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
    }
}

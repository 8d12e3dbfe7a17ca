/*
 * Robolectric tests for ActivityMain, ActivityAdmin and ActivityNavigation, run against the local
 * server that AppTest starts. Main-screen tests build the activity through start, which keeps the
 * controller so later steps can pause, resume, stop and destroy it. later moves the paused
 * main-looper clock forward. settle finishes the drawer's slide, which only moves when
 * computeScroll is called. Checks read what the screen last sent to its WebView, the intents and
 * services it started and the PREFS values it saved.
 */
package ru.velletra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.MapStandIn;

@RunWith(RobolectricTestRunner.class)
public class LaterScreensTest extends AppTest {

    /**
     * Holds the controller from the latest start, so a test can drive the lifecycle after setup;
     * each start call replaces it.
     */
    private ActivityController<ActivityMain> controller;

    /**
     * setup runs create, start, postCreate, resume and visible, so the page load and the startup
     * work are done when this returns.
     */
    private ActivityMain start(Intent intent) {
        controller = Robolectric.buildActivity(ActivityMain.class, intent);
        return controller.setup().get();
    }

    /**
     * Runs main-looper tasks due within ms of clock time, so posted delays such as the splash
     * timeout fire without real waiting.
     */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The drawer's slide, frame by frame. */
    private static void settle(DrawerLayout drawer) {
        // 20 frames of 50 ms give the slide one second of clock time.
        for (int i = 0; i < 20; i++) {
            later(50);
            drawer.computeScroll();
        }
    }

    /**
     * Menu items carry their widgets as action views, so a switch or a spinner is looked up inside
     * the item's action view by its own id.
     */
    private static View action(ActivityMain a, int item, int view) {
        return a.navigationView.getMenu().findItem(item).getActionView().findViewById(view);
    }

    @Test
    public void startShowsSplashThenPageWithStartupParameters() {
        // A deep link; its URI should reach the page unchanged as the openData parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ru.velletra://race/7"));
        ActivityMain activity = start(link);
        View splash = activity.findViewById(R.id.splashSubLayout);
        assertEquals(View.VISIBLE, splash.getVisibility());
        String line = ((TextView) activity.findViewById(R.id.splash_text)).getText().toString();
        // Any entry of the splash_messages array is accepted, since the test does not fix which
        // one is shown.
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.splash_messages)).contains(line));
        Uri page = Uri.parse(sent(activity.webView));
        assertEquals("/android_asset/index.html", page.getPath());
        assertFalse(fileOriginOpen(activity.webView));
        // getQueryParameter gives null only for an absent key, so this requires every startup
        // parameter to be present, even if empty.
        for (String key : new String[]{"id", "sdk", "version", "hour", "minute", "time", "TrackRec", "LocationNew", "SwitchNotif",
                "SwitchNight", "FirebaseToken", "openData", "loadCount", "reload", "appVersion", "AppVersionCode", "appStartTime"}) {
            assertNotNull(key, page.getQueryParameter(key));
        }
        assertEquals("ru.velletra://race/7", page.getQueryParameter("openData"));
        // The first start in fresh app folders counts as load 1.
        assertEquals("1", page.getQueryParameter("loadCount"));
        assertEquals("1.5", page.getQueryParameter("appVersion"));
        // Robolectric's WebView loads nothing and never calls its client, so after 1.1 s the
        // finished page is reported by hand.
        later(1100);
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, sent(activity.webView));
        later(700); // the page has loaded: the splash fades before its 2.5 s timeout
        assertEquals(View.GONE, splash.getVisibility());
        // The message channel must exist once startup is over.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("VelleTraMess"));
    }

    @Test
    public void startWithoutSplashGoesStraightToContentAndHandlesTrackState() {
        // Splash off and TrackRec 4, a pending start, are stored before the screen starts.
        app.getSharedPreferences("PREFS", 0).edit().putBoolean("splashScreen", false).putInt("TrackRec", 4).commit();
        ActivityMain activity = start(new Intent(app, ActivityMain.class).putExtra("data", "{\"type\":\"news\"}"));
        // With the splash off, the splash view is absent from the hierarchy, not just hidden.
        assertNull(activity.findViewById(R.id.splashSubLayout));
        assertEquals("{\"type\":\"news\"}", Uri.parse(sent(activity.webView)).getQueryParameter("openData"));
        // Startup clears the pending 4 to 0 and starts no service.
        assertEquals(0, activity.appController.getPrefInt("TrackRec"));
        assertNull(shadowOf(app).getNextStartedService());

        // TrackRec 1 means recording was on: the next start restarts TrackService, and the load
        // counter moves to 2.
        app.getSharedPreferences("PREFS", 0).edit().putInt("TrackRec", 1).commit();
        ActivityMain second = start(null);
        assertEquals("2", Uri.parse(sent(second.webView)).getQueryParameter("loadCount"));
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void drawerOpensFromToolbarAndThemeSpinnerSavesOnlyTouchedChoice() {
        app.getSharedPreferences("PREFS", 0).edit().putBoolean("splashScreen", false).commit();
        ActivityMain activity = start(null);
        // Opening by swipe is locked, yet the toolbar button below still opens the drawer.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        // The toolbar's navigation button has no id, so it is taken from child 1 when that child
        // is an ImageButton, otherwise from child 0.
        View navButton = activity.toolbar.getChildAt(1) instanceof android.widget.ImageButton ? activity.toolbar.getChildAt(1) : activity.toolbar.getChildAt(0);
        navButton.performClick();
        settle(activity.drawerLayout);
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));

        Spinner theme = (Spinner) action(activity, R.id.menu_theme, R.id.spinner_theme);
        assertEquals(3, theme.getCount());
        // A selection set from code with no touch before it is ignored, so theme stays at 0.
        theme.setSelection(2);
        later(100);
        assertEquals(0, activity.preferences.getInt("theme", 0)); // not touched: nothing saved
        // A down event marks the spinner as touched; the next selection, index 1, is saved and
        // switches the app to day mode.
        theme.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        theme.setSelection(1);
        later(100);
        assertEquals(1, activity.preferences.getInt("theme", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The theme change marks the next page load as a reload.
        assertTrue(ActivityMain.pageReload);
        // The default night mode is process-wide static state, so it is put back to follow-system
        // for the tests after this one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void drawerSwitchesAndItemsLeadWhereTheyShould() {
        app.getSharedPreferences("PREFS", 0).edit().putBoolean("splashScreen", false).commit();
        // A stored checkpoint makes the rider schedule item visible.
        app.getSharedPreferences("JSON", 0).edit().putString("checkpoint", "{\"id\":3}").commit();
        ActivityMain activity = start(null);
        SwitchCompat notif = (SwitchCompat) action(activity, R.id.menu_switch_notification, R.id.switch_view);
        assertTrue(notif.isChecked());
        notif.performClick();
        assertFalse(activity.appController.getPref("SwitchNotif", true));
        assertEquals("Уведомления отключены", ShadowToast.getTextOfLatestToast());
        // The same change reaches the page through evaluateJavascript, wrapped in try so a page
        // without AND throws nothing.
        assertEquals("try{AND.ChangePrefs('SwitchNotif',false);}catch(e){}", shadowOf(activity.webView).getLastEvaluatedJavascript());

        SwitchCompat splash = (SwitchCompat) action(activity, R.id.menu_splash_switch, R.id.switch_view);
        assertFalse(splash.isChecked());
        splash.performClick();
        assertTrue(activity.preferences.getBoolean("splashScreen", false));

        MenuItem schedule = activity.navigationView.getMenu().findItem(R.id.menu_rider_open_registered_rider_schedule);
        assertTrue(schedule.isVisible());
        // performIdentifierAction runs the item's handler as a tap would.
        activity.navigationView.getMenu().performIdentifierAction(R.id.menu_rider_open_registered_rider_schedule, 0);
        assertEquals(CheckpointActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MenuItem riderMaps = activity.navigationView.getMenu().findItem(R.id.menu_rider_maps);
        // The maps item is hidden, yet its handler still opens MapsActivity when it is invoked
        // directly.
        assertFalse(riderMaps.isVisible());
        activity.navigationView.getMenu().performIdentifierAction(R.id.menu_rider_maps, 0);
        assertEquals(MapsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuCounterRefreshBackAndLifecycle() throws Exception {
        app.getSharedPreferences("PREFS", 0).edit().putBoolean("splashScreen", false).commit();
        ActivityMain activity = start(null);
        Toolbar toolbar = activity.toolbar;
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.open_schedule));
        Intent schedule = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityNavigation.class.getName(), schedule.getComponent().getClassName());
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.open_route_maps));
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), maps.getComponent().getClassName());
        // The route maps action asks the map to move to the user's own position.
        assertEquals("myPosition", maps.getStringExtra("moveTo"));
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.open_profile));
        assertEquals("javascript:try{MAIN.clickProfileBtn();}catch(e){}", shadowOf(activity.webView).getLastEvaluatedJavascript());

        // A count above zero shows the badge with that text; "0" hides it again.
        activity.updateCounter("3", "", "#ff0000");
        assertEquals(View.VISIBLE, activity.profileCountView.getVisibility());
        assertEquals("3", activity.profileCountView.getText().toString());
        activity.updateCounter("0", "", "");
        assertEquals(View.GONE, activity.profileCountView.getVisibility());

        // SwipeRefreshLayout keeps its listener in a private field, so the field is read by
        // reflection and the listener called as a pull would call it.
        java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(activity.swipeRefresh)).onRefresh();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        // Once the page has called loadScript, a back press with the drawer closed is passed to
        // the page as MAIN.backPressed.
        JavascriptBridge page = bridge(activity.webView);
        page.getAndroidFunction("loadScript", "");
        // With the drawer open, the first back press only closes it, so the last loaded URL is
        // still the file: page.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(activity.drawerLayout);
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertTrue(sent(activity.webView).startsWith("file:"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("javascript:try{MAIN.backPressed();}catch(e){}", sent(activity.webView));
        // Each lifecycle step reaches the page as an appStatus call; stop is reached through
        // pause, as on a device.
        controller.pause();
        assertEquals("javascript:try{MAIN.appStatus('pause');}catch(e){}", sent(activity.webView));
        controller.resume();
        assertEquals("javascript:try{MAIN.appStatus('resume');}catch(e){}", sent(activity.webView));
        controller.pause().stop();
        assertEquals("javascript:try{MAIN.appStatus('stop');}catch(e){}", sent(activity.webView));
        controller.destroy();
        assertEquals("javascript:try{MAIN.appStatus('destroy');}catch(e){}", sent(activity.webView));
    }

    @Test
    public void permissionAndSettingsLaunchersActOnTheirResults() {
        app.getSharedPreferences("PREFS", 0).edit().putBoolean("splashScreen", false).commit();
        ActivityMain activity = start(null);
        // Notifications are denied, so requestNotificationPermission has to ask for them.
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        activity.requestNotificationPermission();
        assertArrayEquals(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        SwitchCompat notif = (SwitchCompat) action(activity, R.id.menu_switch_notification, R.id.switch_view);
        // The switch is turned off and the permission granted before the launcher runs, so its
        // result callback sees a grant, turns the switch on and tells the page.
        notif.setChecked(false);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        activity.notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
        later(100);
        assertTrue(notif.isChecked());
        assertEquals("try{AND.ChangePrefs('changePermission',true);}catch(e){}", shadowOf(activity.webView).getLastEvaluatedJavascript());

        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        activity.fineLocationLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Robolectric does not answer the request itself, so the denial is delivered by hand with
        // the recorded request code; the screen then opens the app's settings page for a result.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // back from the location settings with the permission: a pending track start goes on
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // TrackRec 4 marks a track start that waits for the permission.
        activity.appController.setPrefInt("TrackRec", 4);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, activity.appController.getPrefInt("TrackRec"));
        assertEquals(TrackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void laterAdminScreenShowsPageActionsAndGoesBackThroughIt() {
        // The admin screen needs no extras and loads its own asset page.
        ActivityAdmin admin = Robolectric.buildActivity(ActivityAdmin.class).setup().get();
        assertEquals("file:///android_asset/admin.html", sent(admin.webView));
        assertFalse(fileOriginOpen(admin.webView));
        assertEquals("Администрирование", admin.getSupportActionBar().getTitle().toString());
        // The conf action stays hidden on the admin toolbar.
        assertFalse(admin.toolbar.getMenu().findItem(R.id.action_conf).isVisible());
        admin.onOptionsItemSelected(admin.toolbar.getMenu().findItem(R.id.action_profile));
        assertEquals("javascript:try{MAIN.clickProfileBtn();}catch(e){}", shadowOf(admin.webView).getLastEvaluatedJavascript());
        JavascriptBridge page = bridge(admin.webView);
        // GetPrefs answers with the stored values as JSON, loadCount among them.
        assertTrue(page.getAndroidFunction("GetPrefs", "").contains("loadCount"));
        page.getAndroidFunction("loadScript", "");
        // After loadScript, the up arrow goes through back handling and reaches the page as
        // MAIN.backPressed.
        admin.onSupportNavigateUp();
        assertEquals("javascript:try{MAIN.backPressed();}catch(e){}", sent(admin.webView));
    }

    @Test
    public void navigationScreenShowsMapAndNavigateButton() throws Exception {
        ActivityController<ActivityNavigation> c = Robolectric.buildActivity(ActivityNavigation.class);
        // Only create runs first, so the map from MapStandIn can be handed to the screen before
        // start and resume use it.
        ActivityNavigation nav = c.create().get();
        MapStandIn map = new MapStandIn().hand(nav);
        c.start().resume().visible();
        later(100);
        View navigate = nav.findViewById(R.id.navigate);
        assertEquals(View.VISIBLE, navigate.getVisibility());
        // padding[3] is the bottom inset, which PostRunnable sets to the button's height once the
        // button is laid out.
        assertEquals(navigate.getHeight(), map.padding[3]);
        // Firing the camera-idle listener makes the screen log the camera state under the CONSOLE
        // NAVIGATION tag.
        map.fire("setOnCameraIdleListener");
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("CONSOLE NAVIGATION");
        assertTrue(log.get(log.size() - 1).msg.startsWith("CAMERA "));
    }
}

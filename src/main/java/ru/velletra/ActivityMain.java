/*
 * Hosts the app's main screen: a WebView that loads a bundled HTML page with startup state in its
 * query string, wrapped in a toolbar, a navigation drawer and an optional custom splash layout.
 * onCreate builds everything in order. It installs the system splash, registers every result
 * launcher, creates the Main controller, finds the views, configures the WebView, assembles the
 * page URL and, when needed, starts the track service. Java reaches the page through runJs and
 * runJsOnUiThread, and the page reaches Java through the bridge object named "Android". Fields act
 * as shared flags between methods. For example, the permission requests set permissionRequested,
 * and onResume consumes it by calling refreshPermissions.
 */
package ru.velletra;

import compat.ViewTask;

import core.BackHandler;
import core.BaseActivity;
import core.ControllerTask;
import core.InsetsListener;
import core.MainCallback;
import core.MainHost;
import core.MainTask;
import core.MessageTask;
import core.NavigationClickListener;
import core.ScriptTask;
import core.SpinnerTouchListener;
import core.SwitchClickListener;
import core.ThemeSelectionListener;

import helpers.ExitCallback;

import listeners.ActionViewClickListener;

import navdrawer.DrawerCallback;

import tasks.DelayedTask;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends BaseActivity implements MainHost {

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public NavigationView navigationView;

    public WebView webView;

    public Context appContext;
    public Main appController;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Remembers a request from enableMenuItem so that setupMenu still reveals the rider-maps item
     * if the request came before the drawer menu existed.
     */
    public boolean showMenuItem = false;
    public boolean initialized = false;

    /**
     * Both version fields are filled in onCreate from the package manager and appended to the page
     * URL. They keep "0" and 0 if the lookup throws.
     */
    public static String appVersionName = "0";
    public static int appVersionCode = 0;

    public TextView profileCountView;
    /**
     * Holds the last non-empty count given to updateCounter. The value "0" or an empty string
     * hides the badge.
     */
    public String counterText = "0";

    public boolean pendingRestore = false;

    public Notif notif;

    /**
     * Cleared in onCreate as soon as the controller has been created.
     */
    public boolean starting = true;
    /**
     * Cleared in onCreate when tracking should resume but notification permission is missing on
     * API 26 and up; the service start is then skipped.
     */
    public boolean trackServiceEnabled = true;

    /**
     * Set just before a notification permission or settings screen is launched. onResume reads it
     * once, calls refreshPermissions if set, and then resets it.
     */
    public boolean permissionRequested = false;

    /**
     * Sent to the page as reload=true or reload=false. Nothing in this class changes it.
     */
    public static Boolean pageReload = false;

    /**
     * Reset on each onCreate and then filled from the launch intent. It goes into the page URL in
     * encoded form.
     */
    public static String openData = "";

    /**
     * Only onCreateOptionsMenu reads these modes, and the value 1 means visible. profileMenuMode
     * controls both the conf item and the profile item.
     */
    public int mapMenuMode = 1;
    public int secondaryMenuMode = 1;
    public int profileMenuMode = 0;

    /**
     * Parsed when the route-map toolbar item is chosen. Only the four scalar keys are read there;
     * myTrack is ignored.
     */
    public String defaultNavigationParams = "{\"RaceId\":\"0\", \"RiderId\":\"0\", \"moveTo\":\"myPosition\", \"moveCoordinate\":\"\", \"myTrack\":[]}";

    /**
     * Loaded from the "splashScreen" preference in onCreate. It decides which layout is inflated
     * and whether the splash-related delays and calls do anything.
     */
    public boolean splashShown = true;
    public long splashStartTime = 0;
    public long appStartTime = 0;

    /**
     * setupMenu puts FALSE here for the theme spinner. The key can be null when the theme item or
     * its spinner is absent, which HashMap accepts.
     */
    public final java.util.HashMap<Spinner, Boolean> spinnerTouched = new java.util.HashMap<>();

    /**
     * Registered with the back-press dispatcher in onCreate, tied to this activity's lifecycle.
     */
    public final BackHandler backPressedCallback = new BackHandler(this, 3);

    /**
     * All eight launchers are registered in onCreate, before the activity reaches STARTED. Each
     * one gets a MainCallback with its own code from 1 to 8 as its result handler.
     */
    public ActivityResultLauncher<IntentSenderRequest> requestLauncher;
    public ActivityResultLauncher<String> fineLocationLauncher;
    public ActivityResultLauncher<Intent> fineLocationSettingsLauncher;
    public ActivityResultLauncher<String> notificationPermissionLauncher;
    public ActivityResultLauncher<Intent> notificationSettingsLauncher;
    public ActivityResultLauncher<String> backgroundLocationPermissionLauncher;
    public ActivityResultLauncher<Intent> backgroundLocationSettingsLauncher;
    public ActivityResultLauncher<Intent> activityIntentLauncher;

    public GetResultActivity resultHelper;

    /**
     * Creates Notif lazily, since this can run through onResume. If the permission is now granted,
     * it posts MainTask code 2 and tells the page; otherwise it posts code 3.
     */
    public final void refreshPermissions() {
        if (notif == null) notif = new Notif(this);
        if (notif.checkNotificationPerm(false)) {
            runOnUiThread(new MainTask(this, 2));
            applyPermissionChange();
        } else runOnUiThread(new MainTask(this, 3));
    }

    /**
     * The try/catch inside the script keeps a page without AND from throwing. onCreate resets a
     * stored TrackRec of 4 to 0, so tracking restarts here only if 4 was written again after
     * startup.
     */
    public final void applyPermissionChange() {
        runJs("try{AND.ChangePrefs('changePermission',true);}catch(e){}");
        if (appController.Prefs.getInt("TrackRec", 0) == 4) appController.StartTrack(true);
    }

    /**
     * Acts only when the splash is enabled and more than 1000 ms have passed since it was shown.
     * For example, a call 700 ms after onCreate does nothing and is not retried from here.
     */
    public final void hideSplash() {
        if (splashShown) {

            long elapsed = SystemClock.uptimeMillis() - splashStartTime;
            if (elapsed > 1000) {

                final FrameLayout splashSubLayout = findViewById(R.id.splashSubLayout);
                // Returns early when the layout is missing or already GONE, so that a second call
                // does not restart the fade.
                if (splashSubLayout == null || splashSubLayout.getVisibility() == View.GONE) return;

                final ImageView splashLogo = findViewById(R.id.splash_logo);
                final TextView splashText = findViewById(R.id.splash_text);

                if (splashLogo != null) {
                    // Cancels any running view animation before the fade-out starts, so the two do
                    // not fight over alpha and scale.
                    splashLogo.clearAnimation();
                    splashLogo.animate()
                        .scaleX(1.2f).scaleY(1.2f)
                        .alpha(0f)
                        .setStartDelay(0)
                        .setDuration(400)
                        .start();
                }
                if (splashText != null) {
                    splashText.clearAnimation();
                    splashText.animate()
                        .scaleX(1.2f).scaleY(1.2f)
                        .alpha(0f)
                        .setStartDelay(0)
                        .setDuration(200)
                        .start();
                }

                // The container starts fading after 200 ms, which is when the 200 ms text fade
                // ends. It finishes at about 600 ms, after the 400 ms logo fade. At the end it
                // runs a ViewTask given View.GONE and this layout.
                splashSubLayout.clearAnimation();
                splashSubLayout.animate()
                    .alpha(0f)
                    .setDuration(400)
                    .setStartDelay(200)
                    .withEndAction(new ViewTask(View.GONE, splashSubLayout))
                    .start();
            }
        }
    }

    /**
     * Syncs the drawer menu with the current state and attaches all handlers. onCreate calls it
     * after notif is created, because the notification switch reads notif.
     */
    public final void setupMenu() {
        Menu navigationMenu = navigationView.getMenu();

        MenuItem menuItem = navigationMenu.findItem(R.id.menu_rider_maps);
        if (menuItem != null && showMenuItem) {
            menuItem.setVisible(true);
        }

        menuItem = navigationMenu.findItem(R.id.menu_rider_open_registered_rider_schedule);
        // The schedule item is revealed only when the controller's JSON holds a non-empty
        // "checkpoint" value. Nothing here hides it again.
        if ((menuItem != null) && !appController.JSON.getString("checkpoint","").isEmpty()) {
            menuItem.setVisible(true);
        }

        // Any stored theme other than 0, 1 or 2 falls back to 0; a stored 7, for example, selects
        // index 0.
        int currentTheme = preferences.getInt("theme", 0);
        if (!(currentTheme == 0 || currentTheme == 1 || currentTheme == 2)) {
            currentTheme = 0;
        }

        Spinner spinnerTheme = null;
        MenuItem themeItem = navigationMenu.findItem(R.id.menu_theme);
        if (themeItem != null) {
            View themeView = themeItem.getActionView();
            if (themeView != null) {
                spinnerTheme = themeView.findViewById(R.id.spinner_theme);
            }
        }

        spinnerTouched.put(spinnerTheme, Boolean.FALSE);

        if (spinnerTheme != null) {
            String[] themeValues = getResources().getStringArray(R.array.themes_values);
            ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.spinneritem, themeValues);
            adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
            spinnerTheme.setAdapter(adapter);
            spinnerTheme.setOnTouchListener(new SpinnerTouchListener(this, spinnerTheme));
            // The bounds check keeps the index inside the loaded array. If the array held only two
            // values, a stored 2 would leave the default selection in place.
            if (themeValues.length > 0 && currentTheme > -1 && currentTheme < themeValues.length) {
                spinnerTheme.setSelection(currentTheme);
            }
            spinnerTheme.setOnItemSelectedListener(new ThemeSelectionListener(this, spinnerTheme));
        }

        MenuItem switchItem = navigationMenu.findItem(R.id.menu_switch_notification);
        if (switchItem != null) {
            View actionView = switchItem.getActionView();
            if (actionView != null) {
                SwitchCompat sw = actionView.findViewById(R.id.switch_view);
                if (sw != null) {
                    // The switch shows on only if notif exists, the permission check passes and
                    // the SwitchNotif preference, which defaults to true, is set.
                    boolean enabled = notif != null && notif.checkNotificationPerm(false) &&
                        notif.Prefs.getBoolean("SwitchNotif", true);
                    sw.setChecked(enabled);
                    sw.setOnClickListener(new SwitchClickListener(this, sw, 1));
                }
            }
        }

        switchItem = navigationMenu.findItem(R.id.menu_splash_switch);
        if (switchItem != null) {
            View actionView = switchItem.getActionView();
            if (actionView != null) {
                SwitchCompat sw2 = actionView.findViewById(R.id.switch_view);
                if (sw2 != null) {
                    // Mirrors the "splashScreen" preference that onCreate reads on launch to
                    // choose between the splash layout and the plain one.
                    sw2.setChecked(preferences.getBoolean("splashScreen", true));
                    sw2.setOnClickListener(new SwitchClickListener(this, sw2, 0));
                }
            }
        }

        // A single MainCallback with code 9 handles clicks on every drawer item.
        navigationView.setNavigationItemSelectedListener(new MainCallback(this, 9));
    }

    /**
     * On the main thread the script is evaluated at once, and it is silently dropped if webView is
     * not set yet. From any other thread it is posted to the UI thread as ScriptTask mode 1. The
     * script's result is ignored because no callback is passed.
     */
    public final void runJs(final String js) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            WebView wv = this.webView;
            if (wv == null) {
                return;
            }
            wv.evaluateJavascript(js, null);
        } else {

            this.runOnUiThread(new ScriptTask(this, js, 1));
        }
    }

    @Override
    public final void enableMenuItem() {
        // Stores the flag first, so setupMenu can apply it later if the drawer does not exist yet.
        showMenuItem = true;
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            MenuItem menuItem = menu.findItem(R.id.menu_rider_maps);
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }
    }

    @Override
    public final void runJsOnUiThread(String s1) { runOnUiThread(new ScriptTask(this, s1, 0)); }

    @Override
    public final void setNotificationsEnabled(boolean on, boolean toast) {
        if (on) {
            appController.setPref("SwitchNotif", Boolean.TRUE);
            runJs("try{AND.ChangePrefs('SwitchNotif',true);}catch(e){}");
            if (toast) appController.ShowToast("Уведомления включены");
        } else {
            appController.setPref("SwitchNotif", Boolean.FALSE);
            runJs("try{AND.ChangePrefs('SwitchNotif',false);}catch(e){}");
            if (toast) appController.ShowToast("Уведомления отключены");
        }
        MenuItem mi = navigationView.getMenu().findItem(R.id.menu_switch_notification);
        if (mi == null) return;
        View av = mi.getActionView();
        if (av == null) return;
        SwitchCompat sw = av.findViewById(R.id.switch_view);
        if (sw != null) sw.setChecked(on);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // The system splash must be installed before super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The system splash stays on screen for as long as MainCallback code 10 reports true.
        splashScreen.setKeepOnScreenCondition(new MainCallback(this, 10));

        super.onCreate(savedInstanceState);

        // The result launchers are registered here, during creation, because registering after the
        // activity is STARTED throws.
        requestLauncher = this.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new MainCallback(this, 1));
        fineLocationLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainCallback(this, 2));
        fineLocationSettingsLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainCallback(this, 3));
        notificationPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainCallback(this, 4));
        notificationSettingsLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainCallback(this, 5));
        backgroundLocationPermissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainCallback(this, 6));
        backgroundLocationSettingsLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainCallback(this, 7));
        activityIntentLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainCallback(this, 8));
        resultHelper = new GetResultActivity(this,this,this.getActivityResultRegistry());
        // The helper observes the lifecycle and is also handed to the WebView chrome client
        // further down.
        getLifecycle().addObserver(resultHelper);

        splashShown = preferences.getBoolean("splashScreen", true);

        View appRoot;
        View navRoot;

        // With the splash enabled, the splash layout is shown first and the controller is built on
        // its root. Otherwise app_content is shown and the controller gets the drawer layout.
        if (splashShown) {
            splashScreen.setOnExitAnimationListener(new ExitCallback(10));
            setContentView(R.layout.splash_activity);

            View splashRoot = findViewById(R.id.splashRoot);
            TextView splashText = findViewById(R.id.splash_text);

            if (splashText != null) {
                String[] messages = getResources().getStringArray(R.array.splash_messages);
                // The splash_messages array must hold at least one entry, because nextInt(0)
                // throws.
                int idx = new java.util.Random().nextInt(messages.length);
                splashText.setText(messages[idx]);
                splashText.animate().cancel();
                splashText.animate().alpha(1f).setDuration(300).start();
            }

            splashStartTime = SystemClock.uptimeMillis();

            appController = new Main(this, this, splashRoot);

        } else {
            setContentView(R.layout.app_content);
            View mainLayout = findViewById(R.id.drawerLayout);

            appController = new Main(this, this, mainLayout);
        }

        appStartTime = SystemClock.uptimeMillis();

        starting = false;

        if (splashShown) {
            // With the splash, the app UI is inflated from a ViewStub inside the splash layout,
            // and the insets target is its inner host view. Without it, the drawer layout serves
            // both roles.
            ViewStub stub = findViewById(R.id.appSubLayout_stub);
            appRoot = stub.inflate();
            navRoot = appRoot.findViewById(R.id.nav_host_fragment_content_main);
        } else {
            appRoot = findViewById(R.id.drawerLayout);
            navRoot = appRoot;
        }

        // If either root is missing, setup stops here, before the drawer, menu, WebView and page
        // are set up.
        if (appRoot == null || navRoot == null) return;

        com.google.android.material.appbar.AppBarLayout appBarLayout1 = appRoot.findViewById(R.id.appBarLayout1);

        View webRootView = appRoot.findViewById(R.id.root);
        // These two views are looked up on the activity rather than on appRoot, so they are found
        // in whichever layout is in use.
        View loadingIndicator = findViewById(R.id.loadingIndicator);
        View engineSubLayout = findViewById(R.id.engineSubLayout);

        InsetsListener windowInsetsCallback = new InsetsListener(this, loadingIndicator, engineSubLayout, webRootView);

        ViewCompat.setOnApplyWindowInsetsListener(navRoot, windowInsetsCallback);

        openData = "";
        // Cleared on every create.
        preferences.edit().putBoolean("TrackServiceStart", false).apply();

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        appContext=getApplicationContext();

        toolbar = appRoot.findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);

        try {
            PackageManager pm = getPackageManager();
            PackageInfo pInfo;
            // On API 33 and up, the flags overload is used and the inner P check is always true,
            // so the long version code is read. Casting it to int keeps only the low 32 bits.
            // Older releases read the int versionCode directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pInfo = pm.getPackageInfo(getPackageName(), PackageManager.PackageInfoFlags.of(0));
                appVersionName = pInfo.versionName;

                long versionCode= Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageInfoCompat.getLongVersionCode(pInfo) : pInfo.versionCode;
                appVersionCode = (int) versionCode;
            } else {
                pInfo = pm.getPackageInfo(getPackageName(), 0);
                appVersionName = pInfo.versionName;
                appVersionCode = pInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {}

        drawerLayout = appRoot.findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState sets the toolbar icon to match the drawer's current state. Toolbar navigation
        // clicks then go to NavigationClickListener code 2.
        drawerToggle.syncState();

        toolbar.setNavigationOnClickListener(new NavigationClickListener(this, 2));

        drawerLayout.addDrawerListener(drawerToggle);
        // Locking the start drawer closed blocks swipe-to-open, so code must open it explicitly.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);

        drawerLayout.addDrawerListener(new DrawerCallback(this, 1));

        navigationView = appRoot.findViewById(R.id.nav_view);

        // nightMode is inherited and picks the menu text colour list.
        if (nightMode) {
            navigationView.setItemTextColor(AppCompatResources.getColorStateList(this, R.color.textColorDarkMenu));
        } else {
            navigationView.setItemTextColor(AppCompatResources.getColorStateList(this, R.color.textColorLightMenu));
        }

        // Raises the drawer above its sibling views so that it draws on top and receives touches.
        navigationView.bringToFront();

        swipeRefresh = appRoot.findViewById(R.id.swiperefresh);

        webView = appRoot.findViewById(R.id.webView);

        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Keeps the renderer bound to the app, and passing true waives that priority while the
            // WebView is not visible.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }

        // JavaScript and DOM storage are enabled for the page. File URLs may not read other file
        // or universal origins, but file and content access stay on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        webView.setWebChromeClient(new MyWebChromeClient(this, this, resultHelper));
        // The bridge is reachable from the page as window.Android. The controller receives the
        // same WebView right after.
        webView.addJavascriptInterface(new JavascriptBridge(appContext, webView, appController), "Android");

        appController.webView = webView;

        swipeRefresh.setOnRefreshListener(new MainCallback(this, 0));

        Intent intent = getIntent();
        if (intent != null) {

            // The intent's data URI is read first, and a "data" string extra then overrides it. If
            // both are absent, openData stays empty.
            Uri data = intent.getData();
            if (data != null) {
                openData= data.toString();
            }

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String value = bundle.getString("data");
                if (value != null) {
                    openData = value;
                }
            }
        }

        // Counts each creation of this activity; the updated count is sent in the URL.
        int loadCount = appController.Prefs.getInt("loadCount", 0);
        loadCount++;
        appController.setPrefInt("loadCount", loadCount);

        // A stored TrackRec of 4 is reset to 0 at startup. The local copy decides below whether
        // the track service starts.
        int trackRec = appController.Prefs.getInt("TrackRec", 0);
        if (trackRec == 4) {
            appController.setPrefInt("TrackRec", 0);
            trackRec = 0;
        }

        // The channels and Notif are created before setupMenu, because the notification switch
        // there reads notif.
        notif = new Notif(appContext);
        notif.createChannel("VelleTraMess","Чат", "Оповещения о событиях в чате.",true);
        notif.createChannel("VelleTra","Enduro Club", "Гонки, Новости, Важные события",true);
        setupMenu();

        new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(1), 2000);

        String currentToken = appController.Prefs.getString("FirebaseToken","");
        // With no stored token, getToken(false) is called, and the URL gets whatever
        // Main.FirebaseToken holds at this moment. Otherwise the stored token is copied into the
        // static field.
        if (currentToken.isEmpty()) {
            appController.getToken(false);
        } else {
            Main.FirebaseToken = currentToken;
        }

        // Startup state handed to the web page as query parameters
        Calendar calendar = Calendar.getInstance();
        long time = calendar.getTimeInMillis();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Only openData is URI-encoded; the other values go in raw. For example, with SDK 33 and a
        // time of 9:05, the string contains "&sdk=33" and "&hour=9&minute=5".
        String params = "id=" + appController.getAndroidId() +
                "&sdk=" + Build.VERSION.SDK_INT +
                "&version=" + Build.VERSION.RELEASE +
                "&hour=" + hour +
                "&minute=" + minute +
                "&time=" + time +
                "&TrackRec="+ appController.Prefs.getInt("TrackRec",0) +
                "&LocationNew="+ appController.Prefs.getBoolean("LocationNew",false) +
                "&SwitchNotif="+ appController.Prefs.getBoolean("SwitchNotif",true) +
                "&SwitchNight="+ nightMode +
                "&FirebaseToken=" + Main.FirebaseToken +
                "&openData=" + Uri.encode(openData) +
                "&loadCount=" + appController.Prefs.getInt("loadCount",0) +
                "&reload=" + (pageReload ? "true" : "false");

        params += "&appVersion=" + appVersionName + "&AppVersionCode=" + appVersionCode + "&appStartTime=" + appStartTime;

        // The page is loaded from the app's assets, with everything after "?" as its query string.
        String url = "file:///android_asset/index.html?" + params;

        MyWebViewClient wvc = new MyWebViewClient(this, this, appController, true);
        // The client is set before loadUrl, so it sees this first load.
        webView.setWebViewClient(wvc);

        webView.loadUrl(url);

        // Tracking state 1 restarts the service. On API 26 and up without notification permission,
        // it requests the permission instead and skips the start for this instance.
        if (trackRec == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !notif.checkNotificationPerm(false)) {
                trackServiceEnabled = false;
                requestNotificationPermission();
            }
            if (trackServiceEnabled) startTrackService();
        }

        if (splashShown) {
            // With the splash, MainTask code 1 is posted to the main thread 2500 ms after
            // creation.
            new Handler(Looper.getMainLooper()).postDelayed(new MainTask(this, 1), 2500);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Visibility is decided each time the menu is built from the mode fields. Rebuilding the
        // menu is what applies a changed mode.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem item = menu.findItem(R.id.open_route_maps);
        if (item != null) {
            if (mapMenuMode == 1) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }

        item = menu.findItem(R.id.open_conf);
        if (item != null) {
            if (profileMenuMode == 1) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
        }

        item = menu.findItem(R.id.open_profile);
        if (item != null) {
            if (profileMenuMode == 1) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
            // The profile item needs an action view, because it is used without a null check.
            // Clicks on it go to ActionViewClickListener code 1, not onOptionsItemSelected.
            View actionView = item.getActionView();

            profileCountView = actionView.findViewById(R.id.profileCount);
            actionView.setOnClickListener(new ActionViewClickListener(this, 1, item));

            // Empty arguments keep the stored counterText and apply the default colours, so the
            // rebuilt badge shows the last known count.
            updateCounter("", "", "");
        }

        return true;
    }

    @Override
    public final void onDestroy() {
        // Reports "destroy" to the controller before the superclass tears the activity down.
        appController.sendStatus("destroy");
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Each item id is checked on its own, and the method always returns the superclass result.
        int raceId, riderId;
        String moveTo, moveCoordinate;

        if (item.getItemId() == R.id.open_schedule) {
            // The schedule opens the navigation screen with fixed values: race 0, rider 0, moving
            // to "start".
            Intent intentDataModel = new Intent(ActivityMain.this, ActivityNavigation.class);
            intentDataModel.putExtra("RaceId", 0);
            intentDataModel.putExtra("RiderId", 0);
            intentDataModel.putExtra("moveTo", "start");
            intentDataModel.putExtra("moveCoordinate", "");
            startActivity(intentDataModel);
        }

        if (item.getItemId() == R.id.open_route_maps) {

            raceId = 0;
            riderId = 0;
            moveTo = "start";
            moveCoordinate = "";
            // Values read before a parse error are kept, the rest stay at their defaults
            try {
                JSONObject json = new JSONObject(defaultNavigationParams);

                raceId = json.getInt("RaceId");
                riderId = json.getInt("RiderId");
                moveTo = json.getString("moveTo");
                moveCoordinate = json.getString("moveCoordinate");
            }
            catch (JSONException e) {
            }

            Intent intentDataModel = new Intent(ActivityMain.this, MapsActivity.class);

            intentDataModel.putExtra("RaceId", raceId);
            intentDataModel.putExtra("RiderId", riderId);
            intentDataModel.putExtra("moveTo", moveTo);
            intentDataModel.putExtra("moveCoordinate", moveCoordinate);

            startActivity(intentDataModel);
        }

        if (item.getItemId() == R.id.open_conf) {
            // The conf and profile items only call page functions, wrapped in try/catch so a
            // missing MAIN object is ignored.
            runJs("javascript:try{MAIN.clickConfBtn();}catch(e){}");
        }

        if (item.getItemId() == R.id.open_profile) {
            runJs("javascript:try{MAIN.clickProfileBtn();}catch(e){}");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {
        // onPause, onResume and onStop all close an open drawer, so the screen never comes back
        // with the drawer open.
        if (drawerLayout != null) {
            if (drawerLayout.isOpen()) {
                drawerLayout.close();
            }
        }

        appController.sendStatus("pause");

        super.onPause();
    }

    @Override
    public final void onResume() {
        if (drawerLayout != null) {
            if (drawerLayout.isOpen()) {
                drawerLayout.close();
            }
        }

        // Refreshes permissions once after returning from a request or settings screen that set
        // the flag, and resets the flag even when it was not set.
        if (permissionRequested) {
            refreshPermissions();
        }
        permissionRequested = false;

        // The status is sent before super.onResume.
        appController.sendStatus("resume");
        super.onResume();
    }

    @Override
    public final void onStop() {
        if (drawerLayout != null) {
            if (drawerLayout.isOpen()) {
                drawerLayout.close();
            }
        }

        appController.sendStatus("stop");
        super.onStop();
    }

    @Override
    public final void startTrackService() {
        Intent serviceIntent = new Intent(this, TrackService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    @Override
    public final void stopTrackService() {
        // Stops by sending an intent with the STOP_TRACK action through startService, so the
        // service receives the stop in onStartCommand rather than being stopped from outside.
        Intent stopIntent = new Intent(appContext, TrackService.class);
        stopIntent.setAction("ru.velletra.STOP_TRACK");
        startService(stopIntent);
    }

    @Override
    public final void updateCounter(String count, String profileColor, String profileBackgroundColor) {
        if (!count.isEmpty()) {
            counterText = count;
        }
        if (profileCountView != null) {

            if (counterText.equals("0") || counterText.isEmpty()) {
                profileCountView.setVisibility(View.GONE);
            } else {
                profileCountView.setVisibility(View.VISIBLE);
                profileCountView.setText(counterText);
            }

            if (profileColor.isEmpty()) {
                profileColor= "#FFFFFF";
            }

            if (profileBackgroundColor.isEmpty()) {
                profileBackgroundColor= "#11b302";
            }

            profileCountView.setTextColor(Color.parseColor(profileColor));

            // The badge background is a rounded rectangle with a 5 px border in the text colour
            // and a 40 px corner radius.
            GradientDrawable gd= new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(Color.parseColor(profileBackgroundColor));
            gd.setStroke(5, Color.parseColor(profileColor));
            gd.setCornerRadius(40);

            profileCountView.setBackground(gd);
        }
    }

    @Override
    public final void openSettingsFor(String what) {
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));

        switch (what) {
            case "fineLocation":
                fineLocationSettingsLauncher.launch(settingsIntent);
                break;
            case "notification":
                notificationSettingsLauncher.launch(settingsIntent);
                break;
            case "backgroundLocation":
                backgroundLocationSettingsLauncher.launch(settingsIntent);
                break;
            default:
                startActivity(settingsIntent);
                break;
        }
    }

    @Override
    public final void requestBackgroundLocation() {
        backgroundLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Override
    public final void requestFineLocation() {
        fineLocationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public final void requestNotificationPermission() {
        // On API 33 and up, this shows the runtime prompt and sets permissionRequested. Below 33
        // no runtime permission exists. If notifications are allowed by the system but the app
        // preference is off, ControllerTask code 2 is posted. If they are disabled by the system,
        // a message is shown asking the user to enable them in the app settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionRequested = true;
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            if (!notif.checkNotificationPerm(false)) {
                if (NotificationManagerCompat.from(appController.context).areNotificationsEnabled()) {
                    if (!appController.Prefs.getBoolean("SwitchNotif", true)) {
                        appController.activity.runOnUiThread(new ControllerTask(appController, 2));
                    }
                } else {
                    appController.activity.runOnUiThread(new MessageTask(appController,
                            "Уведомления 1",
                            "Ранее вы отказались получать уведомления. Теперь для включения уведомлений Вам необходимо зайти в настройки приложения, и включить уведомления",
                            1));
                }
            }
        }
    }

    @Override
    public final void requestNotificationSettings(Intent settingsIntent) {
        // Setting the flag makes onResume re-check the permission after the user returns from
        // settings.
        permissionRequested = true;
        notificationSettingsLauncher.launch(settingsIntent);
    }

    @Override
    public final void launchIntentSender(IntentSenderRequest request) {
        // The outcome arrives in MainCallback code 1.
        requestLauncher.launch(request);
    }

    @Override
    public final void launchIntent(Intent intent) {
        // The outcome arrives in MainCallback code 8.
        activityIntentLauncher.launch(intent);
    }

    @Override
    public final void dismissSplash() {
        // Does nothing when the splash is disabled. Otherwise it posts MainTask code 0 to the UI
        // thread.
        if (splashShown) {
            this.runOnUiThread(new MainTask(this, 0));
        }
    }
}

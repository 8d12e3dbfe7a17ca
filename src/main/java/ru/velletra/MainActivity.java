/*
 * Runs the app's main screen: a WebView showing a bundled local HTML page, framed by a navigation
 * drawer and two toolbars that are swapped in place. onCreate builds the helper MainFunction first
 * and then wires the toolbars, drawer, WebView clients and the JavaScript bridge. It also stores
 * any deep-link data in the static openData, bumps a launch counter and may restart the track
 * service. Permission results and returns from the settings screens all lead back to checkToStart,
 * which acts only while the "TrackRec" preference equals 4. ToolbarMain and ToolbarRace write
 * mapsData, btnMaps and btnConf, and the options menu reads them after each invalidateOptionsMenu
 * call.
 */
package ru.velletra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Main bar that carries the drawer toggle; toolbar2 is the bar with the Up arrow. ToolbarMain
     * and ToolbarRace keep exactly one of the two visible.
     */
    public Toolbar toolbar;
    public Toolbar toolbar2;
    /**
     * Created in onCreate; the launcher callbacks, permission handler and lifecycle methods all
     * dereference it.
     */
    public Main MainFunction;
    public NavigationView navigationView;
    public WebView webView;
    /**
     * Static, so it outlives the activity instance; it is set from the launch intent in onCreate
     * and reset to "" on create, pause and stop.
     */
    public static String openData = "";
    /**
     * Filled from PackageInfo in onCreate; stays "" and 0 if the package lookup throws.
     */
    public static String appVersion = "";
    public static int appVersionCode = 0;
    public Context context;
    SwipeRefreshLayout mySwipeRefreshLayout;
    /**
     * Visibility flags for the maps and conf menu items: 1 shows the item and any other value
     * hides it. The defaults show maps only.
     */
    private int btnMaps = 1;
    private int btnConf = 0;
    /**
     * Kept as a field so ToolbarMain can detach the old toggle before attaching a new one;
     * otherwise toggles would pile up as drawer listeners.
     */
    private ActionBarDrawerToggle toggle;
    /**
     * Parsed in onOptionsItemSelected; RaceId is stored as the string "0", which JSONObject.getInt
     * still converts to 0.
     */
    public String mapsData = "{\"RaceId\":\"0\", \"RiderId\":\"0\", " +
            "\"moveTo\":\"myPosition\", \"moveCoordinate\":\"\", \"myTrack\":[]}";


    /**
     * The result code is ignored; returning from the launched screen always re-runs the start
     * check with battery set to true.
     */
    ActivityResultLauncher<Intent> getResultGps = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    checkToStart(true);


                }
            }
    );

    /**
     * After the launched screen returns, location is requested again through MainFunction,
     * whatever the result code.
     */
    ActivityResultLauncher<Intent> getResultGpsLoc = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    MainFunction.myLocation();


                }
            }
    );

    ActivityResultLauncher<Intent> getResultBattery = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // RESULT_OK calls checkToStart(false); any other result calls it with true.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        checkToStart(false);
                    } else {
                        checkToStart(true);
                    }
                }
            }
    );

    /**
     * Used for the notification settings screen so that returning from it re-runs checkToStart.
     */
    ActivityResultLauncher<Intent> getResultNotification = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    checkToStart(true);
                }
            }
    );


    /**
     * The three request-code checks are independent ifs, so an unmatched code falls through to
     * super. An empty grantResults array, as on a cancelled request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        //========================== Местоположение ============================================
        if (requestCode == MainFunction.MY_PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                checkToStart(true);

            }else {

                // Denied location: the dialog opens this package's app-details settings page. It
                // is started directly rather than through a launcher, so returning from it does
                // not re-check anything.
                new AlertDialog.Builder(this)
                        .setTitle("Доступ к местоположению")
                        .setMessage("Ранее вы отключили доступ к местоположению. " +
                                "Для записи трека вам необходимо разрешить доступ к МЕСТОПОЛОЖЕНИЮ. Нажмите OK, " +
                                " откроются настройки приложения, и включить МЕСТОПОЛОЖЕНИЕ")
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            Intent in = new Intent();
                            in.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", "ru.velletra", null);
                            in.setData(uri);
                            // context holds the application context, not an Activity, so starting
                            // an activity from it needs FLAG_ACTIVITY_NEW_TASK.
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(in);

                        })
                        .setNegativeButton("закрыть", (dialog, id) -> {
                            dialog.cancel();
                        })
                        .show();



            }
        }
        // A denied background-location request has no else branch, so nothing follows from it.
        if (requestCode == MainFunction.MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                checkToStart(true);

            }
        }
        //========================== Уведомления =================================================
        if (requestCode == MainFunction.PERMISSIONS_POST_NOTIFICATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Creates the same two channels that onCreate creates, but only if
                // checkNotificationPerm(false) now reports true.
                Notif notif = new Notif(context);
                if(notif.checkNotificationPerm(false)) {
                    notif.createChannel("VelleTraMess","Чат",
                            "Оповещения о событиях в чате.",true);

                    notif.createChannel("VelleTra","Enduro Club",
                            "Гонки, Новости, Важные события",true);

                }
                checkToStart(true);

            } else {

                new AlertDialog.Builder(this)
                        .setTitle("Уведомления")
                        .setMessage("Ранее вы отказались получать уведомления. " +
                                "Теперь для включения уведомлений Вам необходимо зайти в настройки приложения," +
                                " и включить уведомления")
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            Intent in = new Intent();
                            in.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", "ru.velletra", null);
                            in.setData(uri);
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            // Launched through getResultNotification, unlike the location dialog,
                            // so the callback runs checkToStart(true) when the user comes back.
                            getResultNotification.launch(in);


                        })
                        .setNegativeButton("закрыть", (dialog, id) -> {
                            dialog.cancel();
                        })
                        .show();
            }
        }


        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Gate for the permission chain: only a stored "TrackRec" of 4 calls startCheckPerm. onCreate
     * resets 4 to 0, so the gate stays closed after a fresh launch until that value is written
     * again.
     */
    public void checkToStart(boolean battery){
        if(MainFunction.getPrefInt("TrackRec") == 4) {
            MainFunction.startCheckPerm(battery);
        }
    }

    public void LogShow(String str){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before findViewById, and MainFunction must
        // exist before any preference read further down.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Clears a link left over from an earlier instance, since the field is static.
        openData = "";

        RelativeLayout RootLayout = findViewById(R.id.rootLayout);
        context = getApplicationContext();

        // The root layout and this activity are passed in before the WebView exists; setWebView
        // supplies the WebView later.
        MainFunction = new Main(this, this, RootLayout);

        //============================ Toolbar ================================
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar2 = findViewById(R.id.toolbar2);

        //============================ Get app Version ================================

        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
            appVersion = info.versionName;
            // If getPackageInfo throws, both version fields keep their previous static values.
            appVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }





        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the main toolbar's navigation icon; syncState sets the
        // icon to match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        //=================== SWITCH NOTIF ================================================

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                MenuItem menuNotif = navigationView.getMenu().findItem(R.id.nav_notif);
                SwitchCompat SwitchNotif = menuNotif.getActionView().findViewById(R.id.SwitchNotif);
                if(MainFunction.getPref("SwitchNotif", true)) {
                    SwitchNotif.setChecked(true);
                    MainFunction.setPref("SwitchNotif", true);
                    SwitchNotif.setOnClickListener(v -> {
                        if (SwitchNotif.isChecked()) {
                            MainFunction.setPref("SwitchNotif", true);
                            Snackbar.make(v, "Уведомления включены", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();

                        }else{
                            MainFunction.setPref("SwitchNotif", false);
                            Snackbar.make(v, "Уведомления отключены", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                        }
                    });
                }else{
                    SwitchNotif.setChecked(false);
                    // Same click handling as the other branch; the two differ only in the initial
                    // checked state of the switch.
                    SwitchNotif.setOnClickListener(v -> {
                        if (SwitchNotif.isChecked()) {
                            MainFunction.setPref("SwitchNotif", true);
                            Snackbar.make(v, "Уведомления включены", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();

                        }else{
                            MainFunction.setPref("SwitchNotif", false);
                            Snackbar.make(v, "Уведомления отключены", Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                        }
                    });

                }
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        //=================== end SWITCH NOTIF ================================================



        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mySwipeRefreshLayout = findViewById(R.id.swipeContainer);

        //============================ WebView ================================
        webView = findViewById(R.id.WebView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and newer the renderer keeps bound priority even while the WebView is
            // not visible, because the second argument is true.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        }
        webView.getSettings().setJavaScriptEnabled(true); // включаем поддержку JS
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Pages loaded from file URLs may not use script to reach other file or cross-origin
        // content. General file and content access stay enabled.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        // Registered with this activity's result registry and added as a lifecycle observer before
        // being handed to the chrome client, which receives the same instance.
        GetResultActivity mResult = new GetResultActivity(this, this, this.getActivityResultRegistry());
        getLifecycle().addObserver(mResult);

        webView.setWebChromeClient(new MyWebChromeClient(this, this, mResult));
        webView.setWebViewClient(new MyWebViewClient(this, this, MainFunction,true));
        // Page scripts reach the bridge as the global object "Android".
        webView.addJavascriptInterface(new JavascriptBridge(context, webView, MainFunction), "Android");

        webView.loadUrl("file:///android_asset/index.html");

        // Handed over after loadUrl, so MainFunction gets the WebView only once the page load has
        // started.
        MainFunction.setWebView(webView);


        // Pull-to-refresh reloads the page and hides the spinner at once, without waiting for the
        // load to finish.
        mySwipeRefreshLayout.setOnRefreshListener(
                () -> {
                    webView.reload();
                    mySwipeRefreshLayout.setRefreshing(false);
                });

        // The checkpoint menu item is only ever made visible here; a stored non-empty "checkpoint"
        // JSON value shows it.
        if(!MainFunction.getJson("checkpoint").equals("")) {
            navigationView.getMenu().findItem(R.id.nav_admin_checkpoint).setVisible(true);
        }

        //============================ DeepLink ================================
        Intent appIntent = getIntent();
        // When both a URI and a "data" extra are present, the extra wins because it is read
        // second.
        if (appIntent != null) {
            Uri appLinkData = appIntent.getData();
            if (appLinkData != null) {
                openData = appLinkData.toString();
            }
            Bundle arguments = appIntent.getExtras();
            if (arguments != null) {
                String data = arguments.getString("data");
                if(data != null){
                    openData = data;
                }
            }
        }
        //============================ LoadCount & TrackRec ================================
        int loadCount = MainFunction.getPrefInt("loadCount");
        // Counts launches, for example a stored 3 becomes 4.
        loadCount++;
        MainFunction.setPrefInt("loadCount", loadCount);
        //==================
        int trackRec = MainFunction.getPrefInt("TrackRec");
        // A leftover 4 is reset to 0 here, which also keeps checkToStart inert until 4 is stored
        // again. Only the value 1 starts the service below.
        if (trackRec == 4) {
            MainFunction.setPrefInt("TrackRec", 0);
            trackRec = 0;
        }
        //==================

        Notif notif = new Notif(context);
        // If the notification check passes, the channels are created first. On Android O and newer
        // the service is then started as a foreground service.
        if(notif.checkNotificationPerm(false)) {
            notif.createChannel("VelleTraMess","Чат",
                    "Оповещения о событиях в чате.",true);

            notif.createChannel("VelleTra","Enduro Club",
                    "Гонки, Новости, Важные события",true);


            if (trackRec == 1) {
                //============================ Start Service ================================
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Intent intent = new Intent(this, TrackService.class);
                    context.startForegroundService(intent);
                } else {
                    startService(new Intent(this, TrackService.class));
                }
            }

        }else{
            // Without notification permission, the service is started with plain startService on
            // every API level.
            if (trackRec == 1) {
                //============================ Start Service ================================
                startService(new Intent(this, TrackService.class));
            }
        }



        MainFunction.getFirebaseMessagingToken();


    }

    @Override
    public void onResume() {
        // Each lifecycle status is sent before the super call.
        MainFunction.sendStatus("resume");
        super.onResume();
    }

    @Override
    protected void onPause(){
        MainFunction.sendStatus("pause");
        // Clearing the link on pause and stop means getOpenData returns it only during the first
        // foreground period after launch.
        openData = "";
        super.onPause();
    }

    @Override
    public void onStop() {
        MainFunction.sendStatus("stop");
        openData = "";
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MainFunction.sendStatus("destroy");
        super.onDestroy();
    }




    @Override
    public void onBackPressed() {

        // Back first closes an open drawer; only when the drawer is closed does back go to
        // MainFunction.backPressed(true).
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            MainFunction.backPressed(true);
        }

    }

    public static String getOpenData() {
        return openData;
    }
    public static String getAppVersion() {
        return appVersion;
    }
    public static int getAppVersionCode() {
        return appVersionCode;
    }


    /**
     * Resets to the main bar from any thread by posting to the UI thread. It restores the default
     * mapsData and flags, rebuilds the toggle for the re-bound toolbar, and invalidates the menu,
     * so onCreateOptionsMenu shows maps and hides conf.
     */
    public void ToolbarMain() {
        runOnUiThread(() -> {

            mapsData = "{\"RaceId\":\"0\", \"RiderId\":\"0\", " +
                    "\"moveTo\":\"myPosition\", \"moveCoordinate\":\"\", " +
                    "\"myTrack\":[]}";

            toolbar.setVisibility(View.VISIBLE);
            toolbar2.setVisibility(View.GONE);
            setSupportActionBar(toolbar);
            btnMaps = 1;
            btnConf = 0;


            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // Removes the toggle created earlier so that only one ActionBarDrawerToggle listens to
            // the drawer.
            drawer.removeDrawerListener(toggle);
            toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            invalidateOptionsMenu();

        });
    }

    /**
     * Expects JSON with "title", "subTitle", "data", "btnMaps" and "btnConf", read in that order.
     * A JSONException stops the assignments at the failing key. For example, if "btnMaps" is
     * missing, the title, subtitle and mapsData are updated but both flags keep their old values.
     * Invalid JSON leaves the title at its default and the subtitle empty.
     */
    public void ToolbarRace(final String data) {
        runOnUiThread(() -> {
            String title = "Enduro Club";
            String subTitle = "";
            try {
                JSONObject d = new JSONObject(data);
                title = d.getString("title");
                subTitle = d.getString("subTitle");
                mapsData = d.getString("data");
                btnMaps = d.getInt("btnMaps");
                btnConf = d.getInt("btnConf");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            toolbar.setVisibility(View.GONE);
            toolbar2.setVisibility(View.VISIBLE);
            // After the swap, getSupportActionBar refers to toolbar2, so the title and Up arrow
            // are applied to it.
            setSupportActionBar(toolbar2);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(title);
                actionBar.setSubtitle(subTitle);
            }

            // The Up arrow returns to the main bar and then asks the page to go back; the
            // JavaScript try/catch ignores a page without MAIN.backPressed.
            toolbar2.setNavigationOnClickListener(v -> {
                ToolbarMain();
                webView.loadUrl("javascript:try{MAIN.backPressed();}catch(e){}");
            });
            invalidateOptionsMenu();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Rebuilt after each invalidateOptionsMenu call, so the flags set by ToolbarMain or
        // ToolbarRace decide which items are visible.
        MenuItem menuMaps = menu.findItem(R.id.action_maps);
        MenuItem menuConf = menu.findItem(R.id.action_conf);
        if(btnMaps == 1){ menuMaps.setVisible(true); }else{ menuMaps.setVisible(false); }
        if(btnConf == 1){ menuConf.setVisible(true); }else{ menuConf.setVisible(false); }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        // If mapsData fails to parse, the values read before the failure are kept and the rest
        // stay at their defaults. For example, "{}" fails at RaceId and gives 0, 0, "start" and
        // "". The default mapsData gives 0, 0, "myPosition" and "".
        if (id == R.id.action_maps) {
            int RaceId = 0;
            int RiderId = 0;
            String moveTo = "start";
            String moveCoordinate = "";
            try {
                JSONObject d = new JSONObject(mapsData);
                RaceId = d.getInt("RaceId");
                RiderId = d.getInt("RiderId");
                moveTo = d.getString("moveTo");
                moveCoordinate = d.getString("moveCoordinate");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, MapsActivity.class);
            intent.putExtra("RaceId", RaceId);
            intent.putExtra("RiderId", RiderId);
            intent.putExtra("moveTo", moveTo);
            intent.putExtra("moveCoordinate", moveCoordinate);

            startActivity(intent);
        }
        if (id == R.id.action_conf) {

            // Hands the click to the page; the JavaScript try/catch covers a missing
            // MAIN.clickConfBtn.
            webView.loadUrl("javascript:try{MAIN.clickConfBtn();}catch(e){}");

        }



        // Selected maps and conf items still fall through to super, which decides the returned
        // value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_menu_admin) {
            // Both admin screens receive the string from GetPrefs as the "Prefs" extra.
            String prefs = MainFunction.GetPrefs();
            Intent intent = new Intent(this, AdminActivity.class);
            intent.putExtra("Prefs", prefs);
            startActivity(intent);
        } else if (id == R.id.nav_admin_checkpoint) {
            String prefs = MainFunction.GetPrefs();
            Intent intent = new Intent(this, CheckpointActivity.class);
            intent.putExtra("Prefs", prefs);
            startActivity(intent);
        } else if (id == R.id.nav_clear_cache) {
            // Lets the page clear its own cache first, then clears the WebView cache including
            // disk files, reloads, and empties the cache and pictures directories.
            webView.loadUrl("javascript:try{clearCache();}catch(e){}");
            webView.clearCache(true);
            webView.reload();

            FilesMan filesMan = new FilesMan();
            filesMan.clearDir(getCacheDir());
            filesMan.clearDir(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            MainFunction.ShowToast(getString(R.string.CacheClearOk));
        } else if (id == R.id.nav_clear_data) {

            // Runs only on the positive button. It clears the PREFS, TRACKS and JSON preference
            // files with apply, which writes asynchronously, and then empties the cache, pictures
            // and documents directories.
            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        SharedPreferences Prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                        if(Prefs != null) {
                            Prefs.edit().clear().apply();
                            Prefs.getAll().clear();
                        }
                        SharedPreferences Tracks = getSharedPreferences("TRACKS", Context.MODE_PRIVATE);
                        if(Tracks != null) {
                            Tracks.edit().clear().apply();
                            Tracks.getAll().clear();
                        }
                        SharedPreferences Json = getSharedPreferences("JSON", Context.MODE_PRIVATE);
                        if(Json != null) {
                            Json.edit().clear().apply();
                            Json.getAll().clear();
                        }
                        FilesMan filesMan = new FilesMan();
                        filesMan.clearDir(getCacheDir());
                        filesMan.clearDir(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                        filesMan.clearDir(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS));
                        MainFunction.ShowToast(getString(R.string.DataClearOk));
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Все записанные треки будут удалены. Продолжить?")
                    .setPositiveButton("Да", dialogClickListener)
                    .setNegativeButton("Отмена", dialogClickListener).show();


        } else if (id == R.id.nav_share) {
            MainFunction.AppShare();
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_rating) {
            MainFunction.AppRating();
        } else if (id == R.id.nav_feedback) {

            // Math.random appends a different value on each call, so every feedback URL is unique.
            MainFunction.openWebViewUrl(getString(R.string.mainMenuFeedback),
                    getString(R.string.FeedbackUrl) + "?aid=&r=" + Math.random(),
                    false, false, true);
        }

        //============================ closeDrawer ================================
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Runs after every item, including ones that started another activity or only showed a
        // dialog.
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

}

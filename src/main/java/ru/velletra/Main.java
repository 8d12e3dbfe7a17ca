/*
 * Connects a web page shown in a WebView to Android features: device id, push token, permission
 * and settings prompts, a one-shot location fix, track-recording state, image download and
 * sharing, and opening other screens. Most public methods take plain or JSON strings. Results go
 * back either as returned strings or by loading "javascript:" URLs that call page functions such
 * as MAIN.* and TRACK.*, and those calls need setWebView first; some are also gated on
 * webViewLoad, which loadScript sets. Lasting state sits in two SharedPreferences files ("PREFS"
 * for flags, counters, cached id and token, trackData and trackList; "JSON" for stored blobs) and
 * in track files under the app's external Documents directory. Permission checks return false
 * while a dialog or system request is pending, so flows such as startCheckPerm must be run again
 * after the user answers; launchers and request codes lead back to the host activity, which
 * several methods cast to MainActivity.
 */
package ru.velletra;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main {
    /**
     * Download progress as a percentage, shared by every instance. DownloadFromUrl resets it to 0
     * and its timer task shows it only while it is non-zero; setProcess is the setter.
     */
    public static int PROCESS = 0;
    /**
     * Static, so a token fetched by one instance is visible to all of them. It is empty until
     * getFirebaseMessagingToken or getToken fills it, and GetPrefs sends the empty string in that
     * case.
     */
    public static String FirebaseToken = "";
    public Context context;
    /**
     * Prefs is the "PREFS" file, holding flags, counters, the cached device id and token,
     * trackData and trackList. JSON is a separate "JSON" file used only by getJson and saveJson.
     */
    public SharedPreferences Prefs, JSON;
    public Activity activity;
    public View RootLayout;
    public WebView webView;
    /**
     * Set on the first back press that does not go to the page and cleared 2000 ms later by a
     * Handler, so only a second press inside that window finishes the activity.
     */
    public boolean backFirstClick = false;
    /**
     * Stays false until loadScript runs. StartTrack, sendStatus and backPressed send JavaScript
     * only after that, so calls made before the page reports itself loaded do not reach it.
     */
    public boolean webViewLoad = false;
    /**
     * Cache for isAppExist. Once it holds a non-empty JSON string, later calls return it without
     * checking packages again.
     */
    public String appInstall = "";
    //Location
    public int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request codes passed to ActivityCompat.requestPermissions. The host activity's
     * permission-result handling has to use the same numbers to tell these requests apart.
     */
    public int MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION = 66;
    /**
     * Gates for startCheckPerm. All start as true and are overwritten only by RecStart, so values
     * from one RecStart call carry into later calls on the same instance.
     */
    private boolean checkGps = true;
    private boolean checkLocation = true;
    private boolean checkBackground = true;
    private boolean checkBattery = true;
    private boolean checkNotification = true;
    //My location
    protected LocationManager locationManager;
    /**
     * Non-null only while a location request started by getMyLocationNew is active.
     * onLocationChanged sets it back to null, which lets the next getMyLocationNew register again.
     */
    private FusedLocationProviderClient fusedLocationClient;
    public LocationRequest mLocationRequest;
    /**
     * Receives fused-location updates and passes only the latest fix to onLocationChanged. A null
     * result is ignored, so no JavaScript call is made for it.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            onLocationChanged(locationResult.getLastLocation());
        }
    };
    public FilesMan filesMan;
    //Notification
    public int PERMISSIONS_POST_NOTIFICATION = 101;

    /**
     * Takes the activity, a context and the root view used for snackbars. Both preference files
     * are opened here, so every pref helper works right after construction. The WebView is not set
     * here and has to be supplied later through setWebView.
     */
    Main(Activity act, Context cont, View rootLayout) {
        activity = act;
        context = cont;
        RootLayout = rootLayout;
        Prefs = act.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        JSON = activity.getSharedPreferences("JSON", Context.MODE_PRIVATE);
        filesMan = new FilesMan();
    }

    /**
     * The body is empty, so the strings built at each LogShow call in this class are not written
     * anywhere.
     */
    public void LogShow(String text) {
    }

    public void setWebView(WebView webV) {
        webView = webV;
    }

    /**
     * Builds the id once and then serves it from the "androidID" pref. pseudoID takes the last
     * digit of the length of 12 Build fields. The secure ANDROID_ID has its Latin and Cyrillic
     * letters removed, pseudoID is appended, and the result is cut to 18 characters. Example:
     * "a1b2c3d4e5f60718" keeps the digits "1234560718" (10 characters), plus 12 pseudo digits
     * gives 22, which is cut to 18. If ANDROID_ID is null, only the 12-digit pseudoID is used.
     */
    public String getAndroidId() {
        String androidID = getPrefString("androidID", "");
        if (androidID.equals("")) {
            String pseudoID = "" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10; //12 digits
            String ANDROID_ID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (ANDROID_ID != null) {
                androidID = ANDROID_ID.replaceAll("[a-zA-Zа-яА-Я]*", "") + pseudoID;
                if (androidID.length() > 18) {
                    androidID = androidID.substring(0, 18);
                }
            } else {
                androidID = pseudoID;
            }
            setPrefString("androidID", androidID);
        }
        return androidID;
    }

    public void loadScript() { //Запуск скрипта при загрузке страницы
        webViewLoad = true;
    }

    /**
     * Returns a JSON snapshot of device, app and preference state. The numeric fields sdk, hour,
     * minute and timeNow are stored as strings, while TrackRec, loadCount and the two booleans
     * keep their native types. If a JSONException occurs, the method returns an empty string
     * rather than partial JSON. AdminActiv forwards this same string to the admin screen.
     */
    public String GetPrefs() {
        String result = "";
        try {
            JSONObject json = new JSONObject();
            Calendar now = Calendar.getInstance();
            long timeNow = now.getTimeInMillis();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            String version = Build.VERSION.RELEASE;
            int sdk = Build.VERSION.SDK_INT;
            json.put("id", getAndroidId());
            json.put("sdk", "" + sdk);
            json.put("version", "" + version);
            json.put("hour", "" + hour);
            json.put("minute", "" + minute);
            json.put("TrackRec", Prefs.getInt("TrackRec", 0));
            json.put("LocationNew", Prefs.getBoolean("LocationNew", false));
            json.put("SwitchNotif", Prefs.getBoolean("SwitchNotif", true));
            json.put("AppVersion", "" + MainActivity.getAppVersion());
            json.put("AppVersionCode", "" + MainActivity.getAppVersionCode());
            json.put("timeNow", "" + timeNow); // Время в милисекундах.
            json.put("FirebaseToken", "" + FirebaseToken); // Токен для пушь уведомлений
            json.put("openData", "" + MainActivity.getOpenData()); // Данные звуска приложения
            json.put("loadCount", Prefs.getInt("loadCount", 0));
            result = json.toString();
            LogShow("PREFS " + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The Firebase getToken call is asynchronous and its listener reports completion. On success
     * the token is stored both in the static field and in the "FirebaseToken" pref. When
     * sendWebview is true it is also passed to MAIN.newToken on the UI thread, which needs webView
     * to be set. On failure nothing changes and the page is not notified.
     */
    public void getToken(Boolean sendWebview) {
        Thread one = new Thread() {
            public void run() {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                return;
                            }
                            String token = task.getResult();
                            FirebaseToken = token;
                            setPrefString("FirebaseToken", token);
                            if(sendWebview){
                                activity.runOnUiThread(() -> webView.loadUrl("javascript:try{MAIN.newToken(\"" + FirebaseToken + "\");}catch(e){}"));
                            }
                        });
            }
        };
        one.start();
    }

    /**
     * Uses the cached pref token when there is one. Otherwise it fetches a new token without
     * notifying the page, since getToken is called with false.
     */
    public void getFirebaseMessagingToken() {
        String FT = getPrefString("FirebaseToken", "");
        if (FT.equals("")) {
            getToken(false);
        } else {
            FirebaseToken = FT;
        }
    }

    public Boolean getPref(String name, boolean def) {
        return Prefs.getBoolean(name, def);
    }

    /**
     * apply() updates the in-memory prefs at once and writes to disk in the background, so a read
     * right after sees the new value. The same value passed in is returned to the caller.
     */
    public Boolean setPref(String Name, Boolean result) {
        SharedPreferences.Editor Editor1 = Prefs.edit();
        Editor1.putBoolean(Name, result).apply();
        return result;
    }

    public String getPrefString(String name, String def) {
        return Prefs.getString(name, def);
    }

    public void setPrefString(String Name, String data) {
        LogShow("SET PREF STRING " + Name + "|" + data);
        SharedPreferences.Editor Editor1 = Prefs.edit();
        Editor1.putString(Name, data).apply();
    }

    public int getPrefInt(String name) {
        return Prefs.getInt(name, 0);
    }

    public void setPrefInt(String Name, int data) {
        SharedPreferences.Editor Editor1 = Prefs.edit();
        Editor1.putInt(Name, data).apply();
    }

    /**
     * Returns the empty string for keys that were never saved, so callers cannot tell "missing"
     * from "saved as empty".
     */
    public String getJson(String name) {
        return JSON.getString(name, "");
    }

    public void saveJson(String name, String json) {
        SharedPreferences.Editor Editor1 = JSON.edit();
        Editor1.putString(name, json).apply();
        LogShow("SAVE JSON " + name + "|" + json);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed or not visible
     * to this app; that exception is turned into false.
     */
    public Boolean isAppExistCheck(PackageManager pm, String App) {
        try {
            pm.getPackageInfo(App, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Expects a JSON object that maps keys to package names. For each key it adds key + "_ex" set
     * to "true" or "false". Example: {"a":"x.y"} becomes {"a":"x.y","a_ex":"false"} if x.y is
     * missing. names() is read before any keys are added, so the new "_ex" keys are not checked
     * themselves. A null or empty argument returns the cache, which may still be empty. If parsing
     * fails, the cache stays empty and the method returns "", so the next call tries again.
     */
    public String isAppExist(String AppCheck) {
        if (AppCheck == null || AppCheck.isEmpty()) {
            return appInstall;
        }
        if (appInstall == null || appInstall.isEmpty()) {
            PackageManager pm = context.getPackageManager();
            try {
                JSONObject json = new JSONObject(AppCheck);
                JSONArray keys = json.names();
                if (keys != null) {
                    for (int i = 0; i < keys.length(); ++i) {
                        String key = keys.getString(i);
                        String value = json.getString(key);
                        if (isAppExistCheck(pm, value)) {
                            json.put(key + "_ex", "true");
                        } else {
                            json.put(key + "_ex", "false");
                        }
                    }
                }
                appInstall = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return appInstall;
        } else {
            return appInstall;
        }
    }

    /**
     * Read-only counterpart of requestPermission, using the same key strings. Unknown keys return
     * false. "notification" ignores the in-app SwitchNotif setting because it passes false.
     */
    public boolean getPermission(String Perm) {
        if (Perm.equals("notification")) {
            return checkNotificationPerm(false);
        } else if (Perm.equals("gps")) {
            return checkGpsEnable();
        } else if (Perm.equals("location")) {
            return checkLocationPerm();
        } else if (Perm.equals("locationBack")) {
            return checkLocationBackPerm();
        } else if (Perm.equals("batteryOpt")) {
            return checkBatteryOptimizationPerm();
        }
        return false;
    }

    /**
     * Runs on the UI thread because each branch may show a dialog or start a system request.
     * "batteryOpt" passes a null launcher, so any settings screen opens through
     * context.startActivity and no result comes back.
     */
    public void requestPermission(String Perm) { // Перезапрос разрешений
        LogShow("REQUEST PERMISSION " + Perm);
        activity.runOnUiThread(() -> {
            if (Perm.equals("notification")) {
                buildAlertNotification(); //Запрос разрешения
            }
            if (Perm.equals("gps")) {
                checkGpsEnable();
            }
            if (Perm.equals("location")) {
                checkLocationPermission("1");
            }
            if (Perm.equals("locationBack")) {
                checkLocationBackground();
            }
            if (Perm.equals("batteryOpt")) {
                checkBatteryOptimization(null);
            }
        });
    }

    /**
     * From API 33 (TIRAMISU) the POST_NOTIFICATIONS runtime permission decides the result; below
     * that, the app-level notification toggle decides. Only when that passes and checkSwitch is
     * true does the "SwitchNotif" pref, which defaults to true, also have to be on.
     */
    public boolean checkNotificationPerm(boolean checkSwitch) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {
            boolean notif = NotificationManagerCompat.from(this.context).areNotificationsEnabled();
            if (!notif) {
                return false;
            }
        }
        if (checkSwitch) {
            if(Prefs.getBoolean("SwitchNotif", true)){
                return true;
            }else{
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns true only when notifications are already allowed. On API 33+, when the permission is
     * missing and no rationale is due (this includes the first request), it asks the system
     * directly. When a rationale is due, it shows a dialog that opens this app's settings page
     * through getResult, so the answer returns to the launcher's callback. Below API 33 it shows
     * the same kind of settings dialog if notifications are off.
     */
    public boolean checkNotificationPermission(ActivityResultLauncher<Intent> getResult) {
        LogShow("CHECK NOTIF PERMISSION ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                LogShow("CHECK NOTIF PERMISSION 1 ");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_POST_NOTIFICATION);
                return false;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                LogShow("CHECK NOTIF PERMISSION  2");
                new AlertDialog.Builder(context)
                        .setTitle("Уведомления")
                        .setMessage("Ранее вы отказались получать уведомления. Теперь для включения уведомлений Вам необходимо зайти в настройки приложения, и включить уведомления")
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            Intent in = new Intent();
                            in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            in.setData(Uri.fromParts("package", "ru.velletra", null));
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            getResult.launch(in);
                        })
                        .setNegativeButton("закрыть", (dialog, id) -> dialog.cancel())
                        .show();
                return false;
            }
        } else {
            LogShow("CHECK NOTIF PERMISSION 3");
            boolean notif = NotificationManagerCompat.from(this.context).areNotificationsEnabled();
            if (!notif) {
                LogShow("CHECK NOTIF PERMISSION  33");
                new AlertDialog.Builder(context)
                        .setTitle("Уведомления отключены")
                        .setMessage("Включите уведомления на странице настроек приложения")
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            Intent in = new Intent();
                            in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            in.setData(Uri.fromParts("package", "ru.velletra", null));
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            getResult.launch(in);
                        })
                        .setNegativeButton("закрыть", (dialog, id) -> dialog.cancel())
                        .show();
                return false;
            }
        }
        LogShow("CHECK NOTIF PERMISSION TRUE");
        return true;
    }

    /**
     * First case: notifications are on at system level, and a dialog appears only if the in-app
     * "SwitchNotif" is off. Second case: below API 33, or when a rationale is due, the user is
     * sent to app settings with context.startActivity, so no result is returned. Otherwise the
     * runtime permission is requested.
     */
    public void buildAlertNotification() {
        if (checkNotificationPerm(false)) {
            // Проверяем включены ли уведомления в меню
            if(!Prefs.getBoolean("SwitchNotif", true)){
                new AlertDialog.Builder(context)
                        .setTitle("Уведомления в меню")
                        .setMessage("Включите уведомления в МЕНЮ -> Уведомления")
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            Intent in = new Intent();
                            in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            in.setData(Uri.fromParts("package", "ru.velletra", null));
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            context.startActivity(in);
                        })
                        .setNegativeButton("закрыть", (dialog, id) -> dialog.cancel())
                        .show();
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            new AlertDialog.Builder(context)
                    .setTitle("Уведомления")
                    .setMessage("Ранее вы отказались получать уведомления. Теперь для включения уведомлений Вам необходимо зайти в настройки приложения, и включить уведомления")
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                        Intent in = new Intent();
                        in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        in.setData(Uri.fromParts("package", "ru.velletra", null));
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        context.startActivity(in);
                    })
                    .setNegativeButton("закрыть", (dialog, id) -> dialog.cancel())
                    .show();
        } else {
            showRequestNotification();
        }
    }

    /**
     * The answer arrives through the host activity's permission-result callback with request code
     * PERMISSIONS_POST_NOTIFICATION (101).
     */
    public void showRequestNotification() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_POST_NOTIFICATION);
    }

    //Нижнее уведомление
    public Snackbar snackbar;
    /**
     * Shows an indefinite bottom bar whose button runs one of three actions chosen by act:
     * "config", "configDefault" or "notification". Any other act gives a button that does nothing.
     * An empty title dismisses the current bar and clears the field instead. The "notification"
     * action casts activity to MainActivity, so this only works when the host is a MainActivity.
     */
    public void popupSnackbar(String title, String button, String act) {
        LogShow("popupSnackbar SHOW");
        if (!title.equals("")) {
            snackbar = Snackbar.make(RootLayout, title, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(button, view -> {
                if (act.equals("config")) {
                    Uri urlNew = Uri.fromParts("package", context.getPackageName(), null);
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, urlNew);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                if (act.equals("configDefault")) {
                    Intent intent = new Intent("android.settings.APP_OPEN_BY_DEFAULT_SETTINGS", Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                }
                if (act.equals("notification")) {
                    checkNotificationPermission(((MainActivity) activity).getResultNotification);
                }
            });
            snackbar.setActionTextColor(context.getResources().getColor(R.color.design_default_color_on_primary));
            snackbar.show();
        } else {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
        }
    }

    /**
     * Looks up the LocationManager again on every call and keeps it in the field. Only the GPS
     * provider is checked, so network-only location counts as disabled.
     */
    public boolean checkGpsEnable() { //Проверка состояния GPS
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    /**
     * Before API 23 (M) there is no battery optimization, so the result is true.
     */
    public boolean checkBatteryOptimizationPerm() {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || pm.isIgnoringBatteryOptimizations(packageName)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns true when the app is already exempt or on API below 23. Otherwise it returns false
     * after starting the exemption request. From API 29 (Q) an explanation dialog comes first;
     * below that the system screen opens at once. With a null launcher the screen opens through
     * context.startActivity and no result is delivered.
     */
    public boolean checkBatteryOptimization(ActivityResultLauncher<Intent> getResult) {
        LogShow("CHECK OPTIMIZE BATERY ");
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(packageName)) {
            LogShow("CHECK BATTERY OPTIMIZATION FALSE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                LogShow("CHECK BATTERY OPTIMIZATION FALSE 1");
                new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme)
                        .setTitle("Необходимо разрешение")
                        .setMessage("Для корректной записи трека, в следующем окне выберите \"Нет ограничений\" или \"Разрешить\"")
                        .setPositiveButton("ОК", (dialogInterface, i) -> {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                            if (getResult != null) {
                                getResult.launch(intent);
                            } else {
                                context.startActivity(intent);
                            }
                        })
                        .setNegativeButton("Отмена", (dialog, id) -> dialog.cancel())
                        .show();
                LogShow("CHECK BATTERY OPTIMIZATION FALSE 11");
            } else {
                LogShow("CHECK BATTERY OPTIMIZATION FALSE 2");
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                if (getResult != null) {
                    getResult.launch(intent);
                } else {
                    context.startActivity(intent);
                }
                LogShow("CHECK BATTERY OPTIMIZATION FALSE 22");
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Below API 29 (Q) it returns true even when the background permission check fails. Otherwise,
     * on Q+, a missing permission leads to an explanation dialog and then the system request with
     * code MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION, and the method returns false.
     */
    public boolean checkLocationBackground() {
        if (ActivityCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme)
                        .setTitle("Разрешение местоположения")
                        .setMessage("Для корректного определения местоположения и записи трека когда приложение закрыто, в следующем окне выберите \"Разрешить в любом режиме\"")
                        .setPositiveButton("ОК", (dialogInterface, i) -> ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, MY_PERMISSIONS_REQUEST_BACKGROUND_LOCATION))
                        .setNegativeButton("Отмена", (dialog, id) -> dialog.cancel())
                        .show();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
    /**
     * Reports only the raw grant state. Unlike checkLocationBackground, it has no exception for
     * versions before Q.
     */
    public boolean checkLocationBackPerm(){
        return ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    // Permission Location
    public boolean checkLocationPerm(){
        // Only ACCESS_FINE_LOCATION is checked here; coarse-only access counts as not granted.
        return ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Num appears only in the log text. When the permission is missing it always returns false and
     * starts a request. If a rationale is due on Q+, a dialog with a single OK button comes first.
     * Otherwise the system request starts at once with code MY_PERMISSIONS_REQUEST_LOCATION.
     */
    public boolean checkLocationPermission(String Num) {
        LogShow("checkLocationPermission  START "+Num);
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LogShow("checkLocationPermission  TRUE");
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    LogShow("checkLocationPermission  FALSE NEW VERISON BUILDER");
                    new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme)
                            .setTitle("Необходимо разрешение")
                            .setMessage("Пожалуйста предоставьте доступ к Вашему местоположению, необходимо для записи трека.")
                            .setPositiveButton("ОК", (dialogInterface, i) -> ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION))
                            .show();
                } else {
                    LogShow("checkLocationPermission  FALSE OLD VERISON");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                }
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        }
    }
    // End Permission Location

    // Chath and Root WebView file upload //
    public boolean requestStoragePermission() {
        // When the system reports that a rationale should be shown, it requests straight away. In
        // the other case it shows the explanation dialog first and requests after OK. Both paths
        // use STORAGE_PERMISSION_CODE (123) and return false.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
            } else {
                new AlertDialog.Builder(context)
                        .setTitle("Необходимо разрешение")
                        .setMessage("Пожалуйста предоставьте доступ к Вашим файлам, необходимо для загрузки в чат.")
                        .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
                            }
                        })
                        .show();
            }
            return false;
        }
    }
    private static final int STORAGE_PERMISSION_CODE = 123;

    /**
     * Asks for high-accuracy updates every 1000 ms and waits for an accurate first fix. The
     * settings check is sent, but its result does not affect the request that follows. The null
     * check on fusedLocationClient prevents a second registration while one is active. A
     * SecurityException thrown because permission is missing is caught and only printed, so no fix
     * arrives.
     */
    protected void getMyLocationNew() {
        mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(true)
                .build();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        settingsClient.checkLocationSettings(locationSettingsRequest);
        try {
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends latitude, longitude and accuracy to MAIN.myLocation as strings. Example: 10.5, 20.25,
     * 8.0 give MAIN.myLocation("10.5","20.25", "8.0"). Updates are then removed and the client
     * cleared, so each getMyLocationNew call yields one fix.
     */
    public void onLocationChanged(Location location) {
        activity.runOnUiThread(() -> webView.loadUrl("javascript:try{MAIN.myLocation(\"" + location.getLatitude() + "\",\"" + location.getLongitude() + "\", \"" + location.getAccuracy() + "\");}catch(e){}"));
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            fusedLocationClient = null;
        }
    }
    /**
     * GPS comes first, with a settings dialog whose result goes to MainActivity's getResultGpsLoc.
     * Then fine-location permission is checked. The fix is requested only when both pass;
     * otherwise the user's answer has to trigger a new call.
     */
    public void myLocation() {
        LogShow("GET MY LOCATION");
        if (checkGpsEnable()) {
            if (checkLocationPermission("2")) {
                getMyLocationNew();
            }
        } else {
            buildAlertMessageNoGps(((MainActivity) activity).getResultGpsLoc);
        }
    }

    /**
     * Runs the enabled checks in a fixed order: GPS, fine location, background location, battery,
     * notifications. It stops at the first one that fails, after that check has shown its prompt.
     * Later checks run only when the method is called again after the user answers. If battery is
     * false, the battery check is skipped even when checkBattery is set. Once every enabled check
     * passes, recording starts and the page is told.
     */
    public boolean startCheckPerm(boolean battery) { // Старт все проверки
        LogShow("START START");
        if (checkGps) {
            LogShow("START GPS CHECK");
            if (!checkGpsEnable()) {
                LogShow("START GPS CHECK DISABLE");
                buildAlertMessageNoGps(((MainActivity) activity).getResultGps);
                return false;
            }
        }
        if (checkLocation) {
            LogShow("START LOCATION CHECK");
            if (!checkLocationPermission("3")) {
                LogShow("START LOCATION CHECK DISABLE");
                return false;
            }
        }
        if (checkBackground) {
            LogShow("START BACKGROUND CHECK");
            if (!checkLocationBackground()) {
                LogShow("START BACKGROUND CHECK DISABLE");
                return false;
            }
        }
        if (checkBattery) {
            LogShow("START BATTERY CHECK");
            if(battery){
                if (!checkBatteryOptimization(((MainActivity) activity).getResultBattery)) {
                    LogShow("START BATTERY CHECK DISABLE");
                    return false;
                }
            }
        }
        if (checkNotification) {
            LogShow("START NOTIFICATION CHECK");
            if (!checkNotificationPermission(((MainActivity) activity).getResultNotification)) {
                LogShow("START NOTIFICATION CHECK DISABLE");
                return false;
            }
        }
        StartTrack(true);
        return true;
    }

    /**
     * "TrackRec" is set to 4 before any check, so a request that has not yet passed its checks can
     * be told apart from running (1) and stopped (0). The flags are parsed in order. A missing key
     * throws, and the flags after it keep their earlier values. Example:
     * {"gps":false,"location":true} sets those two, and background, battery and notification stay
     * as they were.
     */
    public void RecStart(String data){ // Запуск записи трека с веб вью
        LogShow("TRACK REC START");
        setPrefInt("TrackRec", 4);
        try {
            JSONObject DAT = new JSONObject(data);
            checkGps = DAT.getBoolean("gps");
            checkLocation = DAT.getBoolean("location");
            checkBackground = DAT.getBoolean("background");
            checkBattery = DAT.getBoolean("battery");
            checkNotification = DAT.getBoolean("notification");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startCheckPerm(true);
    }

    /**
     * Returns "0", the same value just stored in "TrackRec". trackData and the myTrack file are
     * not touched here; TrackRecSave and TrackClear reset them.
     */
    public String RecStop(){ //Остановка записи трека
        LogShow("TRACK REC STOP");
        setPrefInt("TrackRec", 0);
        activity.stopService(new Intent(context, TrackService.class));
        return "0";
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. The enable button opens location
     * settings through the launcher, so the caller's result callback decides what happens after
     * the user returns.
     */
    public void buildAlertMessageNoGps(ActivityResultLauncher<Intent> getResult) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogTheme);
        builder.setMessage("GPS отключён!! Включите GPS.")
                .setCancelable(false)
                .setPositiveButton("Включить", (dialog, id) -> getResult.launch(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("закрыть", (dialog, id) -> dialog.cancel());
        final AlertDialog alert = builder.show();
    }
    // End Location

    //Track
    /**
     *     id: {
     *         dot: 0,  // Количество точек трека
     *         title: '',  // Заголовок
     *         desc: '',   // описание
     *         date: '',   // Дата трека
     *         time: '',   // Время заепи трека
     *         speedMax: '',   // Максимальная скорость
     *         disatance: ''   // Дистанция
     *     }
     */
    public String TrackRecInfo(){ // Получить данные трека
        // "{}" in "trackData" means no recording exists, and then the result is "{}". Android's
        // org.json getString turns stored numbers into strings, so numeric fields such as dot and
        // distance come back as strings. If a key is missing, the keys put before it stay and the
        // rest are left out. TrackRec comes from Prefs and is not read from the stored track.
        int rec = Prefs.getInt("TrackRec", 0);
        JSONObject trackData = null;
        String track = Prefs.getString("trackData", "{}");
        if(!track.equals("{}")){
            try {
                trackData = new JSONObject(track);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject result = new JSONObject();
        if(trackData!=null){
                /*
                id: 1,
                dot: 0,
                dateTitle: dateT,
                date: dateM,
                time: 0,
                speedMax: 0,
                speedRound: 0,
                distance: 0,
                 */
            try {
                result.put("TrackRec", ""+rec);
                result.put("dot", trackData.getString("dot"));
                result.put("title", "Мой трек");
                result.put("desc", "Мой трек");
                result.put("date", trackData.getString("date")); //Timestamp
                result.put("timeStart", trackData.getString("dateTitle")); // Время начала записи
                result.put("time", trackData.getString("time")); //Время елемента
                result.put("speedMax", trackData.getString("speedMax"));
                result.put("distance", trackData.getString("distance")); //Дистанция
                result.put("save", trackData.getInt("save"));
                result.put("saveTrackId", trackData.getString("saveTrackId"));
                result.put("saveTrackTime", trackData.getString("saveTrackTime"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Marks recording as running ("TrackRec" = 1) and starts TrackService every time. A new
     * trackData summary is created only when none exists, so a restart keeps the counters of a
     * recording in progress. dateTitle is local wall-clock "HH:mm:ss" and date is epoch
     * milliseconds. The page's TRACK.recBtn('1') is called only when sendStart is true and the
     * page has loaded.
     */
    public void StartTrack(boolean sendStart){
        setPrefInt("TrackRec", 1);
        if(sendStart){
            if(webViewLoad){
                activity.runOnUiThread(() -> getWebView("javascript:try{console.log('fdfs');TRACK.recBtn('1');}catch(e){}", false, false));
            }
        }
        activity.startService(new Intent(context, TrackService.class));
        String track = Prefs.getString("trackData", "{}");
        if(track.equals("{}")){
            try {
                JSONObject newList = new JSONObject();
                newList.put("id",  "1");
                newList.put("dot",  0);
                DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getDefault());
                Date date_start = new Date();
                String dateT = dateFormat.format(date_start);
                long dateM = System.currentTimeMillis(); // Время начала записи
                newList.put("dateTitle",  dateT);
                newList.put("date",  dateM);
                newList.put("time",  0); // Результат
                newList.put("speedMax",  0);
                newList.put("speedRound",  0);
                newList.put("distance",  0);
                newList.put("save",  0);
                newList.put("saveTrackId",  0);
                newList.put("saveTrackTime", "0");
                SharedPreferences.Editor Editor1 = Prefs.edit();
                Editor1.putString("trackData", newList.toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The status goes inside single quotes in the JavaScript call. getWebView is called directly
     * here rather than posted, so this method must run on the UI thread to reach the WebView.
     */
    public void sendStatus(String status){
        if(webViewLoad){
            getWebView("javascript:try{MAIN.appStatus('"+status+"');}catch(e){}",false, false);
        }
    }

    /**
     * The file path is the app's external Documents directory plus "/myTrack", and a missing file
     * is read as "[]". If the content does not parse as a JSON array, the result is null, so
     * callers need to check for it.
     */
    public JSONArray getTrack(){ //Получить наш ТРЕК из файла
        LogShow("GET TRACK");
        String track = filesMan.read(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/myTrack", "[]");
        try {
            return new JSONArray(track);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    public String getTrackString(){ //Получить наш ТРЕК из файла в види результсной строки
        LogShow("GET TRACK STRING");
        return filesMan.read(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/myTrack","[]");
    }
    public JSONArray getDot(){
        return null;
    }
    /**
     * The counter is persisted in "lastId", so ids keep growing across restarts. The first call
     * returns 1.
     */
    public int newTrackId(){ //Получить последний id трека и добавить единицу, для дельнейшей записи в ТРЕК лист
        int lastId = Prefs.getInt("lastId", 0);
        lastId = lastId + 1;
        SharedPreferences.Editor Editor1 = Prefs.edit();
        Editor1.putInt("lastId", lastId).apply();
        return lastId;
    }
    /**
     * A non-empty myTrack array gets a new id and a summary entry appended to "trackList", and the
     * raw points are copied to "track_<id>" in the same directory. The summary's time, speed and
     * distance fields are zero strings. dateTitle is the dd.MM.yyyy date passed through
     * URLEncoder; digits and dots come out unchanged. After that, myTrack and trackData are reset
     * even if parsing failed, so unparsable point data is dropped.
     */
    public void TrackRecSave(){ //Сохранить четущую запись, если она не пустая
        LogShow("TRACK SAVE");
        String track = filesMan.read(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/myTrack", "[]");
        try {
            JSONArray newTrack = new JSONArray(track);
            if(newTrack.length()!=0){
                JSONArray trackList = new JSONArray( Prefs.getString("trackList", "[]"));
                //Новый ID трека, и запись его в treckList, а это нужно для вывода в Прошлые треки.
                int newId = newTrackId();
                JSONObject newList = new JSONObject();
                newList.put("id",  newId);
                newList.put("title", "Мой трек");
                newList.put("desc", "Мой трек");
                DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                dateFormat.setTimeZone(TimeZone.getDefault());
                Date dat = new Date();
                try {
                    String date= URLEncoder.encode(dateFormat.format(dat), "UTF-8");
                    newList.put("dateTitle",  date);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                newList.put("date", dat.toString());
                newList.put("time", "0");
                newList.put("speedMax", "0");
                newList.put("speedRound", "0");
                newList.put("distance", "0");
                trackList.put(newList);
                SharedPreferences.Editor Editor1 = Prefs.edit();
                Editor1.putString("trackList", trackList.toString()).apply();
                filesMan.save(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/track_" + newId, track);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        filesMan.save(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/myTrack", "[]");
        Prefs.edit().putString("trackData", "{}").apply();
    }

    /**
     * Only an answer with both "trackId" and "save", and with save equal to 1, is written to
     * trackData. That answer also needs "trackTime"; if it is missing, the outer catch returns
     * "0". If trackData was still "{}", the result is an object holding only these three save
     * fields. The return value is "1" on write and "0" otherwise.
     */
    public String TrackSaveResult(String data){
        try {
            JSONObject res = new JSONObject(data);
            if(res.has("trackId") && res.has("save")){
                int save = res.getInt("save");
                if(save==1){
                    int trackId = res.getInt("trackId");
                    String trackTime = res.getString("trackTime");
                    try {
                        String tD = Prefs.getString("trackData", "{}");
                        JSONObject trackData = new JSONObject(tD);
                        trackData.remove("save");
                        trackData.put("save",  save);
                        trackData.remove("saveTrackId");
                        trackData.put("saveTrackId",  trackId);
                        trackData.remove("saveTrackTime");
                        trackData.put("saveTrackTime",  trackTime);
                        SharedPreferences.Editor Editor1 = Prefs.edit();
                        Editor1.putString("trackData", trackData.toString()).apply();
                        return "1";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "0";
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Both apply() calls come from one editor, so "trackData" and "TrackRec" are each written. The
     * points file is emptied as well. TrackService is not stopped here.
     */
    public String TrackClear(){ // Очистить состояние записи ТРЕКА Сразу после записи трека
        SharedPreferences.Editor Editor1 = Prefs.edit();
        Editor1.putString("trackData", "{}").apply();
        Editor1.putInt("TrackRec", 0).apply();
        filesMan.save(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/myTrack", "[]");
        return "1";
    }

    //Start admin////

    public void AdminActiveMenu(){
        // Menu changes must run on the UI thread. If the current layout has no nav_view, nothing
        // happens.
        activity.runOnUiThread(() -> {
            NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
            if (navigationView != null) {
                navigationView.getMenu().findItem(R.id.nav_menu_admin).setVisible(true);
            }
        });
    }

    /**
     * The Boolean parameter named activity hides the field of that name. For that reason the
     * intents are started from context with FLAG_ACTIVITY_NEW_TASK, which is needed when starting
     * from a non-activity context. When activity is true the URL opens in WebViewActivity with its
     * title and flags; when false an external viewer is used. Any exception, including a null
     * Boolean, is shown as a toast.
     */
    public void openWebViewUrl(String title, String url, Boolean links, Boolean close, Boolean activity) {
        try {
            if (activity) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                intent.putExtra("links", links);
                intent.putExtra("close", close);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ShowToast("Error\n" + e.toString());
        }
    }

    /**
     * Missing keys leave the defaults: ids 0, moveTo "start", empty coordinate. Parsing stops at
     * the first missing key. The track in "myTrack" is saved under "openTrack" in the JSON prefs
     * only when all four earlier keys are present. MapsActivity is started either way, with
     * whatever values were read.
     */
    public void openMap(String data){
        int RaceId = 0;
        int RiderId = 0;
        String moveTo = "start";
        String moveCoordinate = "";
        try {
            LogShow("OPEN MAPS JSON "+data);
            JSONObject d = new JSONObject(data);
            RaceId = d.getInt("RaceId");
            RiderId = d.getInt("RiderId");
            moveTo = d.getString("moveTo");
            moveCoordinate = d.getString("moveCoordinate");
            JSONArray myTrack1 = d.getJSONArray("myTrack");
            String myTrack = myTrack1.toString();
            saveJson("openTrack", myTrack);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(context, MapsActivity.class);
        intent.putExtra("RaceId", RaceId);
        intent.putExtra("RiderId", RiderId);
        intent.putExtra("moveTo", moveTo);
        intent.putExtra("moveCoordinate", moveCoordinate);
        activity.startActivity(intent);
    }

    /**
     * Picks the host class from activity.toString(). The default Object.toString output starts
     * with the package, so a matching class name is found at an index above 0. A host that is none
     * of the four listed activities is left unchanged.
     */
    public void ToolbarRace(String title) { //Заполнения Тулбара из рейса
        String act = activity.toString();
        if (act.indexOf("MainActivity") > 0) {
            ((MainActivity) activity).ToolbarRace(title);
        } else if (act.indexOf("AdminActivity") > 0) {
            ((AdminActivity) activity).ToolbarRace(title);
        } else if (act.indexOf("CheckpointActivity") > 0) {
            ((CheckpointActivity) activity).ToolbarRace(title);
        } else if (act.indexOf("WebViewActivity") > 0) {
            ((WebViewActivity) activity).ToolbarRace(title);
        }
    }

    /**
     * Casts the host to MainActivity without a check, so it throws ClassCastException on any other
     * activity.
     */
    public void ToolbarMain(){
        ((MainActivity) activity).ToolbarMain();
    }

    /**
     * All five keys are required. If one is missing, an error snackbar appears and nothing is
     * downloaded. The download runs on a new thread because DownloadFromUrl blocks. The progress
     * snackbar is passed along so that thread can update and close it. Sharing happens only when a
     * content URI comes back.
     */
    public void sendImg(String data){ // Отправка картинки из вебвью
        try {
            JSONObject img = new JSONObject(data);

            String src = img.getString("src");
            String type = img.getString("type");
            String name = img.getString("name");
            String title = img.getString("title");
            String pack = img.getString("pack");

            Snackbar Snack = ShowSnackbar("Загрузка", true);
            new Thread() {
                public void run() {
                    Uri bmpUri = DownloadFromUrl(Snack, src, name);
                    if(bmpUri!=null){
                        share(bmpUri, type, title, pack);
                    }
                }
            }.start();
        } catch (JSONException e) {
            e.printStackTrace();
            ShowSnackbar("Ошибка1. Отправка невозможна.", false);
        }
    }

    /**
     * Writes the shared PROCESS progress value. The timer in DownloadFromUrl shows it as
     * "Загрузка: N%" every 200 ms while it is non-zero.
     */
    public static void setProcess(Integer pr){
        PROCESS=pr;
    }

    /**
     * Meant for a background thread: the work is blocking, and snackbar updates are posted to the
     * UI thread by SnackText. The file goes into the app's external Pictures directory under
     * fileName. A name that resolves outside that directory is refused. An existing file is reused
     * without downloading. The timer is cancelled as soon as the MyDownload constructor returns,
     * and isLoad() is read then. The URI comes from FileProvider with authority "ru.velletra",
     * which must match a declared provider for getUriForFile to succeed.
     */
    public Uri DownloadFromUrl(final Snackbar Snack, String DownloadUrl, String fileName) {
        PROCESS = 0;
        Uri bmpUri = null;
        String baseDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "";
        String PathFile = baseDir + "/" + fileName;//Name file(Download.jpg)
        File file = new File(PathFile);
        if (!isInsideFolder(new File(baseDir), file)) {
            SnackText(Snack, "Ошибка загрузки. Отправка невозможна.", true);
            return null;
        }
        if (!file.exists()) {
            // Показ процента загрузки, пока идёт скачивание
            TimerTask repeatedTask = new TimerTask() {
                public void run() {
                    if (PROCESS != 0) {
                        SnackText(Snack, "Загрузка: " + PROCESS + "%", false);
                    }
                }
            };
            Timer timer = new Timer("Timer");
            long delay = 0L;
            long period = 200L;
            timer.scheduleAtFixedRate(repeatedTask, delay, period);
            MyDownload down = new MyDownload(file, this, DownloadUrl);
            timer.cancel();
            if (down.isLoad()) {
                bmpUri = FileProvider.getUriForFile(context, "ru.velletra", file);
                SnackText(Snack, "Загрузка окончена", true);
            } else {
                SnackText(Snack, "Ошибка загрузки. Отправка невозможна.", true);
            }
        } else {
            bmpUri = FileProvider.getUriForFile(context, "ru.velletra", file);
            SnackText(Snack, "Загрузка окончена", true);
        }
        return bmpUri;
    }
    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Example: base
     * /d/Pictures and name "../a.jpg" give /d/a.jpg, which is rejected. The trailing separator
     * stops a sibling such as /d/Pictures2 from matching, and also rejects the base directory
     * itself. An IOException counts as outside.
     */
    private boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * The flag goes to setScrollContainer as-is, so true keeps the view a scroll container.
     */
    public void setScrollDisable(boolean scrool){
        LogShow("SET SCROOL DISABLE "+scrool);
        webView.setScrollContainer(scrool);
    }
    /**
     * Posts to the UI thread, so background threads such as the download thread can call it. The
     * text is set first and then the bar is dismissed if close is true.
     */
    public void SnackText(final Snackbar Snack, final String value, final boolean close) {
        activity.runOnUiThread(() -> {
            Snack.setText(value);
            if (close == true) {
                Snack.dismiss();
            }
        });
    }

    /**
     * true enables pull-to-refresh and false blocks it. This assumes the current layout contains
     * swipeContainer; if it does not, findViewById returns null and the call fails.
     */
    public void SwipeBlock(Boolean res){ // Блок свайпа веб вью элемента
        //pull-to-refresh
        activity.runOnUiThread(() -> {
            SwipeRefreshLayout mySwipeRefreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer);
            mySwipeRefreshLayout.setEnabled(res);
        });
    }

    /**
     * The URI is put both in EXTRA_STREAM and in ClipData. Together with the grant flags, this
     * lets the receiving app read the FileProvider URI. With a package name the intent goes
     * straight to that app, and if that app cannot handle it nothing happens. Without one a
     * chooser is shown. Any exception is printed and the user gets no notice.
     */
    public void share(Uri uri, String type, String title, String pack){ // Отправка изображения
        try{
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.setClipData(ClipData.newRawUri("", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (pack != null && !pack.isEmpty()) {
                intent.setPackage(pack);
                if(intent.resolveActivity(context.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            } else {
                if(intent.resolveActivity(context.getPackageManager()) != null) {
                    activity.startActivity(Intent.createChooser(intent, title));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * "title" becomes the share subject, "url" the shared text and "title1" the chooser heading.
     * If any key is missing, no intent is sent and an error snackbar is shown.
     */
    public void sendLink(String data){ //Отправить деплинк по Джадсу
        try {
            JSONObject img = new JSONObject(data);
            String url = img.getString("url");
            String title = img.getString("title");
            String title1 = img.getString("title1");
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, title);
            i.putExtra(Intent.EXTRA_TEXT, url);
            activity.startActivity(Intent.createChooser(i, title1));
        }catch (JSONException e){
            ShowSnackbar("Ошибка. Отправка невозможна.", false);
            e.printStackTrace();
        }
    }
    public void StartUrl(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Printing needs API 21 (LOLLIPOP) and a WebView that has been set. The job name is the app
     * name plus " Document", and default print attributes are used, so paper size and orientation
     * are chosen in the system print dialog.
     */
    public void createWebPrint() { // Печать вебвью
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && webView != null) {
            PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
            String jobName = context.getString(R.string.app_name) + " Document";
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
            printManager.print(jobName, printAdapter,
                    new PrintAttributes.Builder().build());
        }
    }

    /**
     * Posted to the UI thread, so it can be called from any thread. Nothing happens if no WebView
     * has been set.
     */
    public void webViewReload(){
        activity.runOnUiThread(() -> {
            if(webView!=null){
                webView.reload();
            }
        });
    }
    //Блок открыть маркет если возможно
    public void AppRating(){
        // First aims the market: link at one specific store app package. If that start throws, for
        // example because the app is missing, it retries without a package so any app that handles
        // market: links can open it. An exception from the second attempt is not caught.
        try {
            Intent intent =  new Intent(Intent.ACTION_VIEW);
            intent.setData( Uri.parse( "market://details?id=" + context.getPackageName() ) );
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (Exception e) {
            Intent intent =  new Intent(Intent.ACTION_VIEW);
            intent.setData( Uri.parse( "market://details?id=" + context.getPackageName() ) );
            activity.startActivity(intent);
        }
    }
    //Поделиться
    public void AppShare(){
        // The shared text joins the shareText and appUrl resources with a space; shareTitle is
        // used for both the extra title and the chooser heading.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.shareText)+" "+context.getString(R.string.appUrl)); // Text
        shareIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.shareTitle)); // Title
        Intent intent3 = Intent.createChooser(shareIntent,context.getString(R.string.shareTitle));
        activity.startActivity(intent3);
    }

    /**
     * The steps run in order: clear the cache (including disk files), reload, then load url. An
     * empty url skips the load step, so this also serves as a cache-clear or reload helper. No
     * WebView means nothing happens. Callers must be on the UI thread, which is why StartTrack
     * wraps its call in runOnUiThread.
     */
    public void getWebView(String url, boolean clear_cache, boolean reload){
        if(webView!=null){
            if(clear_cache){
                webView.clearCache(true);
            }
            if(reload){
                webView.reload();
            }
            if(!url.equals("")){
                webView.loadUrl(url);
            }
        }
    }
    //Запуск AdminActiv
    public void AdminActiv(String data){
        // If parsing fails, UserId stays 0. The admin screen also gets a fresh GetPrefs snapshot,
        // so it sees the same device and preference data the page gets.
        int UserId = 0;
        try {
            JSONObject d = new JSONObject(data);
            UserId = d.getInt("UserId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String prefs = GetPrefs();
        Intent intent = new Intent(context, AdminActivity.class);
        intent.putExtra("UserId", UserId);
        intent.putExtra("Prefs", prefs);
        activity.startActivity(intent);
    }
    // Копировать что угодно//
    public void SetCopy(String data){
        // "mess" is read before the clipboard is touched, so if it is missing nothing is copied.
        // The copied text is stored under the clip label "text".
        try {
            JSONObject d = new JSONObject(data);
            String title = d.getString("text");
            String mess = d.getString("mess");
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", title);
            clipboard.setPrimaryClip(clip);
            ShowToast(mess);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Обработка нажатия кнопки назад
     */
    public void backPressed(boolean back) {
        // When back is true and the page has loaded, the press goes to MAIN.backPressed and the
        // app does not exit. If the page has not loaded, or back is false, the double-press rule
        // applies. Example: the first press sets backFirstClick and shows a toast, a second press
        // within 2000 ms finishes the activity, and after 2000 ms the flag resets.
        if (back) {
            if (webViewLoad) {
                getWebView("javascript:try{MAIN.backPressed();}catch(e){}", false, false);
            } else {
                back = false;
            }
        }
        if(!back){
            if (backFirstClick) {
                activity.finish();
                return;
            }
            backFirstClick = true;
            ShowToast("Нажмите еще раз для выхода.");
            new Handler(Looper.getMainLooper()).postDelayed(() -> backFirstClick = false, 2000);
        }
    }
    /**
     * Вывод сообщеий
     */
    public Snackbar ShowSnackbar(String text, boolean progress) {
        // The bar stays until dismissed, so callers keep the returned object and close it through
        // SnackText. With progress true, a spinner is placed at index 0 of the parent of the
        // snackbar's text view, which puts it before the message.
        Snackbar Snack = Snackbar.make(RootLayout, text, Snackbar.LENGTH_INDEFINITE);
        if(progress){
            ViewGroup contentLay = (ViewGroup) Snack.getView().findViewById(R.id.snackbar_text).getParent();
            ProgressBar item = new ProgressBar(context);
            contentLay.addView(item, 0);
        }
        Snack.show();
        return Snack;
    }

    public void ShowToast(String text){
        // Uses the stored context and LENGTH_SHORT. openWebViewUrl, SetCopy and backPressed all
        // report to the user through this method.
        Toast.makeText(context, text,Toast.LENGTH_SHORT).show();
    }
}

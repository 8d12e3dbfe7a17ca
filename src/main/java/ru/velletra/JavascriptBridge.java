/*
 * Exposes a single string-in, string-out entry point to the page loaded in the WebView. JavaScript
 * calls it with a function name and a data string. The bridge routes each name to a method on
 * Main, sometimes first parsing data as a JSON object with fixed keys, and returns the result as a
 * string. Names it does not know, and calls that produce nothing, return "true".
 */
package ru.velletra;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptBridge {
    public WebView webView;
    public Main MainFunction;
    public Context Context;

    JavascriptBridge(Context context, WebView W, Main mainfunction){
        this.Context = context;
        this.MainFunction = mainfunction;
        this.webView = W;
    }

    public void LogShow(String text){
    }

    /**
     * JavaScript calls this by name through the object added to the WebView. WebView runs such
     * calls on its own background thread, not the UI thread. result starts as "true", so commands
     * without a return value, and unknown names, report "true".
     */
    @JavascriptInterface
    public String getAndroidFunction(final String func, String data) {
        String result="true";
        switch (func) {
        case "GetPrefs": result=MainFunction.GetPrefs(); break;
        case "GetPref": result=MainFunction.getPref(data, true) + ""; break;
        case "GetPrefInt": result=MainFunction.getPrefInt(data) + ""; break;
        // Expects {"n": name, "v": boolean}. On a parse error the trace is printed and "true" is
        // still returned.
        case "SetPref":
            try {
                JSONObject d = new JSONObject(data);
                String n = d.getString("n");
                Boolean v = d.getBoolean("v");
                result = MainFunction.setPref(n, v) + "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        // Expects {"n": name, "v": int} and echoes the stored value. For example,
        // {"n":"zoom","v":12} returns "12".
        case "SetPrefInt":
            try {
                JSONObject d2 = new JSONObject(data);
                String n2 = d2.getString("n");
                int iv = d2.getInt("v");
                MainFunction.setPrefInt(n2, iv);
                result = iv + "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        case "SaveJson":
            try {
                // Expects string values under "n" and "v". Success returns at once, while a parse
                // error falls through to return "true".
                JSONObject d3 = new JSONObject(data);
                String n3 = d3.getString("n");
                String v3 = d3.getString("v");
                MainFunction.saveJson(n3, v3);
                return "true";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        case "GetJson":
            result = MainFunction.getJson(data);
            break;
        case "GetAppExist":
            result = MainFunction.isAppExist(data);
            break;
        case "RecStart":
            MainFunction.RecStart(data);
            break;
        case "RecStop":
            result = MainFunction.RecStop();
            break;
        case "TrackRecInfo":
            result = MainFunction.TrackRecInfo();
            break;
        case "TrackSave":
            MainFunction.TrackRecSave();
            break;
        case "TrackClear":
            result = MainFunction.TrackClear();
            break;
        case "GetTrack":
            result = MainFunction.getTrackString();
            break;
        case "OpenMap":
            MainFunction.openMap(data);
            break;
        // Expects {"sr": boolean, "sw": boolean}. The first sets scroll disabling and the second
        // the swipe block.
        case "ScroolReload":
            try {
                JSONObject d8 = new JSONObject(data);
                MainFunction.setScrollDisable(d8.getBoolean("sr"));
                MainFunction.SwipeBlock(d8.getBoolean("sw"));
                return "true";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        case "SendMessage":
            MainFunction.ShowToast(data);
            break;
        case "TrackSaveResult":
            result = MainFunction.TrackSaveResult(data);
            break;
        case "ToolbarRace":
            MainFunction.ToolbarRace(data);
            break;
        case "ToolbarMain":
            MainFunction.ToolbarMain();
            break;
        case "OpenWeb":
            try {
                // All five keys are required, so a missing or mistyped one returns "false" and
                // opens nothing.
                JSONObject d15 = new JSONObject(data);
                String t = d15.getString("title");
                String u = d15.getString("url");
                Boolean o = d15.getBoolean("link");
                Boolean c = d15.getBoolean("close");
                Boolean a = d15.getBoolean("activity");
                MainFunction.openWebViewUrl(t, u, o, c, a);
            } catch (JSONException e) {
                result="false";
            }
            break;
        case "SendImg":
            MainFunction.sendImg(data);
            break;
        case "SendLink":
            MainFunction.sendLink(data);
            break;
        case "SwipeBlock":
            // Only the exact text "true" enables the block. "TRUE", "1" or anything else passes
            // false.
            MainFunction.SwipeBlock(checkBoolean(data));
            break;
        case "AdminActivMenu":
            MainFunction.AdminActiveMenu();
            break;
        case "webViewReload":
            MainFunction.webViewReload();
            break;
        case "AdminActiv":
            MainFunction.AdminActiv(data);
            break;
        case "SendNotification":
            Notif notif = new Notif(Context);
            // The notification is sent only when the permission check passes. Otherwise nothing
            // happens and "true" is still returned.
            if (notif.checkNotificationPerm(false)) {
                notif.sendData(data);
            }
            break;
        case "CancelNotification":
            break;
        case "BackPressed":
            MainFunction.backPressed(false);
            break;
        case "AppRating":
            MainFunction.AppRating();
            break;
        case "AppShare":
            MainFunction.AppShare();
            break;
        case "SetCopy":
            MainFunction.SetCopy(data);
            break;
        case "loadScript":
            MainFunction.loadScript();
            break;
        case "myLocation":
            MainFunction.myLocation();
            break;
        case "startTrack":
            MainFunction.StartTrack(true);
            break;
        case "GetPermission":
            // Concatenating with "" turns the returned value into text, for example true becomes
            // "true".
            result = MainFunction.getPermission(data) + "";
            break;
        case "RequestPermission":
            MainFunction.requestPermission(data);
            break;
        case "SetSnackbar":
            try {
                // Requires the "title", "button" and "act" strings. Any parse failure returns
                // "false" without showing the snackbar.
                JSONObject d31 = new JSONObject(data);
                String title = d31.getString("title");
                String button = d31.getString("button");
                String act = d31.getString("act");
                MainFunction.popupSnackbar(title, button, act);
            } catch (JSONException e) {
                result="false";
            }
            break;
        case "GetToken":
            MainFunction.getToken(true);
            break;
        default:
            result="true";
            break;
        }
        return result;
    }

    /**
     * Case-sensitive exact match, so a null argument throws instead of returning false.
     */
    public boolean checkBoolean(String data) {
        return data.equals("true");
    }
}

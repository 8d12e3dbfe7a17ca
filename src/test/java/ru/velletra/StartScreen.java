/*
 * Runs one screen of the app as a command-line tool. It puts the local server's address in the
 * velletra.server property and initialises Firebase, both before any activity exists. It then
 * builds the requested activity, moving it through create first and the rest of its lifecycle only
 * after a map callback, if any, has been handed over. After four seconds of looper time it reads
 * the toolbar, menu and web view found by a depth-first search, and draws the whole window into a
 * PNG.
 */
package ru.velletra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.FirebaseApp;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import stubs.ApiServer;
import stubs.MapStandIn;

/**
 * The start command (README): starts a screen (-Dscreen, default MainActivity) with intent extras
 * (-Dextras, JSON) under Robolectric, with the server stand-in and, for the maps screen, the map
 * stand-in; prints what the screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        // Set before the activity is created, so anything that reads velletra.server while
        // starting up sees this server's address.
        System.setProperty("velletra.server", server.url());
        // Firebase needs a default app initialised before screens that use it ask for an instance.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        String screen = System.getProperty("screen", "MainActivity");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName("ru.velletra." + screen));
        JSONObject extras = new JSONObject(System.getProperty("extras", "{}"));
        // Only three extra types are made. JSON integers become int extras and booleans become
        // boolean extras; everything else, including longs, doubles and nested objects, is put as
        // its string form. For example {"UserId":42,"close":false,"title":"A"} gives an int, a
        // boolean and a string.
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, String.valueOf(value));
        }
        // Class.forName yields a Class<?>, so the unchecked cast is needed to build the screen
        // from a name chosen at run time.
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) Class.forName("ru.velletra." + screen), intent);
        // Only create runs here, so the map callback can be handed over before start and resume.
        Activity activity = controller.create().get();
        if (activity instanceof OnMapReadyCallback) {
            new MapStandIn().hand((OnMapReadyCallback) activity); // as the Play services app, once the map is made
        }
        controller.start().postCreate(null).resume().visible();
        // Each pass sleeps 50 ms of real time, giving worker threads a chance to post results, and
        // then advances the paused main looper by 100 ms. The 40 passes therefore take about 2 s
        // of wall time.
        for (int i = 0; i < 40; i++) { // 4 s of the screen's time (background work runs meanwhile)
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + screen);
        // Screens without a support action bar skip the toolbar line rather than throw.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            CharSequence subtitle = ((AppCompatActivity) activity).getSupportActionBar().getSubtitle();
            System.out.println("toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle()
                    + (subtitle != null ? " / " + subtitle : ""));
        }
        Toolbar toolbar = find(root, Toolbar.class);
        Menu menu = toolbar != null ? toolbar.getMenu() : null;
        StringBuilder items = new StringBuilder();
        // menu != null in the loop condition skips the loop when no visible toolbar was found.
        // Only visible items are listed, separated by commas.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) items.append(items.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        }
        System.out.println("menu: " + items);
        WebView webView = find(root, WebView.class);
        if (webView != null) System.out.println("web view: " + shadowOf(webView).getLastLoadedUrl());
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifiers in
        // @Config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Filling with white first makes areas the views leave transparent come out white in the
        // PNG.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + screen + ".png").getAbsoluteFile();
        // mkdirs creates target/screens on a first run; when the folder already exists its result
        // is ignored.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + png);
        server.stop();
    }

    /**
     * Searches depth-first, checking a view before its children, and returns the first visible
     * match. Visibility is checked per view only, so children of a hidden parent are still
     * searched.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

package ru.velletra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.ApiServer;

/**
 * What every test starts with, as the host would give it: the server stand-in on this machine,
 * Firebase initialised, and the permissions the user granted.
 */
public abstract class AppTest {
    protected ApiServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start();
        System.setProperty("velletra.server", server.url());
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        // FileProvider keeps its roots across tests, while each test gets new app folders
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background work included), 10 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** What the Java side last sent to the page. */
    public static String sent(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** What a page's file input asks for. */
    public static android.webkit.WebChromeClient.FileChooserParams chooser(String[] types, boolean capture) {
        return new android.webkit.WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public android.content.Intent createIntent() { return null; }
        };
    }

    /** Whether a page from a file URL may read other file URLs or other origins. */
    public static boolean fileOriginOpen(WebView webView) {
        return webView.getSettings().getAllowFileAccessFromFileURLs() || webView.getSettings().getAllowUniversalAccessFromFileURLs();
    }

    /** The bridge object the screen registered as "Android". */
    public static JavascriptBridge bridge(WebView webView) {
        return (JavascriptBridge) shadowOf(webView).getJavascriptInterface("Android");
    }
}

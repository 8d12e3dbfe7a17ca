/*
 * Hosts the admin screen: a WebView that loads the bundled admin.html page, under a toolbar whose
 * menu items call MAIN functions inside that page. onCreate wires things in order: the app bar,
 * back handling, the Main controller, the toolbar, then the WebView settings, clients and the
 * "Android" JavaScript bridge, and only then the page load. Of the WebViewCallbacks methods, only
 * openLink does anything; it hands the link to a UiTask on the UI thread.
 */
package ru.velletra;

import tasks.UiTask;

import core.BackHandler;
import core.BaseActivity;
import core.WebViewCallbacks;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

@SuppressLint("SetJavaScriptEnabled")
public class ActivityAdmin extends BaseActivity implements WebViewCallbacks {

    public static final int defaultState = 0;
    public Toolbar toolbar;
    public WebView webView;
    public Main appController;
    public boolean pendingReload = false;
    /**
     * Read by onCreateOptionsMenu, which shows the configuration item only when this is 1, so with
     * the starting 0 it stays hidden.
     */
    public int menuMode = 0;
    /**
     * Registered with the back dispatcher in onCreate; this screen passes 1 where
     * CheckpointActivity passes 2.
     */
    public final BackHandler backHandler = new BackHandler(this, 1);

    @Override
    public final boolean onSupportNavigateUp() {
        // Sends the toolbar's up arrow through the same dispatcher as the system back button, so
        // backHandler decides what happens; returning true marks the event handled.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        View view = findViewById(R.id.actLayoutId);
        setupAppBar(view, (AppBarLayout) findViewById(R.id.appbarLayoutId), false);

        getOnBackPressedDispatcher().addCallback(this, backHandler);

        // The controller is built before the WebView is looked up. Its webView field stays unset
        // until the end of onCreate, after loadUrl has already been called.
        appController = new Main(this, this, view);

        toolbar = findViewById(R.id.toolbarId);
        // The support action bar exists only after this call, so getSupportActionBar is read
        // afterwards and still null-checked.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(getString(R.string.admin_title));
        }

        webView = findViewById(R.id.webViewId);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pages loaded from file URLs may not read other file URLs or other origins; file and
        // content URIs are allowed.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);

        // The same object is passed to the lifecycle and to the chrome client below.
        GetResultActivity getResultActivity = new GetResultActivity(this, this, getActivityResultRegistry());
        getLifecycle().addObserver(getResultActivity);
        webView.setWebChromeClient(new MyWebChromeClient(this, this, getResultActivity));
        MyWebViewClient webAppClient = new MyWebViewClient(this, this, appController, true);
        webView.setWebViewClient(webAppClient);
        // Added before loadUrl because the page sees the object as window.Android only on loads
        // that start after it is registered.
        webView.addJavascriptInterface(new JavascriptBridge(this, webView, appController), "Android");
        webView.loadUrl("file:///android_asset/admin.html");
        appController.webView = webView;

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_entry, menu);

        // The visibility is recomputed each time the menu is built, so a changed menuMode takes
        // effect only once the menu is rebuilt.
        MenuItem item = menu.findItem(R.id.action_conf);
        if (item != null) {
            item.setVisible(menuMode == 1);
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The two ids are checked separately. Each calls a page function inside try/catch, so a
        // page without MAIN or that function raises no script error, and the item still goes on to
        // super.
        if (id == R.id.action_conf) {
            if (webView != null) {
                webView.evaluateJavascript("javascript:try{MAIN.clickConfBtn();}catch(e){}", null);
            }
        }
        if (id == R.id.action_profile) {
            if (webView != null) {
                webView.evaluateJavascript("javascript:try{MAIN.clickProfileBtn();}catch(e){}", null);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Like the other empty callbacks below, this request is accepted and ignored on this screen.
     */
    @Override
    public final void onReloadRequest() {
    }

    @Override
    public final void onCloseRequest() {

    }

    @Override
    public final void shareIntent(Intent intent) {

    }

    @Override
    public final void onCommand(String idKey, String idParam, String idCmd) {

    }

    @Override
    public final void startIntent(Intent intent) {

    }

    @Override
    public final void onActivationChanged(boolean activated, boolean dismissable) {

    }

    @Override
    public final void onRefreshRequest() {

    }

    @Override
    public final void onPageReady() {

    }

    @Override
    public final void openLink(String link) {
        // Runs through runOnUiThread, so callers on any thread can use it; this screen passes 3
        // where CheckpointActivity passes 4.
        runOnUiThread(new UiTask(this, 3, link));
    }

    @Override
    public final void onLogin() {
    }

    @Override
    public final void onSettingsRequest() {

    }

    @Override
    public final void setPickImageLauncher(IntentSenderRequest resultPickImageFile) {

    }

    @Override
    public final void onLogout() {
    }

    @Override
    public final void onValueReceived(String sec) {

    }
}

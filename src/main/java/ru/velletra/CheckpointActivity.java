/*
 * Hosts the checkpoint screen: a WebView that loads the bundled checkpoint.html page, under a
 * toolbar whose menu items call MAIN functions in the page. Setup follows ActivityAdmin with a few
 * differences: a plain WebChromeClient with no activity-result helper, no explicit file or content
 * access settings, a menu left as inflated, and 2 and 4 in place of 1 and 3 for the back handler
 * and the link task. Only openLink acts among the WebViewCallbacks methods.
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.IntentSenderRequest;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

@SuppressLint("SetJavaScriptEnabled")
public class CheckpointActivity extends BaseActivity implements WebViewCallbacks {

    public static final int defaultState = 0;
    public Toolbar toolbar;
    public WebView webView;
    public Main appController;
    public boolean pendingReload = false;
    public int menuMode = 0;
    /**
     * Registered with the back dispatcher in onCreate; the 2 differs from the 1 used by
     * ActivityAdmin.
     */
    public final BackHandler backHandler = new BackHandler(this, 2);

    @Override
    public final boolean onSupportNavigateUp() {
        // Routes the up arrow through the back dispatcher, so backHandler handles it just as it
        // handles the system back button.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkpoint);

        View view = findViewById(R.id.actLayoutId);
        setupAppBar(view, (AppBarLayout) findViewById(R.id.appbarLayoutId), false);

        getOnBackPressedDispatcher().addCallback(this, backHandler);

        // Built before the WebView is found. The controller's webView is set only after loadUrl has
        // started.
        appController = new Main(this, this, view);

        toolbar = findViewById(R.id.toolbarId);
        // Must come before getSupportActionBar, which returns the toolbar only after this call.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(getString(R.string.checkpoint_title));
        }

        webView = findViewById(R.id.webViewId);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pages from file URLs may not read other file URLs or other origins; general file and
        // content access are left at the WebView defaults.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // A bare WebChromeClient, so page requests get only the base class's default handling,
        // with no activity-result helper as in ActivityAdmin.
        webView.setWebChromeClient(new WebChromeClient());
        MyWebViewClient webAppClient = new MyWebViewClient(this, this, appController, true);
        webView.setWebViewClient(webAppClient);
        // Registered before loadUrl so that window.Android exists on the first page load.
        webView.addJavascriptInterface(new JavascriptBridge(this, webView, appController), "Android");
        webView.loadUrl("file:///android_asset/checkpoint.html");
        appController.webView = webView;

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The configuration item keeps the visibility set in the menu resource; menuMode is never
        // read here.
        getMenuInflater().inflate(R.menu.menu_entry, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each id runs its page function inside try/catch, so a page without MAIN raises no error,
        // and the item still goes on to super.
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
     * This and the other empty callbacks below ignore the request on this screen.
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
        // Runs on the UI thread through a UiTask that gets 4, where ActivityAdmin passes 3.
        runOnUiThread(new UiTask(this, 4, link));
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

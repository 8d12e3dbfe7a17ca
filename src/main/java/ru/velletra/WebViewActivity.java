/*
 * Shows one web page in a WebView under a toolbar whose up arrow acts as the back key. onCreate
 * reads the title, the address and a links flag from the intent extras. It appends the system
 * language and the night-mode flag to the address as query parameters. It then builds a Main
 * controller, the toolbar, the back callback and the page's chrome and view clients, loads the
 * address, and last hands the WebView to the controller.
 */
package ru.velletra;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import core.BackHandler;
import core.BaseActivity;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity {

    /**
     * Registered with the back dispatcher in onCreate; the up arrow below goes through the same
     * dispatcher, so the up arrow and the back key reach the same callbacks.
     */
    public final BackHandler backCallback = new BackHandler(this,5);

    @Override
    public final boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();

        return true;
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);





        setContentView(R.layout.webview);

        setupAppBar(findViewById(R.id.swipe_refresh),findViewById(R.id.appbar),false);

        // Defaults used when the intent has no extras: an empty address, an empty title and links
        // allowed.
        String url = "";
        boolean links = true;
        String title = "";
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            title = extras.getString("title");
            url = extras.getString("url");

            if(!url.isEmpty()) {

                String mode = "0";
                // The page learns the theme from clubdark: 1 in night mode, 0 otherwise.
                if (nightMode) mode = "1";

                // API 24 and up keep a locale list in the configuration, so the first entry is
                // used; older versions only have the single locale field.
                String lang = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage() : Resources.getSystem().getConfiguration().locale.getLanguage();
                // Example: ".../page?id=3" in day mode with a Russian system becomes
                // ".../page?id=3&clublang=ru&clubdark=0"; an address with no query gets "?" in
                // place of the first "&".
                if ((url.contains("?")))
                    url = url + "&clublang=" + lang + "&clubdark=" + mode;
                else
                    url = url + "?clublang=" + lang + "&clubdark=" + mode;



                if(!preferences.getBoolean("ssl",true))
                {
                    url = url.replace("https:","http:");
                }
            }
            // With extras present, a missing "links" key reads as false, unlike the true default
            // used when there are no extras at all.
            links = extras.getBoolean("links");
        }




        Main appController = new Main(this, this, findViewById(R.id.swipe_refresh));
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(title);
        }

        // Bound to this activity's lifecycle, so the dispatcher only calls it while the activity
        // is started and drops it when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);




        final WebView WebContent = findViewById(R.id.web_content);
        WebContent.setVerticalScrollBarEnabled(false);
        WebContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        WebContent.setFocusable(true);
        WebContent.setFocusableInTouchMode(true);
        WebContent.getSettings().setJavaScriptEnabled(true);
        WebContent.getSettings().setDomStorageEnabled(true);
        WebContent.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pages loaded from file URLs get no access to other file URLs or to other origins.
        WebContent.getSettings().setAllowFileAccessFromFileURLs(false);
        WebContent.getSettings().setAllowUniversalAccessFromFileURLs(false);
        WebContent.getSettings().setAllowFileAccess(true);
        WebContent.getSettings().setAllowContentAccess(true);
        final GetResultActivity getResultActivity = new GetResultActivity(this,this,getActivityResultRegistry());
        // Added as a lifecycle observer in onCreate, before the activity starts, so the helper can
        // follow the lifecycle of the registry it was given.
        getLifecycle().addObserver(getResultActivity);

        WebContent.setWebChromeClient(new MyWebChromeClient(this, this, getResultActivity));
        // links is passed on; in MainActivityTest, a client built with false lets an ordinary
        // https link load in the view instead of opening it outside.
        MyWebViewClient webViewClient = new MyWebViewClient(this, this, appController, links);
        WebContent.setWebViewClient(webViewClient);



        WebContent.loadUrl(url);
        appController.webView = WebContent;

    }


}

package ru.velletra;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminActivity extends AppCompatActivity {
    public RelativeLayout RootLayout;
    public Main MainFunction;
    public WebView webView;
    private int btnMaps = 0;
    private int btnConf = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_activity);
        Bundle bundle = getIntent().getExtras();
        Boolean links = bundle.getBoolean("links");
        RootLayout = findViewById(R.id.rootLayout);
        MainFunction = new Main(this, this, RootLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("Администрирование");
        }
        webView = findViewById(R.id.WebView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        GetResultActivity mResult = new GetResultActivity(this, this, getActivityResultRegistry());
        getLifecycle().addObserver(mResult);
        webView.setWebChromeClient(new MyWebChromeClient(this, this, mResult));
        webView.setWebViewClient(new MyWebViewClient(this, this, MainFunction, links));
        webView.addJavascriptInterface(new JavascriptBridge(this, webView, MainFunction), "Android");
        webView.loadUrl("file:///android_asset/admin.html");
        MainFunction.setWebView(webView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem menuMaps = menu.findItem(R.id.action_maps);
        final MenuItem menuConf = menu.findItem(R.id.action_conf);
        if (btnMaps == 1) {
            menuMaps.setVisible(true);
        } else {
            menuMaps.setVisible(false);
        }
        if (btnConf == 1) {
            menuConf.setVisible(true);
        } else {
            menuConf.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_conf) {
            webView.loadUrl("javascript:try{MAIN.clickConfBtn();}catch(e){}");
        }
        return super.onOptionsItemSelected(item);
    }

    public void LogShow(String text) {
        Log.d("CONSOLE ADMIN", "" + text);
    }

    public void ToolbarRace(String data) {
        runOnUiThread(() -> {
            String title = "Администрирование";
            String subTitle = "";
            try {
                JSONObject d = new JSONObject(data);
                title = d.getString("title");
                subTitle = d.getString("subTitle");
                btnMaps = d.getInt("btnMaps");
                btnConf = d.getInt("btnConf");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(title);
                actionBar.setSubtitle(subTitle);
            }
            invalidateOptionsMenu();
        });
    }

    @Override
    public void onBackPressed() {
        MainFunction.backPressed(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}

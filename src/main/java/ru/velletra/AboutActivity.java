package ru.velletra;

import core.BackHandler;
import core.BaseActivity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import java.util.Calendar;

public class AboutActivity extends BaseActivity {

    /**
     * Each activity passes its own number here (0 on this screen, 1 and 2 on the others), so do
     * not copy it between screens.
     */
    public final BackHandler backHandler = new BackHandler(this, 0);

    @Override
    public final boolean onSupportNavigateUp() {
        // Up is routed through the dispatcher so it reaches backHandler rather than the default up
        // navigation.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about);

        // Passing true also pads the content's bottom by the navigation bar height, while the
        // status bar inset goes on the app bar.
        setupAppBar(findViewById(R.id.actLayoutId), (AppBarLayout) findViewById(R.id.appbarLayoutId), true);
        Toolbar toolbar = findViewById(R.id.toolbarId);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
            actionBar.setTitle(getString(R.string.about_title));
        }

        // Registered with this activity as its lifecycle owner, so the callback is active only
        // while the screen is at least started and is removed when it is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backHandler);

        int year = Calendar.getInstance().get(Calendar.YEAR);
        TextView tvCopyright = findViewById(R.id.tvCopyright);
        // The year is turned into text by concatenation, so the resource's placeholder receives a
        // string.
        tvCopyright.setText(getString(R.string.about_copyright, "" + year));

        // If the package lookup fails, the version view keeps its layout text unchanged.
        try {
            // Flag 0 asks for no extra package details; only versionName and versionCode are read.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView tvVersion = findViewById(R.id.tvVersion);
            // Appended after the existing label. For example, versionName "1.4" and versionCode 12
            // give " 1.4  (12)".
            String ver = " " + pInfo.versionName + "  (" + pInfo.versionCode + ")";
            tvVersion.append(ver);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the view itself is not used.
     */
    public void forCopyright(View view) {
        try {
            // The extras configure the web screen: links true and close false are the same for
            // both pages, and only the title and url differ.
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.web_title_copyright));
            intent.putExtra("url", getString(R.string.web_url_copyright));
            intent.putExtra("links", true);
            intent.putExtra("close", false);
            startActivity(intent);
        } catch (Exception e) {
            // Any failure to build or start the intent shows a short toast instead of ending the
            // screen.
            Toast.makeText(this, getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as forCopyright, with the privacy policy title and url.
     */
    public void privacyPolicy(View view) {
        try {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.web_title_privacyPolicy));
            intent.putExtra("url", getString(R.string.web_url_privacyPolicy));
            intent.putExtra("links", true);
            intent.putExtra("close", false);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
        }
    }

}

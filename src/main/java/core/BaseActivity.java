package core;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the later-version screens: the app's PREFS, whether the night theme is on, and the
 * system-bar insets for the app bar and the content.
 */
public class BaseActivity extends AppCompatActivity {
    public SharedPreferences preferences;
    public boolean nightMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("PREFS", MODE_PRIVATE);
        nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The page's ToolbarRace (through Main): {"title": .., "subTitle": ..} on the action bar.
     */
    public void ToolbarRace(String data) {
        runOnUiThread(() -> {
            try {
                JSONObject d = new JSONObject(data);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(d.getString("title"));
                    actionBar.setSubtitle(d.getString("subTitle"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The status bar's height goes on top of the app bar (on the content when there is none); with
     * bottom, the navigation bar's height goes below the content.
     */
    public void setupAppBar(View content, View appBar, boolean bottom) {
        if (content == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            View top = appBar != null ? appBar : v;
            top.setPadding(top.getPaddingLeft(), bars.top, top.getPaddingRight(), top.getPaddingBottom());
            if (bottom) {
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bars.bottom);
            }
            return windowInsets;
        });
    }
}

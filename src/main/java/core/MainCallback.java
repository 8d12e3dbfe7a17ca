/*
 * Passes the main screen's framework callbacks to ActivityMain, choosing the work by the code each
 * instance was built with. Each instance does its work only through the interface method its code
 * was registered for. Result callbacks first reduce the raw result to a yes or no. They then apply
 * the permission change, send the user to the matching settings, or re-read the permissions. Every
 * method works on ActivityMain's public fields (webView, swipeRefresh, drawerLayout,
 * appController, starting) instead of keeping state of its own.
 */
package core;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.GravityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import ru.velletra.ActivityMain;
import ru.velletra.CheckpointActivity;
import ru.velletra.MapsActivity;
import ru.velletra.R;

/**
 * The later-version main screen's callbacks; code picks which: 0 pull to refresh, 1-8 the result
 * launchers (1 location-settings resolution, 2 location permission, 3 back from the location
 * settings, 4 notification permission, 5 back from the notification settings, 6 background
 * location permission, 7 back from its settings, 8 an activity started for the page), 9 the
 * drawer's items, 10 the system splash's keep condition (kept while the screen is being made).
 */
public class MainCallback implements SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback,
        NavigationView.OnNavigationItemSelectedListener, SplashScreen.KeepOnScreenCondition {
    private final ActivityMain activity;
    private final int code;

    public MainCallback(ActivityMain activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onRefresh() {
        activity.webView.reload();
        activity.swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onActivityResult(Object result) {
        // A permission contract delivers a Boolean and an activity contract delivers an
        // ActivityResult. So ok is true only for a granted permission or RESULT_OK; any other
        // type, null included, counts as false.
        boolean ok = result instanceof Boolean ? (Boolean) result
                : result instanceof ActivityResult && ((ActivityResult) result).getResultCode() == Activity.RESULT_OK;
        // Codes 0, 8, 9 and 10 match no case, so results arriving on those instances are ignored.
        switch (code) {
            case 2:
                if (ok) activity.applyPermissionChange();
                else activity.openSettingsFor("fineLocation");
                break;
            case 6:
                if (ok) activity.applyPermissionChange();
                else activity.openSettingsFor("backgroundLocation");
                break;
            case 4:
            case 5:
                activity.refreshPermissions();
                break;
            case 1:
            case 3:
            case 7:
                // A cancelled result still applies the change when the location check now passes,
                // for example when the user granted the permission in settings and came back with
                // RESULT_CANCELED.
                if (ok || activity.appController.checkLocationPerm()) activity.applyPermissionChange();
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_rider_maps) {
            Intent intent = new Intent(activity, MapsActivity.class);
            // RaceId 0 makes the map screen skip race loading and hide its race buttons.
            intent.putExtra("RaceId", 0);
            intent.putExtra("RiderId", 0);
            intent.putExtra("moveTo", "viewer");
            intent.putExtra("moveCoordinate", "");
            activity.startActivity(intent);
        } else if (id == R.id.menu_rider_open_registered_rider_schedule) {
            activity.startActivity(new Intent(activity, CheckpointActivity.class).putExtra("Prefs", activity.appController.GetPrefs()));
        }
        // The drawer closes and true is returned for every item, including ids that neither branch
        // matches.
        activity.drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        // The system splash stays up for as long as the activity's starting flag is true.
        return activity.starting;
    }
}

/*
 * Chooses what the system back press does for the screen the callback was built for. Admin,
 * Checkpoint and Main pass the press to their controller's backPressed, and Main first closes an
 * open drawer. WebView steps back through page history before closing. Every other screen code,
 * including 0 and 4, simply finishes the activity.
 */
package core;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.GravityCompat;

import ru.velletra.ActivityAdmin;
import ru.velletra.ActivityMain;
import ru.velletra.CheckpointActivity;
import ru.velletra.R;

/**
 * The back button of the later-version screens; screen picks what back does there:
 * 0 About, 1 ActivityAdmin, 2 Checkpoint, 3 ActivityMain, 4 Maps, 5 WebView.
 */
public class BackHandler extends OnBackPressedCallback {
    private final AppCompatActivity activity;
    private final int screen;

    public BackHandler(AppCompatActivity activity, int screen) {
        // Registered as enabled, so it takes back presses from the start.
        super(true);
        this.activity = activity;
        this.screen = screen;
    }

    @Override
    public void handleOnBackPressed() {
        switch (screen) {
            case 1:
                ((ActivityAdmin) activity).appController.backPressed(true);
                break;
            case 3:
                // Each case casts the activity to that screen's class, so a screen code that
                // doesn't match the activity throws ClassCastException.
                ActivityMain main = (ActivityMain) activity;
                if (main.drawerLayout != null && main.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    main.drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    main.appController.backPressed(true);
                }
                break;
            case 2:
                // the page answers MAIN.backPressed; a page not loaded yet counts the press to exit
                ((CheckpointActivity) activity).appController.backPressed(true);
                break;
            case 5:
                WebView webView = activity.findViewById(R.id.web_content);
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    activity.finish();
                }
                break;
            default:
                activity.finish();
                break;
        }
    }
}

package tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Work a web screen posts to its UI thread; code 3 (admin) and 4 (checkpoint) open a link the
 * page asked for outside the app.
 */
public class UiTask implements Runnable {
    private final Activity activity;
    private final int code;
    private final String data;

    public UiTask(Activity activity, int code, String data) {
        this.activity = activity;
        this.code = code;
        this.data = data;
    }

    @Override
    public void run() {
        switch (code) {
            case 3:
            case 4:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
                break;
            default:
                break;
        }
    }
}

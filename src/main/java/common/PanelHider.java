package common;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** Hides a control panel a while after the last use. */
public class PanelHider {
    private final View panel;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PanelHider(View panel) {
        this.panel = panel;
    }

    /** Shows the panel now and hides it after delayMs; with restart an earlier hide is dropped. */
    public void hideAfter(long delayMs, boolean restart) {
        if (restart) handler.removeCallbacksAndMessages(null);
        panel.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> panel.setVisibility(View.INVISIBLE), delayMs);
    }
}

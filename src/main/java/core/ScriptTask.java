package core;

import ru.velletra.ActivityMain;

/** Runs a script in the main screen's page on the UI thread (0 for runJsOnUiThread, 1 for runJs). */
public class ScriptTask implements Runnable {
    private final ActivityMain activity;
    private final String js;

    public ScriptTask(ActivityMain activity, String js, int code) {
        this.activity = activity;
        this.js = js;
    }

    @Override
    public void run() {
        activity.runJs(js);
    }
}

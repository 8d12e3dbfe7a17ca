package tasks;

import ru.velletra.ActivityMain;

/** Posted 2 s after the main screen starts: later page loads are no longer the start's reload. */
public class DelayedTask implements Runnable {
    public DelayedTask(int code) {
    }

    @Override
    public void run() {
        ActivityMain.pageReload = false;
    }
}

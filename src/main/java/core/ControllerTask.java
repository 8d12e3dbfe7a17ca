package core;

import ru.velletra.Main;

/** UI work on Main: 2 asks to switch notifications on in the menu (Main.buildAlertNotification). */
public class ControllerTask implements Runnable {
    private final Main controller;
    private final int code;

    public ControllerTask(Main controller, int code) {
        this.controller = controller;
        this.code = code;
    }

    @Override
    public void run() {
        if (code == 2) {
            controller.buildAlertNotification();
        }
    }
}

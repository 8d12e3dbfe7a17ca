package core;

import androidx.appcompat.app.AlertDialog;

import ru.velletra.Main;

/**
 * A message dialog on the UI thread; with code 1 its OK opens the app's notification settings
 * through the main screen.
 */
public class MessageTask implements Runnable {
    private final Main controller;
    private final String title;
    private final String message;
    private final int code;

    public MessageTask(Main controller, String title, String message, int code) {
        this.controller = controller;
        this.title = title;
        this.message = message;
        this.code = code;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(controller.activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, i) -> {
                    if (code == 1) ((MainHost) controller.activity).openSettingsFor("notification");
                })
                .setNegativeButton("закрыть", (dialog, i) -> dialog.cancel())
                .show();
    }
}

package ui;

import app.ui.SetTextRunnable;
import mx.elvarix.ckastv.ActualizarActivity;

/** The name the update copy task calls app.ui.SetTextRunnable by: sets the update screen's status. */
public final class MessageRunnable implements Runnable {
    public final SetTextRunnable target;

    public MessageRunnable(ActualizarActivity activity, String message, int mode) {
        target = new SetTextRunnable(activity, message, mode);
    }

    @Override
    public final void run() {
        target.run();
    }
}

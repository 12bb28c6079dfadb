/*
 * Runnable that sets ActualizarActivity's statusText to the message captured at construction. Both
 * mode branches do the same thing, so mode changes nothing.
 */
package app.ui;

import mx.elvarix.ckastv.ActualizarActivity;

public final class SetTextRunnable implements Runnable {
    public final int mode;
    public final ActualizarActivity activity;
    public final String text;

    public SetTextRunnable(ActualizarActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = message;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.statusText.setText(text);
            break;
            default:
                this.activity.statusText.setText(text);
            break;
        }
    }
}

/*
 * Runs a UI update for the main screen that has been posted from another thread. Kind 0 sets the
 * update label's text, and any other kind shows the text as a long toast, since the value 1 is
 * Toast.LENGTH_LONG.
 */
package app.ui;

import android.widget.Toast;

import mx.elvarix.ckastv.MainActivity;

public final class ToastRunnable implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final String text;

    public ToastRunnable(final MainActivity activity, final String text, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.updateText.setText(this.text);
                return;
            default:
                Toast.makeText(activity, this.text, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Runs a library scan on the calling thread, showing progress in the given TextView through a
 * StatusUpdater of kind 3. It then passes the scan result and the progress dialog to a
 * DispatchTask of kind 1, posted with runOnUiThread so the dialog is only handled on the UI
 * thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.TextView;

import app.playback.DispatchTask;
import app.playback.StatusUpdater;
import mx.elvarix.ckastv.AjustesActivity;

public final class LibraryScanRunnable implements Runnable {

    public final AjustesActivity activity;
    public final TextView textView;
    public final AlertDialog alertDialog;
    public final boolean enabled;

    public LibraryScanRunnable(final AjustesActivity activity, final boolean enabled, final TextView textView, final AlertDialog alertDialog) {
        this.activity = activity;
        this.enabled = enabled;
        this.textView = textView;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void run() {
        final ScanSummary scan = SyncManager.scan(activity, this.enabled, new StatusUpdater(activity, this.textView, 3));
        activity.runOnUiThread(new DispatchTask(activity, this.alertDialog, scan, 1));
    }
}

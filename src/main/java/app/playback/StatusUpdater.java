package app.playback;

import android.app.Activity;
import android.widget.TextView;

import app.audio.TaskRunnable2;
import app.ui.StringCallback;

/** Shows each progress line of a library scan in a TextView, on the UI thread (TaskRunnable2 case 10). */
public final class StatusUpdater implements StringCallback {
    public final Activity activity;
    public final TextView view;
    public final int kind;

    public StatusUpdater(Activity activity, TextView view, int kind) {
        this.activity = activity;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onResult(String text) {
        activity.runOnUiThread(new TaskRunnable2(view, text, 10));
    }
}

/*
 * Posts each string result as a ToastRunnable through mainHandler, so the toast is shown on that
 * handler's thread whatever thread called. playItem passes an item straight to openItem.
 */
package app.ui;

import mx.elvarix.ckastv.MainActivity;

public final class MainCallback implements StringCallback {
    public final MainActivity activity;

    public MainCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String result) {
        MainActivity act = activity;
        act.mainHandler.post(new ToastRunnable(act, result, 0));
    }

    public void playItem(LibraryItem item) {
        activity.openItem(item);
    }
}

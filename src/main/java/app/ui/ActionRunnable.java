package app.ui;

import mx.elvarix.ckastv.MainActivity;

/** The name MainActivity calls MainRunnable by; every action is MainRunnable's. */
public final class ActionRunnable extends MainRunnable {
    public ActionRunnable(MainActivity activity, int id) {
        super(activity, id);
    }
}

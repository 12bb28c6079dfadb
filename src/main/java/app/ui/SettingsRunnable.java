/*
 * Runs one of three settings tasks chosen by id: 0 starts a library scan, 1 syncs with the
 * connector and then hands id 2 to the UI thread, and any other id rebuilds the settings list.
 */
package app.ui;

import mx.elvarix.ckastv.AjustesActivity;

public final class SettingsRunnable implements Runnable {
    public final AjustesActivity activity;
    public final int id;

    public SettingsRunnable(AjustesActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        AjustesActivity act = activity;

        switch (id) {
            case 0:
                act.startLibraryScan(false);
                break;
            case 1:
                // The sync runs on whatever thread calls run. The list rebuild is handed to the UI
                // thread as a new id 2 runnable, because views may only be changed there.
                ConnectorLink.syncWithConnector(act, true);
                act.runOnUiThread(new SettingsRunnable(act, 2));
                break;
            default:
                act.buildSettingsList();
                break;
        }
    }
}

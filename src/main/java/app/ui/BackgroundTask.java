/*
 * Runs one of four background jobs picked by taskId: checking the link for pending changes, a
 * library scan, or one of two syncs with the connector. Case 0 asks the connector for pending work
 * and syncs only when the "hay" count is positive. Errors in that check are swallowed, and the
 * probeRunning flag is cleared whatever happens. Any taskId other than 0, 1 or 2, negatives
 * included, runs the sync with true.
 */
package app.ui;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Tareas de fondo: consulta de pendientes del enlace, escaneo de la
 * biblioteca y sincronización con el enlace.
 */
public final class BackgroundTask implements Runnable {

    public final int taskId;
    public final Context context;

    public BackgroundTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: // consulta de pendientes del enlace
                Context context = this.context;
                AtomicBoolean probeRunning = ConnectorLink.probeRunning;
                try {
                    // sincroniza solo si hay novedades pendientes
                    JSONObject status = ConnectorLink.sendRequest(ConnectorLink.getConnectorUrl(context) + "/tv/pendientes", "GET", null, null, ConnectorLink.getLinkKey(context));
                    // A missing "hay" field counts as 0, so no sync happens.
                    if (status.optInt("hay", 0) > 0) {
                        ConnectorLink.syncWithConnector(context, false);
                    }
                } catch (Exception ignored) {
                } finally {
                    // Cleared in finally so that a failed request does not block every later
                    // check.
                    probeRunning.set(false);
                }
                return;
            case 1: // escaneo de la biblioteca
                SyncManager.scan(this.context, false, null);
                return;
            case 2:
                ConnectorLink.syncWithConnector(this.context, false);
                return;
            default:
                ConnectorLink.syncWithConnector(this.context, true);
                return;
        }
    }
}

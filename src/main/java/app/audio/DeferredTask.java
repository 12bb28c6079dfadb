/*
 * Runs one of several deferred actions chosen by taskType, and the five generic fields hold that
 * action's arguments in an order fixed for each type. Type 1 links a connector and hands the
 * result to a DispatchTask on the UI thread. Type 2 shows a success toast or an error dialog. Any other type links from a broadcast
 * and saves the outcome in preferences.
 */
package app.audio;

import app.ui.ConnectorLink;
import app.ui.CastvUi;
import app.ui.FolderOptionListener;
import app.ui.MediaFileNames;
import app.ui.SettingsRunnable;
import app.ui.SmbSource;
import app.playback.DispatchTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import mx.elvarix.ckastv.AjustesActivity;

public final class DeferredTask implements Runnable {
    public final Object first;
    public final Object fourth;
    public final Object fifth;
    public final int taskType;
    public final Object second;
    public final Object third;
    
    /**
     * The arguments are stored unchecked, and each case casts them to the types it expects, so a
     * mismatch shows up as ClassCastException only when run executes.
     */
    public DeferredTask(Object first, Object second, Object third, Object fourth, Object fifth, int type) {
        this.taskType = type;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }
    
    @Override
    public final void run() {
        switch (this.taskType) {
            case 1:
                Activity activity = (AjustesActivity)this.first;
                String tvName = (String)this.fourth;
                // An empty name falls back to "TV". linkConnector runs on the current thread, and
                // only the handling of its result moves to the UI thread.
                if (tvName.isEmpty()) {
                    tvName = "TV";
                }
                activity.runOnUiThread(new DispatchTask(activity, (AlertDialog)this.fifth, ConnectorLink.linkConnector(activity, (String)this.second, (String)this.third, tvName), 2));
                return;
            case 2:
                final AjustesActivity settingsActivity = (AjustesActivity)this.first;
                // Skips all UI work once the activity is finishing or destroyed, because the
                // dialog and the toast need a live window.
                if (settingsActivity.isFinishing() || settingsActivity.isDestroyed()) {
                    return;
                }
                ((AlertDialog)this.second).dismiss();
                final SmbSource source = (SmbSource)this.fourth;
                String error = (String)this.third;
                // A null third argument means success: a toast names the source, and the optional
                // follow-up runnable runs. Otherwise the string is the error text, shown in a
                // dialog whose positive button passes the source to a FolderOptionListener.
                if (error == null) {
                    Toast.makeText(settingsActivity, "Conectado con «" + source.name + "»", Toast.LENGTH_LONG).show();
                    final SettingsRunnable settingsRunnable = (SettingsRunnable)this.fifth;
                    if (settingsRunnable != null) {
                        settingsRunnable.run();
                    }
                    return;
                }
                new AlertDialog.Builder(settingsActivity, CastvUi.getAlertDialogTheme()).setTitle("No se pudo conectar").setMessage(error.concat("\n\nRevisa la IP, el nombre de la carpeta compartida, el usuario y la contraseña. Si tu NAS es antiguo, activa «Permitir SMB1»."))
                        .setPositiveButton("Editar", new FolderOptionListener(settingsActivity, source, 3))
                        .setNegativeButton("Cerrar", null).show();
                return;
            default:
                Context context = (Context)this.first;
                String url = (String)this.second;
                String code = (String)this.third;
                String alias = (String)this.fourth;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult)this.fifth;
                try {
                    // Stores "ok" on success, otherwise the error message.
                    String result = ConnectorLink.linkConnector(context, url, code, ((alias != null && !alias.trim().isEmpty()) ? alias.trim() : MediaFileNames.capitalizeWords(Build.MODEL)));
                    ConnectorLink.getPrefs(context).edit().putString("enlace_auto", result == null ? "ok" : result).apply();
                    return;
                } finally {
                    // finish sits in finally so the broadcast's pending result always completes,
                    // even when linking or saving throws.
                    pendingResult.finish();
                }
        }
    }
}

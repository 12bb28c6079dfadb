/*
 * Click handler for ActualizarActivity's two update actions. Both first require
 * ensureInstallPermission to return true and do nothing otherwise.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import app.audio.TaskRunnable;
import mx.elvarix.ckastv.ActualizarActivity;

public final class UpdateClickListener implements View.OnClickListener {
    public final int mode;
    public final ActualizarActivity activity;

    public UpdateClickListener(ActualizarActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ActualizarActivity updateActivity = this.activity;
                if (updateActivity.ensureInstallPermission()) {
                    updateActivity.statusText.setText("Buscando en el NAS…");
                    // Mode 0 shows a searching status and runs TaskRunnable mode 4 on a new
                    // background thread, keeping the NAS lookup off the UI thread.
                    new Thread(new TaskRunnable(4, updateActivity)).start();
                }
                break;
            default:
                ActualizarActivity pickerActivity = this.activity;
                if (pickerActivity.ensureInstallPermission()) {
                    // Other modes open the system document picker filtered to APK files; the
                    // result returns to the activity with request code 7.
                    Intent picker = new Intent("android.intent.action.OPEN_DOCUMENT")
                            .addCategory("android.intent.category.OPENABLE")
                            .setType("application/vnd.android.package-archive");
                    try {
                        pickerActivity.startActivityForResult(picker, 7);
                    } catch (Exception e) {
                        pickerActivity.statusText.setText("Esta TV no tiene selector de archivos. Instala la actualización con la herramienta de PC.");
                    }
                }
                break;
        }
    }
}

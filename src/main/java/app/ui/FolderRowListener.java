/*
 * Opens an options dialog for one library folder when it is clicked. The managed flag, fixed at
 * construction, picks between a limited dialog for connector-managed folders and an editable one.
 * Both dialogs pass the chosen index to FolderOptionListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import mx.elvarix.ckastv.AjustesActivity;

/** Clic en una carpeta de la lista de ajustes: muestra sus opciones (editar, probar, quitar o escanear). */
public final class FolderRowListener implements View.OnClickListener {
    public final AjustesActivity activity; public final boolean managed; public final SmbSource folder;
    public FolderRowListener(AjustesActivity activity, boolean managed, SmbSource folder) {
        this.activity = activity; this.managed = managed; this.folder = folder;
    }
    @Override public final void onClick(View v) {
        AjustesActivity ajustes = activity; SmbSource source = folder;
        if (managed) {
            // Carpeta administrada por el conector: solo probar la conexion o escanear.
            new AlertDialog.Builder(ajustes, CastvUi.getAlertDialogTheme())
                .setTitle(source.name)
                .setMessage("Esta carpeta la administra el conector de CASTV: el usuario y la "
                        + "contrase\u00f1a se guardan cifrados y no se muestran. Para cambiarla o "
                        + "quitarla, hazlo en la p\u00e1gina del conector (Carpetas del NAS) y llega "
                        + "sola a todas las TVs.")
                .setItems(new String[]{"Probar conexi\u00f3n", "Escanear ahora"},
                        new FolderOptionListener(ajustes, source, 1)).show();
        } else {
            // The last argument tells FolderOptionListener which list it serves, since index 0
            // means Editar here but Probar conexión in the managed list.
            new AlertDialog.Builder(ajustes, CastvUi.getAlertDialogTheme())
                .setTitle(source.name)
                .setItems(new String[]{"Editar", "Probar conexi\u00f3n", "Quitar de la biblioteca"},
                        new FolderOptionListener(ajustes, source, 0)).show();
        }
    }
}

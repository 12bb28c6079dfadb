/*
 * Handles the option menus for one NAS folder source. Mode 0 offers edit, test or remove. Mode 1
 * tests the connection at item 0 and starts a library scan for any other item. Mode 2 performs the
 * removal, and any other mode reopens the folder editor. Mode 0 builds a confirmation dialog whose
 * positive button is a new mode 2 listener for the same folder, so a removal needs a second tap.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import mx.elvarix.ckastv.AjustesActivity;

public final class FolderOptionListener implements DialogInterface.OnClickListener {
    public final AjustesActivity activity;
    public final SmbSource folder;
    public final int mode;

    public FolderOptionListener(AjustesActivity activity, SmbSource folder, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.folder = folder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SmbSource source = folder;
        AjustesActivity act = activity;

        switch (mode) {
            case 0:
                if (which == 0) {
                    act.showNasFolderDialog(source);
                } else if (which == 1) {
                    act.testNasConnection(source, null);
                } else {
                    // Any row index other than 0 or 1 is treated as remove. Nothing is deleted
                    // here: only the confirmation's positive button acts, and the negative button
                    // has no listener, so cancel just closes the dialog.
                    DialogInterface.OnClickListener onClick = new FolderOptionListener(act, source, 2);

                    AlertDialog.Builder builder = new AlertDialog.Builder(act, CastvUi.getAlertDialogTheme())
                            .setTitle("¿Quitar «" + source.name + "»?")
                            .setMessage("Se quitan de CASTV las películas o series de esa carpeta. Los archivos del NAS no se tocan.")
                            .setPositiveButton("Quitar", onClick)
                            .setNegativeButton("Cancelar", null);

                    builder.show();
                }
                break;
            case 1:
                if (which == 0) {
                    act.testNasConnection(source, null);
                } else {
                    act.startLibraryScan(false);
                }
                break;
            case 2:
                // Deletes the source row and clears NasClient's caches. It then stores the current
                // time under "fuentes_rev", so that value changes with each removal, and rebuilds
                // the list.
                act.database.deleteSource(source.id);
                NasClient.clearCaches();
                act.settings.putString("fuentes_rev", String.valueOf(System.currentTimeMillis()));
                act.buildSettingsList();
                break;
            default:
                act.showNasFolderDialog(source);
                break;
        }
    }
}

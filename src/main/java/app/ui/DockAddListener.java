/*
 * Handles choices in the dock-editing dialogs of the settings screen, using a shared list of dock
 * entries and a list of available items. Kind 0 appends the chosen item to the dock and saves it;
 * any other kind opens a second dialog for moving the chosen dock entry, which
 * ProfileDialogListener handles with the same lists and index.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

import mx.elvarix.ckastv.AjustesActivity;

public final class DockAddListener implements DialogInterface.OnClickListener {

    public final ArrayList available;
    public final AjustesActivity activity;
    public final ArrayList dock;
    public final int kind;

    /**
     * The dock and available lists are shared with the dialog that created this listener, so the
     * index n must refer to that dialog's item order.
     */
    public DockAddListener(final int kind, final ArrayList dock, final ArrayList available, final AjustesActivity activity) {
        this.kind = kind;
        this.activity = activity;
        this.dock = dock;
        this.available = available;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final ArrayList available = this.available;
        final ArrayList dock = this.dock;
        final AjustesActivity ajustesActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Adding does not check for duplicates, so choosing an entry already on the dock
                // adds it a second time.
                dock.add(((LibraryItem) available.get(n)).packageName);
                final AppSettings settings = ajustesActivity.settings;
                settings.prefs.edit().putString("dock", String.join(",", dock)).apply();
                settings.refresh();
                ajustesActivity.buildSettingsList();
                return;

            default:
                // The four options reach ProfileDialogListener as indexes 0 to 3, together with
                // the index of the dock entry being moved.
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle(AppSettings.shelfLabel((String) dock.get(n))).setItems(new String[]{"Subir", "Bajar", "Hasta arriba", "Hasta abajo"}, new ProfileDialogListener(n, dock, available, ajustesActivity)).show();
        }
    }
}

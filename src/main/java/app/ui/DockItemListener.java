/*
 * Moves or removes one dock entry after an option is chosen in the dock-entry dialog, then saves
 * the dock as a comma-joined string under "dock". It refreshes settings, rebuilds the settings
 * list and reopens the dock dialog so the new order is shown at once.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

import mx.elvarix.ckastv.AjustesActivity;

public final class DockItemListener implements DialogInterface.OnClickListener {

    public final int position;
    public final AjustesActivity activity;
    public final ArrayList dock;

    public DockItemListener(final AjustesActivity activity, final int position, final ArrayList dock) {
        this.activity = activity;
        this.position = position;
        this.dock = dock;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int option) {
        final AjustesActivity ajustesActivity = this.activity;
        final ArrayList dock = this.dock;
        final int position = this.position;
        // 0 moves up, 1 moves down, 2 removes
        if (option == 0 && position > 0) {
            dock.add(position - 1, (String) dock.remove(position));
        } else if (option == 1 && position < dock.size() - 1) {
            dock.add(1 + position, (String) dock.remove(position));
        } else if (option == 2) {
            // Removing does not recheck the index, so it relies on position still being valid in
            // the shared list.
            dock.remove(position);
        }
        final AppSettings settings = ajustesActivity.settings;
        settings.prefs.edit().putString("dock", String.join(",", dock)).apply();
        settings.refresh();
        ajustesActivity.buildSettingsList();
        // The dialog is reopened after the rebuild so it is built from the updated dock list.
        ajustesActivity.showDockAppsDialog();
    }
}

/*
 * Handles a tap on an item in a list dialog, where the tapped item's index selects an entry from
 * the data passed in and the kind decides what that entry means. Kind 0 stores a scan interval and
 * reschedules the scan job, kind 1 applies a genre filter to a list screen, and any other kind
 * launches an Intent from the main screen. The activity and data must have the types the chosen
 * kind casts them to, or the cast fails when the item is tapped.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;

import mx.elvarix.ckastv.AjustesActivity;
import mx.elvarix.ckastv.EscaneoJob;
import mx.elvarix.ckastv.ListaActivity;
import mx.elvarix.ckastv.MainActivity;

public final class DialogItemListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final Object data;
    public final int kind;

    public DialogItemListener(final Activity activity, final Object data, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (this.kind) {
            case 0:
                final AjustesActivity ajustesActivity = (AjustesActivity) this.activity;
                final AppSettings settings = ajustesActivity.settings;
                settings.prefs.edit().putInt("escaneo_horas", ((int[]) this.data)[which]).apply();
                EscaneoJob.scheduleScan(ajustesActivity);
                ajustesActivity.buildSettingsList();
                return;

            case 1:
                final ListaActivity listaActivity = (ListaActivity) this.activity;
                final String genre = (String) ((ArrayList) this.data).get(which);
                listaActivity.genreFilter = genre;
                String label;
                if (genre.isEmpty()) {
                    label = "Todos los géneros";
                } else {
                    label = listaActivity.genreFilter;
                }
                listaActivity.genreLabel.setText(label);
                // The dialog is closed before applyFilters so the refreshed list is not hidden
                // behind it.
                dialogInterface.dismiss();
                listaActivity.applyFilters();
                return;

            default:
                final MainActivity mainActivity = (MainActivity) this.activity;
                final Intent intent = (Intent) ((ArrayList) this.data).get(which);
                mainActivity.launch(intent);
        }
    }
}

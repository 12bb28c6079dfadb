/*
 * Click handler for ListaActivity's option buttons. Mode 0 sets the sort order and any other mode
 * sets the status filter, both from the first element of values. It then highlights the matching
 * option and reapplies the filters.
 */
package app.ui;

import android.view.View;

import mx.elvarix.ckastv.ListaActivity;

public final class SortOptionClickListener implements View.OnClickListener {
    public final int mode;
    public final ListaActivity activity;
    public final String[] values;

    public SortOptionClickListener(ListaActivity activity, String[] values, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.values = values;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            default:
                // Only values[0] is read, so an empty array throws.
                activity.statusFilter = values[0];
                activity.highlightOptions(activity.filterOptions, activity.statusFilter);
                activity.applyFilters();
                break;
            case 0:
                ListaActivity lista = this.activity;
                lista.sortOrder = values[0];
                // The sort choice is saved together with viewMode under lista_vista and
                // lista_orden. The exception is itemType 5, whose order is never written here.
                if (lista.itemType != 5) {
                    lista.settings.prefs.edit()
                            .putString("lista_vista", lista.viewMode)
                            .putString("lista_orden", lista.sortOrder)
                            .apply();
                }
                lista.highlightOptions(lista.sortOptions, lista.sortOrder);
                lista.applyFilters();
                break;
        }
    }
}

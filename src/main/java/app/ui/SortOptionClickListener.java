/*
 * Click handler for ListaActivity's option buttons. Mode 0 sets the sort order and any other mode
 * sets the status filter, both from the first element of values. It then highlights the matching
 * option and reapplies the filters.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;

import mx.elvarix.ckastv.ListaActivity;

public final class SortOptionClickListener implements View.OnClickListener {
    public final int mode;
    public final ListaActivity activity;
    public final String[] values;

    public SortOptionClickListener(ListaActivity listaActivity, String[] strArr, int i) {
        this.mode = i;
        this.activity = listaActivity;
        this.values = strArr;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            default:
                ListaActivity listaActivity = this.activity;
                String[] strArr = this.values;
                // Only strArr[0] is read, so an empty array throws.
                listaActivity.statusFilter = strArr[0];
                listaActivity.highlightOptions(listaActivity.filterOptions, listaActivity.statusFilter);
                listaActivity.applyFilters();
                break;
            case 0:
                ListaActivity listaActivity2 = this.activity;
                String[] strArr2 = this.values;
                listaActivity2.sortOrder = strArr2[0];
                // The sort choice is saved together with viewMode under lista_vista and
                // lista_orden. The exception is itemType 5, whose order is never written here.
                if (listaActivity2.itemType != 5) {
                    ((SharedPreferences) listaActivity2.settings.prefs).edit()
                            .putString("lista_vista", listaActivity2.viewMode)
                            .putString("lista_orden", listaActivity2.sortOrder)
                            .apply();
                }
                listaActivity2.highlightOptions(listaActivity2.sortOptions, listaActivity2.sortOrder);
                listaActivity2.applyFilters();
                break;
        }
    }
}

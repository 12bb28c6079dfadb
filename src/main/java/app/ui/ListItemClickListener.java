/*
 * Handles a tap on a list entry by reading visibleItems at the clicked position, so the adapter's
 * order must match that list.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import mx.elvarix.ckastv.ListaActivity;
import mx.elvarix.ckastv.SerieActivity;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final ListaActivity activity;

    public ListItemClickListener(ListaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        LibraryItem item = (LibraryItem) this.activity.visibleItems.get(position);
        ListaActivity listaActivity = this.activity;
        // Entries with typeCode 4 open SerieActivity with id as the id extra. All others get
        // the detail dialog, passing a mode-1 ListaTask that reloads the items.
        if (item.typeCode == 4) {
            Intent intent = new Intent(listaActivity, SerieActivity.class).putExtra("id", item.id);
            listaActivity.startActivity(intent);
        } else {
            CastvUi.showDetailDialog(listaActivity, item, listaActivity.accentColor, new ListaTask(listaActivity, 1));
        }
    }
}

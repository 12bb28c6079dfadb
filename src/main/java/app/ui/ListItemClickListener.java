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

    public ListItemClickListener(ListaActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void onItemClick(AdapterView view, View view2, int order, long viewType) {
        LibraryItem mediaItem = (LibraryItem) this.activity.visibleItems.get(order);
        ListaActivity listaActivity = this.activity;
        // Entries with itemId 4 open SerieActivity with lastUpdate as the id extra. All others get
        // the detail dialog, passing a mode-1 ListaTask that reloads the items.
        if (mediaItem.itemId == 4) {
            Intent intent = new Intent(listaActivity, SerieActivity.class).putExtra("id", mediaItem.lastUpdate);
            listaActivity.startActivity(intent);
        } else {
            CastvUi.showDetailDialog(listaActivity, mediaItem, listaActivity.accentColor, new ListaTask(listaActivity, 1));
        }
    }
}

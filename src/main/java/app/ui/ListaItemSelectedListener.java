/*
 * Passes grid selection changes on to ListaActivity.selectCard. A card view is passed only while
 * the grid itself has focus. Losing the selection always clears the highlighted card by passing
 * null.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import mx.elvarix.ckastv.ListaActivity;

public final class ListaItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public final ListaActivity activity;

    public ListaItemSelectedListener(ListaActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // When focus is elsewhere, null is passed even though an item is selected, so no card
        // stays highlighted.
        activity.selectCard(activity.gridView.hasFocus() ? view : null);
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView parent) {
        this.activity.selectCard(null);
    }
}

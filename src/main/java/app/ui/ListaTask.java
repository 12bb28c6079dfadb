/*
 * Runnable that runs one of three ListaActivity actions chosen by mode: 0 selects the grid's
 * current card, 1 reloads the items, and any other value reapplies the filters.
 */
package app.ui;

import android.view.View;

import mx.elvarix.ckastv.ListaActivity;

public final class ListaTask implements Runnable {
    public final int mode;
    public final ListaActivity activity;

    public ListaTask(ListaActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ListaActivity target = this.activity;
        switch (this.mode) {
            case 0:
                // selectCard gets null when the grid lacks focus, so a card is taken from the grid
                // only while the grid holds focus.
                boolean hasFocus = target.gridView.hasFocus();
                View selectedView = null;
                if (hasFocus) {
                    selectedView = target.gridView.getSelectedView();
                }
                target.selectCard(selectedView);
                break;
            case 1:
                target.loadItems();
                break;
            default:
                target.applyFilters();
                break;
        }
    }
}

/*
 * Forwards a card click to the presenter's callbacks with the bound item.
 */
package app.ui;

import android.view.View;

// Click de una tarjeta: todas las variantes avisan al callback del presenter con el item.
public final class CardClickListener implements View.OnClickListener {
    public final int action;
    public final CardBuilder presenter;
    public final LibraryItem item;

    /**
     * The item is passed unchanged to playItem on every click, null included.
     */
    public CardClickListener(CardBuilder presenter, LibraryItem item, int action) {
        this.action = action;
        this.presenter = presenter;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Every action value, known or not, ends in the same playItem call, so the action
        // number does not change what a click does.
        switch (action) {
            case 0:
                presenter.callbacks.playItem(this.item);
                return;
            case 1:
                presenter.callbacks.playItem(this.item);
                return;
            default:
            case 2:
                presenter.callbacks.playItem(this.item);
                return;
            case 3:
                presenter.callbacks.playItem(this.item);
                return;
            case 4:
                presenter.callbacks.playItem(this.item);
                return;
            case 5:
            	presenter.callbacks.playItem(this.item);
            	return;
        }
    }
}

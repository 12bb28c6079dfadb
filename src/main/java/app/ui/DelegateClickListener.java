/*
 * Adapts a Runnable to a view click: every kind runs the wrapped action, so the kind only tells
 * one instance from another.
 */
package app.ui;

import android.view.View;

public final class DelegateClickListener implements View.OnClickListener {

    public final int kind;
    public final Runnable action;

    public DelegateClickListener(final Runnable action, final int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                this.action.run();
                return;

            case 1:
                this.action.run();
                return;

            default:
                this.action.run();
        }
    }
}

/*
 * Adapts a Runnable to a view click: every kind runs the wrapped action, so the kind only tells
 * one instance from another. Reading MainActivity.isResumed has no effect on what happens.
 */
package app.ui;

import android.view.View;

import mx.elvarix.ckastv.MainActivity;

public final class DelegateClickListener implements View.OnClickListener {

    public final int kind;
    public final Runnable action;

    public DelegateClickListener(final Runnable action, final int i) {
        this.kind = i;
        this.action = action;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0:
                final boolean isResumed = MainActivity.isResumed;
                this.action.run();
                return;

            case 1:
                final boolean isResumed2 = MainActivity.isResumed;
                this.action.run();
                return;

            default:
                this.action.run();
        }
    }
}

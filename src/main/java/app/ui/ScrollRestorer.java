/*
 * Queues a deferred action whose kind decides how the stored int is used. Kind 0 restores the main
 * screen's vertical scroll offset to that value; other kinds do nothing.
 */
package app.ui;

import mx.elvarix.ckastv.MainActivity;

public final class ScrollRestorer implements Runnable {

    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The int argument is the scroll offset.
     */
    public ScrollRestorer(final int value, final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.mainScroll.scrollTo(0, this.value);
                return;
        }
    }
}

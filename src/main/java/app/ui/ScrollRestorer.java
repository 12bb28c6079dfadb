/*
 * Queues a deferred action whose kind decides how the stored int is used. Kind 0 restores the main
 * screen's vertical scroll offset to that value. Any other kind treats the value as an Android
 * audio focus change code and passes it to the player's focus handling, logging codes it does not
 * recognise.
 */
package app.ui;

import mx.elvarix.ckastv.MainActivity;
import app.text.CountFormatter;

public final class ScrollRestorer implements Runnable {

    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The int argument is the scroll offset or the focus code, depending on the kind.
     */
    public ScrollRestorer(final int value, final int n, final Object target) {
        this.kind = n;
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

            default:
                // Audio focus change delivered to the player
                final y.b_2 listener = (y.b_2) this.target;
                final y.c_2 manager = listener.b;
                manager.getClass();
                handled:
                {
                    unrecognized:
                    {
                        // The codes follow AudioManager: -3 is a transient loss that allows
                        // ducking, -2 a transient loss, -1 a permanent loss and 1 a gain; breaking
                        // out of handled skips the log, and breaking out of unrecognized reaches
                        // it.
                        switch (value) {
                            case -3:
                            case -2:
                                // -3 and -2 share this case label, and only -3 takes this branch,
                                // so -3 only calls b(4) and does not call the player.
                                if (value != -2) {
                                    manager.b(4);
                                    break handled;
                                }
                                final y.v_2 control = manager.c;
                                if (control != null) {
                                    final y.y_2 player = control.a;
                                    player.o0(0, 1, player.p());
                                }
                                manager.b(3);
                                break handled;
                            // For a permanent loss, the player call runs before a() and b(1), and
                            // the player call is skipped when no control object is set.
                            case -1:
                                final y.v_2 control2 = manager.c;
                                if (control2 != null) {
                                    final y.y_2 player2 = control2.a;
                                    player2.o0(-1, 2, player2.p());
                                }
                                manager.a();
                                manager.b(1);
                                break handled;
                            // For a gain, b(2) runs before the player call, the reverse of the
                            // order used for the loss cases.
                            case 1:
                                manager.b(2);
                                final y.v_2 control3 = manager.c;
                                if (control3 != null) {
                                    final y.y_2 player3 = control3.a;
                                    player3.o0(1, 1, player3.p());
                                }
                                break handled;
                            default:
                                break unrecognized;
                        }
                    }
                    final int value2 = this.value;
                    CountFormatter.logWithValue(value2, "Unknown focus change type: ", "AudioFocusManager");
                }
        }
    }
}

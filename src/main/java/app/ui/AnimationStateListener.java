/*
 * Listens to the next-episode countdown (mode 0): a countdown that ends without cancellation plays
 * the next episode if its panel is still visible. On Android a cancelled animation also calls
 * onAnimationEnd, so the cancelled flag set first tells the two endings apart.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import mx.elvarix.ckastv.ReproductorActivity;

/**
 * Escucha de animaciones:
 *  - 0: panel del episodio siguiente del reproductor; al terminar sin
 *    cancelación, con el panel visible, reproduce el episodio siguiente.
 */
public final class AnimationStateListener extends AnimatorListenerAdapter {

    public final int mode;
    public final Object target;
    public boolean cancelled;

    public AnimationStateListener(ReproductorActivity activity) {
        this.mode = 0;
        this.target = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (mode) {
            case 0:
                // In mode 0 the flag is never cleared, so after one cancellation this listener
                // never starts the next episode.
                if (!cancelled) {
                    ReproductorActivity activity = (ReproductorActivity) target;
                    if (activity.nextEpisodePanel.getVisibility() == View.VISIBLE) {
                        activity.playNextEpisode();
                    }
                }
                break;
        }
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        switch (mode) {
            case 0:
                cancelled = true;
                break;
        }
    }
}

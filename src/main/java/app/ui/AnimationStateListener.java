/*
 * One listener class serves two animations, chosen by which constructor is used. In mode 0 a
 * countdown that ends without cancellation plays the next episode if its panel is still visible.
 * In mode 1 the end of an animation sets the state of a k_2 from the animation's final value. On
 * Android a cancelled animation also calls onAnimationEnd, so the cancelled flag set first tells
 * the two endings apart.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import mx.elvarix.ckastv.ReproductorActivity;
import w0.k_2;

/**
 * Escucha de animaciones:
 *  - 0: panel del episodio siguiente del reproductor; al terminar sin
 *    cancelación, con el panel visible, reproduce el episodio siguiente.
 *  - 1: mostrar/ocultar de w0.k_2; al terminar deja el estado final según
 *    el valor de la animación.
 */
public final class AnimationStateListener extends AnimatorListenerAdapter {

    public final int mode;
    public final Object target;
    public boolean cancelled;

    public AnimationStateListener(ReproductorActivity activity) {
        this.mode = 0;
        this.target = activity;
    }

    public AnimationStateListener(k_2 row) {
        this.mode = 1;
        this.target = row;
        this.cancelled = false;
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
            case 1:
                k_2 row = (k_2) target;
                // Mode 1 clears the flag here, so the same listener works again on the next run of
                // the animation.
                if (cancelled) {
                    // A final value of exactly 0f takes the hidden branch; any other value takes
                    // the visible one.
                    cancelled = false;
                } else if ((Float) row.z.getAnimatedValue() == 0f) {
                    // oculta
                    row.A = 0;
                    row.d(0);
                } else {
                    // visible: redibujar
                    row.A = 2;
                    row.s.invalidate();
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
            case 1:
                cancelled = true;
                break;
        }
    }
}

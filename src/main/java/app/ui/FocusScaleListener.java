/*
 * Scales a view up by 8% over 120 ms when it gains focus and back to normal size when it loses it.
 */
package app.ui;

import android.view.View;

/**
 * Animación de escala al recibir foco.
 */
public final class FocusScaleListener implements View.OnFocusChangeListener {

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        v.animate()
                .scaleX(hasFocus ? 1.08f : 1f)
                .scaleY(hasFocus ? 1.08f : 1f)
                .setDuration(120)
                .start();
    }
}

/*
 * Focus handler for a card: it grows the container over 150 ms to the configured scale with a 12
 * dp elevation, frames it with CastvUi.strokedRing in the accent color, and returns it to normal
 * on blur.
 */
package app.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

// Al enfocar, la tarjeta crece a la escala dada y muestra un marco del color de acento;
// el badge opcional solo se ve mientras hay foco.
public final class CardFocusListener implements View.OnFocusChangeListener {
        public final CardBuilder presenter;
        public final TextView badge;
        public final FrameLayout container;
        /**
         * Scale applied while focused; blur always restores 1.0.
         */
        public final float scale;

        public CardFocusListener(CardBuilder presenter, FrameLayout container, float maxScale, TextView badge) {
            this.presenter = presenter;
            this.container = container;
            this.scale = maxScale;
            this.badge = badge;
        }

        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            CardBuilder p = this.presenter;
            this.container.animate().scaleX(hasFocus ? scale : 1.0f).scaleY(hasFocus ? this.scale : 1.0f).translationZ(hasFocus ? CastvUi.dpToPx(p.activity, 12.0f) : 0.0f).setDuration(150L).start();
            this.container.setForeground(hasFocus ? CastvUi.strokedRing(p.activity, 10.0f, p.accentColor) : null);
            // The badge is optional; when present, it turns INVISIBLE without focus and keeps its
            // space.
            if (badge != null) {
                badge.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        }
}

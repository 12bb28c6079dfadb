/*
 * On a focus change, animates a card's container over 150 ms to 1.14 scale and a 12 dp elevation,
 * sets or clears an oval ring in the accent color as its foreground, and shows or hides the label.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

// Al enfocar, la tarjeta se agranda y se eleva, muestra un anillo del color de acento
// y hace visible la etiqueta.
public final class FocusHighlightListener implements View.OnFocusChangeListener {
    public final CardBuilder presenter;
    public final TextView label;
    public final FrameLayout container;

    public FocusHighlightListener(CardBuilder presenter, FrameLayout container, TextView label) {
        this.presenter = presenter;
        this.container = container;
        this.label = label;
    }

    @Override
    public final void onFocusChange(View view, boolean focus) {
        CardBuilder p = this.presenter;
        FrameLayout container = this.container;
        container.animate().scaleX(focus ? 1.14f : 1.0f).scaleY(focus ? 1.14f : 1.0f)
                .translationZ(focus ? CastvUi.dpToPx(p.activity, 12.0f) : 0.0f).setDuration(150L).start();
        // Anillo circular de 3 dp pintado en el foreground
      GradientDrawable ring = new GradientDrawable();
      ring.setShape(GradientDrawable.OVAL);
      ring.setColor(Color.TRANSPARENT);
      ring.setStroke(CastvUi.dpToPx(p.activity, 3.0f), p.accentColor);
        container.setForeground(focus ? ring : null);
      TextView label = this.label;
        // INVISIBLE hides the label but keeps its layout space.
        int visibility = focus ? View.VISIBLE : View.INVISIBLE;
        label.setVisibility(visibility);
    }
}

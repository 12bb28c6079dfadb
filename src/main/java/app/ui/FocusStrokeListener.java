/*
 * Focus handler that scales a view by 6% and raises it 8 dp over 140 ms. It also restyles the
 * border of a separately supplied GradientDrawable, so that border need not be the view's own
 * background.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

// ── Escala y borde al enfocar ─────────────────────────────────────────────
public final class FocusStrokeListener implements View.OnFocusChangeListener {
    public final Context context;
    public final GradientDrawable border;
    public final boolean selected;
    public final int idleColor;

    public FocusStrokeListener(Context context, GradientDrawable border, boolean selected,
                        int accentColor) {
        this.context = context;
        this.border = border;
        this.selected = selected;
        this.idleColor = accentColor;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        view.animate()
                .scaleX(focused ? 1.06F : 1.0F)
                .scaleY(focused ? 1.06F : 1.0F)
                .translationZ(focused ? CastvUi.dpToPx(context, 8.0F) : 0.0F)
                .setDuration(140L)
                .start();

        // The border is 3 dp when focused and 1 dp otherwise. A selected item shows textColor on
        // focus and the accent at rest; an unselected one shows the accent on focus and
        // strokeColor at rest, so focus is visible either way.
        int width = CastvUi.dpToPx(this.context, focused ? 3.0F : 1.0F);
        int color;

        if (focused) {
            if (this.selected) {
                color = CastvUi.textColor;
            } else {
                color = this.idleColor;
            }
        } else if (!this.selected) {
            color = CastvUi.strokeColor;
        } else {
            color = this.idleColor;
        }

        this.border.setStroke(width, color);
    }
}

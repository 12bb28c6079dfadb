/*
 * Focus handler that scales a view by a factor the caller chooses and raises it 8 dp over 140 ms.
 * It then colours the view's GradientDrawable border and finally forwards the event to an optional
 * SeasonFocusListener.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

// ── Escala, elevación y borde al enfocar; luego avisa al delegado ─────────
public final class ScaleFocusListener implements View.OnFocusChangeListener {
    public final float scale;
    public final int strokeColor;
    public final View.OnFocusChangeListener delegate;

    public ScaleFocusListener(float scale, int strokeColor,
                       View.OnFocusChangeListener delegate) {
        this.scale = scale;
        this.strokeColor = strokeColor;
        this.delegate = delegate;
    }

    @Override
    public final void onFocusChange(View v, boolean focused) {
        Context ctx = v.getContext();

        v.animate()
                .scaleX(focused ? this.scale : 1.0F)
                .scaleY(focused ? this.scale : 1.0F)
                .translationZ(focused ? CastvUi.dpToPx(ctx, 8.0F) : 0.0F)
                .setDuration(140L)
                .start();

        // Views with any other background get only the animation. The border is 2.5 dp in the
        // given colour when focused and 1 dp in strokeColor otherwise.
        if (v.getBackground() instanceof GradientDrawable) {
            int width = CastvUi.dpToPx(ctx, focused ? 2.5F : 1.0F);
            int color = focused ? this.strokeColor : CastvUi.strokeColor;

            ((GradientDrawable) v.getBackground()).setStroke(width, color);
        }

        // The delegate runs after the styling and may be null.
        if (this.delegate != null) {
            this.delegate.onFocusChange(v, focused);
        }
    }
}

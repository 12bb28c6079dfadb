/*
 * Focus listener that scales a view up while it has focus and adds a highlight to it. The kind
 * given at construction chooses both the effect and the type that target is cast to. With kind 0,
 * target must be a SettingsPanel; with any other kind, it must be a ReproductorActivity, or the
 * cast fails when focus changes.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import app.settings.SettingsPanel;
import mx.elvarix.ckastv.MainActivity;
import mx.elvarix.ckastv.ReproductorActivity;

// Resalte de foco: acerca la vista y marca el borde o el primer plano.
public final class PanelFocusListener implements View.OnFocusChangeListener {

    public final int kind;
    public final Object target;

    public PanelFocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0: {
                SettingsPanel self = (SettingsPanel) target;
                // Both axes grow to 105% over 120 ms and return to 100% when focus leaves.
                v.animate().scaleX(hasFocus ? 1.05F : 1f)
                        .scaleY(hasFocus ? 1.05F : 1f).setDuration(120L).start();
                // Views with a gradient background get a thicker stroke in the panel's accent
                // color, and a 1 dp stroke with color 0 when focus leaves. Other views are dimmed
                // to 85% alpha instead.
                if (v.getBackground() instanceof GradientDrawable) {
                    ((GradientDrawable) v.getBackground()).setStroke(
                            CastvUi.dpToPx((MainActivity) self.owner, hasFocus ? 2.5f : 1f),
                            hasFocus ? self.accentColor : 0);
                } else {
                    v.setAlpha(hasFocus ? 1f : 0.85f);
                }
                return;
            }
            default: {
                ReproductorActivity activity = (ReproductorActivity) target;
                v.animate().scaleX(hasFocus ? 1.04F : 1f)
                        .scaleY(hasFocus ? 1.04F : 1f).setDuration(120L).start();
                // The outline foreground is removed when focus leaves, so only the focused view
                // shows it.
                v.setForeground(hasFocus ? CastvUi.strokedRing(activity, 18.0F, Color.WHITE) : null);
                return;
            }
        }
    }
}

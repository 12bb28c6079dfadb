/*
 * Restyles a shared GradientDrawable border on focus changes and, for some kinds, scales the view
 * over 120 ms. The kind given at construction also fixes which activity type the stored Activity
 * must be. Kinds 0 to 2 cast it to ReproductorActivity and any other kind casts it to
 * MainActivity, so a mismatch throws ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.media3.ui.PlayerView;

import mx.elvarix.ckastv.MainActivity;
import mx.elvarix.ckastv.ReproductorActivity;

public final class FocusBorderListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Activity activity; 
    public final GradientDrawable border;

    public FocusBorderListener(Activity activity, GradientDrawable border, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.border = border;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {       
        switch (this.kind) {
            case 0: {
                ReproductorActivity player = (ReproductorActivity) this.activity;
                // Grows the focused view to 104% and thickens the stroke from 1 dp to 2.5 dp,
                // converted to pixels through dpToPx with the activity.
                v.animate().scaleX(hasFocus ? 1.04f : 1.0f).scaleY(hasFocus ? 1.04f : 1.0f).setDuration(120L).start();
                this.border.setStroke(CastvUi.dpToPx(player, hasFocus ? 2.5f : 1.0f), hasFocus ? Color.WHITE : 1728053247);
                return;
            }
            
            case 1: {
                ReproductorActivity player = (ReproductorActivity) this.activity;
                this.border.setStroke(CastvUi.dpToPx(player, hasFocus ? 2.5f : 1.0f), hasFocus ? Color.WHITE : 1728053247);
                // Besides the stroke, this kind also swaps the fill color, so the drawable's
                // background changes with focus.
                this.border.setColor(hasFocus ? 1728053247 : 872415231);
                return;
            }
            
            case 2: {
                ReproductorActivity player = (ReproductorActivity) this.activity;
                this.border.setStroke(CastvUi.dpToPx(player, hasFocus ? 2.5f : 1.0f), hasFocus ? Color.WHITE : 1728053247);
                // Only gaining focus triggers the player view call; losing focus just resets the
                // stroke.
                if (hasFocus) {
                    PlayerView playerView = player.playerView;
                    playerView.showController();
                    return;
                }
                return;
            }
            
            default: {
                MainActivity main = (MainActivity) this.activity;
                // Main-screen items grow to 110% and take the activity's accentColor with a 2.5 dp
                // stroke when focused. When not focused they drop back to a 2 dp stroke with color
                // 0.
                float scale = hasFocus ? 1.1f : 1.0f;
                v.animate().scaleX(scale).scaleY(hasFocus ? 1.1f : 1.0f).setDuration(120L).start();
                this.border.setStroke(CastvUi.dpToPx(main, hasFocus ? 2.5f : 2.0f), hasFocus ? main.accentColor : 0);
                return;
            }
        }
    }
}

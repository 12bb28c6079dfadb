/*
 * Follows the player controller's visibility. Kind 4 shows the player's info panel (title and the
 * format and sleep buttons) with the controller, and hides it with the controller unless the panel
 * holds the focus.
 */
package callbacks;

import android.view.View;

import androidx.media3.ui.PlayerView;

import mx.elvarix.ckastv.ReproductorActivity;

public final class ControlsVisibilityListener implements PlayerView.ControllerVisibilityListener {
    public final int kind;
    public final ReproductorActivity activity;

    public ControlsVisibilityListener(int kind, ReproductorActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        if (kind == 4) {
            if (visibility == View.VISIBLE) {
                activity.infoPanel.setVisibility(View.VISIBLE);
            } else if (!activity.infoPanel.hasFocus()) {
                activity.infoPanel.setVisibility(View.GONE);
            }
        }
    }
}

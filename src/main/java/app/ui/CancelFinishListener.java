/*
 * Finishes the player activity when its dialog is cancelled, for example with the back key, so the
 * player screen closes along with it.
 */
package app.ui;

import android.content.DialogInterface;

import mx.elvarix.ckastv.ReproductorActivity;

public final class CancelFinishListener implements DialogInterface.OnCancelListener {
    public final ReproductorActivity player;

    public CancelFinishListener(ReproductorActivity reproductorActivity) {
        this.player = reproductorActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.player.finish();
    }
}

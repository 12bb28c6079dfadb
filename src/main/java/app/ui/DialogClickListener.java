/*
 * Handles the buttons of an item dialog. Each kind first dismisses the dialog, then either
 * launches the player for the item or opens SerieActivity. Kinds 0 and 1 differ only in the
 * boolean passed to ReproductorActivity.launch.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import mx.elvarix.ckastv.ReproductorActivity;
import mx.elvarix.ckastv.SerieActivity;

public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;
    public final Activity activity;
    public final LibraryItem item;

    public DialogClickListener(Dialog dialog, Activity activity, LibraryItem item, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        Activity context;
        switch (this.kind) {
            case 0:
                this.dialog.dismiss();
                ReproductorActivity.launch(this.activity, this.item, false);
                return;
            
            case 1:
                this.dialog.dismiss();
                ReproductorActivity.launch(this.activity, this.item, true);
                return;
            
            default:
                this.dialog.dismiss();
                context = this.activity;
                // Any kind other than 0 or 1 lands here; the id extra is taken from the item's
                // duration field.
                context.startActivity(new Intent(context, SerieActivity.class).putExtra("id", this.item.seriesId));
                return;
                
        }
    }
}

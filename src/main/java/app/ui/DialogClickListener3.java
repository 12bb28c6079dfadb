package app.ui;

import android.content.DialogInterface;
import java.util.ArrayList;
import mx.elvarix.ckastv.AjustesActivity;

/** The name the shelf-order dialog calls DockAddListener by (kind 1 moves a shelf). */
public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final DockAddListener target;

    public DialogClickListener3(int kind, ArrayList dock, ArrayList available, AjustesActivity activity) {
        target = new DockAddListener(kind, dock, available, activity);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        target.onClick(dialog, which);
    }
}

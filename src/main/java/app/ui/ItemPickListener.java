package app.ui;

import android.content.DialogInterface;
import java.util.ArrayList;
import mx.elvarix.ckastv.AjustesActivity;

/** The name the dock dialog calls DockAddListener by (kind 0 appends an app to the dock). */
public final class ItemPickListener implements DialogInterface.OnClickListener {
    public final DockAddListener target;

    public ItemPickListener(int kind, ArrayList dock, ArrayList available, AjustesActivity activity) {
        target = new DockAddListener(kind, dock, available, activity);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        target.onClick(dialog, which);
    }
}

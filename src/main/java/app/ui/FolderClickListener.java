package app.ui;

import android.content.DialogInterface;
import mx.elvarix.ckastv.AjustesActivity;

/** The name the connection-test dialog calls FolderOptionListener by (mode 3 reopens the editor). */
public final class FolderClickListener implements DialogInterface.OnClickListener {
    public final FolderOptionListener target;

    public FolderClickListener(AjustesActivity activity, SmbSource folder, int mode) {
        target = new FolderOptionListener(activity, folder, mode);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        target.onClick(dialog, which);
    }
}

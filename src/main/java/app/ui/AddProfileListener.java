package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

/** The name the settings and profile dialogs call SettingsDialogListener by. */
public final class AddProfileListener implements DialogInterface.OnClickListener {
    public final SettingsDialogListener target;

    public AddProfileListener(Activity activity, Object items, Object selection, Object other, int mode) {
        target = new SettingsDialogListener(activity, items, selection, other, mode);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        target.onClick(dialog, which);
    }
}

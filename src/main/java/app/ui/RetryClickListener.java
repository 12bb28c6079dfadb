package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import mx.elvarix.ckastv.AjustesActivity;

/** The name the settings rows call SettingsClickListener by; every click goes to it. */
public final class RetryClickListener implements DialogInterface.OnClickListener {
    public final SettingsClickListener target;

    public RetryClickListener(Activity activity, int mode) {
        target = new SettingsClickListener(activity, mode);
    }

    public RetryClickListener(AjustesActivity activity, String[][] options) {
        target = new SettingsClickListener(activity, options);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        target.onClick(dialog, which);
    }
}

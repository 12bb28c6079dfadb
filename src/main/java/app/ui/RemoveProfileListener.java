package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import java.util.ArrayList;

/** The name the profile picker calls ConfirmClickListener by (mode 1 removes the tapped profile). */
public final class RemoveProfileListener implements DialogInterface.OnClickListener {
    public final ConfirmClickListener target;

    public RemoveProfileListener(Activity activity, ArrayList<?> list, Object other, int mode) {
        target = new ConfirmClickListener(activity, list, other, mode);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        target.onClick(dialog, which);
    }
}

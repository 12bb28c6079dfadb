/*
 * Copies each toggle of a multi-choice dialog into a shared boolean array at the row's index, so
 * the positive-button handler can read the final selection from the same array. The array needs
 * one slot per dialog row.
 */
package app.ui;

import android.content.DialogInterface;

public final class ChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;
    public final int mode;

    public ChoiceListener(boolean[] checked, int mode) {
        this.mode = mode;
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {

        switch (mode) {
            case 0:
                checked[which] = isChecked;
                break;
            default:
                checked[which] = isChecked;
                break;
        }
    }
}

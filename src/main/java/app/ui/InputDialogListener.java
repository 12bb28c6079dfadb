/*
 * Handles the positive button of the text-entry dialogs in AjustesActivity. The action code picks
 * the branch: save a profile name, store a TMDB key, or save a name and then open the image
 * picker. Every branch reads the one EditText given at construction, trimmed, when the button is
 * pressed.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import mx.elvarix.ckastv.AjustesActivity;

public final class InputDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final AjustesActivity activity;
    public final EditText input;

    public InputDialogListener(AjustesActivity activity, EditText input, int action) {
        this.action = action;
        this.activity = activity;
        this.input = input;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        EditText editText = this.input;
        AjustesActivity ajustesActivity = this.activity;
        switch (this.action) {
            case 0:
                // The trimmed text is saved with its words capitalised; empty input is not checked
                // for and is saved as is.
                CastvUi.saveProfileName(ajustesActivity, MediaFileNames.capitalizeWords(editText.getText().toString().trim()));
                ajustesActivity.buildSettingsList();
                return;
            case 1:
                String key = editText.getText().toString().trim();
                // Blank input leaves the stored key untouched. This is why the TMDB dialog can say
                // that leaving the field empty keeps the current key.
                if (!key.isEmpty()) {
                    ajustesActivity.settings.prefs.edit().putString("tmdb", AppSettings.encodeSecret(key.trim())).apply();
                    // The stored copy goes through AppSettings.encodeSecret, while TmdbKeySaver on
                    // its own thread gets the plain trimmed text. That thread runs apart from the
                    // rebuild below, which does not wait for it.
                    new Thread(new TmdbKeySaver(ajustesActivity, key, 0)).start();
                }
                ajustesActivity.buildSettingsList();
                return;
            default:
                CastvUi.saveProfileName(ajustesActivity, MediaFileNames.capitalizeWords(editText.getText().toString().trim()));
                try {
                    // The name is saved before the picker opens, so it stays even if picking fails
                    // or is cancelled. Request code 21 identifies this result when it comes back
                    // to the activity.
                    ajustesActivity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("image/*"), 21);
                    return;
                } catch (Exception unused) {
                    // The catch covers devices that have no document picker.
                    Toast.makeText(ajustesActivity, "Esta TV no tiene selector de archivos", Toast.LENGTH_LONG).show();
                    return;
                }
        }
    }
}

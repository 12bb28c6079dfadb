/*
 * Dialog OK handler that turns the NAS form into a new SmbSource, reusing the edited source's id
 * and normalizing the host, share and path text. A source with both host and share is saved, the
 * NAS caches are cleared, the settings list is rebuilt and a connection test starts. Otherwise a
 * toast asks for them and the folder dialog reopens with the entered values.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import mx.elvarix.ckastv.AjustesActivity;

public final class SaveSettingsListener implements DialogInterface.OnClickListener {
    public final AjustesActivity activity;
    public final SmbSource server;
    public final RadioGroup protocolGroup;
    public final RadioButton shareRadio;
    public final EditText hostField;
    public final EditText folderField;
    public final EditText subfolderField;
    public final EditText userField;
    public final EditText passwordField;
    public final CheckBox hiddenCheck;
    public final EditText nameField;

    public SaveSettingsListener(AjustesActivity ajustesActivity, SmbSource smb, RadioGroup radioGroup, RadioButton radioButton,
                                EditText editText, EditText editText2, EditText editText3,
                                EditText editText5, EditText editText6, CheckBox check, EditText editText9) {
        this.activity = ajustesActivity;
        this.server = smb;
        this.protocolGroup = radioGroup;
        this.shareRadio = radioButton;
        this.hostField = editText;
        this.folderField = editText2;
        this.subfolderField = editText3;
        this.userField = editText5;
        this.passwordField = editText6;
        this.hiddenCheck = check;
        this.nameField = editText9;
    }

    @Override
    public final void onClick(DialogInterface ei, int i) {
        AjustesActivity activity = this.activity;
        SmbSource smb4 = new SmbSource();
        smb4.id = server.id;
        // The type is series when shareRadio is the checked button, otherwise peliculas.
        smb4.type = protocolGroup.getCheckedRadioButtonId() == shareRadio.getId() ? "series" : "peliculas";
        smb4.host = hostField.getText().toString().trim().replace("\\", "").replace("smb:", "").replace("/", "");
        // Backslashes become slashes and the edge slashes are stripped. If a slash remains, the
        // first segment is the share and the rest goes before the subfolder. Example: folder
        // \Media\Pelis\ with subfolder HD gives share Media and path Pelis/HD.
        String replaceAll = folderField.getText().toString().trim().replace("\\", "/").replaceAll("^/+|/+$", "");
        smb4.share = replaceAll;
        String subfolder = subfolderField.getText().toString().trim().replace("\\", "/").replaceAll("^/+|/+$", "");
        if (replaceAll.contains("/")) {
            String share = smb4.share;
            String substring = share.substring(share.indexOf(47) + 1);
            String share2 = smb4.share;
            smb4.share = share2.substring(0, share2.indexOf(47));
            smb4.path = substring + (!subfolder.isEmpty() ? "/" + subfolder : "");
        } else {
            // With no slash in the folder, the path is just the cleaned subfolder.
            smb4.path = subfolder;
        }
        smb4.user = userField.getText().toString().trim();
        // Unlike the other fields, the password is not trimmed, so surrounding spaces are kept.
        smb4.password = passwordField.getText().toString();
        smb4.useSmb1 = hiddenCheck.isChecked();
        String editText2 = nameField.getText().toString().trim();
        // An empty name defaults to the type label plus the share, for example Series · Media,
        // before capitalizeWords runs.
        String str3 = editText2.isEmpty() ? ((!"series".equals(smb4.type)) ? "Películas" : "Series") + " · " + smb4.share : editText2;
        smb4.name = MediaFileNames.capitalizeWords(str3);
        if (!smb4.host.isEmpty() && !smb4.share.isEmpty()) {
            activity.database.saveSource(smb4);
            NasClient.clearCaches();
            activity.buildSettingsList();
            activity.testNasConnection(smb4, new SettingsRunnable(activity, 0));
        } else {
            Toast.makeText(activity, "Escribe el servidor y la carpeta compartida", 1).show();
            activity.showNasFolderDialog(smb4);
        }
    }
}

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
    public final SmbSource source;
    public final RadioGroup typeGroup;
    public final RadioButton seriesButton;
    public final EditText hostField;
    public final EditText folderField;
    public final EditText subfolderField;
    public final EditText userField;
    public final EditText passwordField;
    public final CheckBox smb1Check;
    public final EditText nameField;

    public SaveSettingsListener(AjustesActivity activity, SmbSource source, RadioGroup typeGroup, RadioButton seriesButton,
                                EditText hostInput, EditText shareInput, EditText subfolderInput,
                                EditText userInput, EditText passwordInput, CheckBox smb1Box, EditText nameInput) {
        this.activity = activity;
        this.source = source;
        this.typeGroup = typeGroup;
        this.seriesButton = seriesButton;
        this.hostField = hostInput;
        this.folderField = shareInput;
        this.subfolderField = subfolderInput;
        this.userField = userInput;
        this.passwordField = passwordInput;
        this.smb1Check = smb1Box;
        this.nameField = nameInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SmbSource saved = new SmbSource();
        saved.id = source.id;
        // The type is series when shareRadio is the checked button, otherwise peliculas.
        saved.type = typeGroup.getCheckedRadioButtonId() == seriesButton.getId() ? "series" : "peliculas";
        saved.host = hostField.getText().toString().trim().replace("\\", "").replace("smb:", "").replace("/", "");
        // Backslashes become slashes and the edge slashes are stripped. If a slash remains, the
        // first segment is the share and the rest goes before the subfolder. Example: folder
        // \Media\Pelis\ with subfolder HD gives share Media and path Pelis/HD.
        String folder = folderField.getText().toString().trim().replace("\\", "/").replaceAll("^/+|/+$", "");
        saved.share = folder;
        String subfolder = subfolderField.getText().toString().trim().replace("\\", "/").replaceAll("^/+|/+$", "");
        if (folder.contains("/")) {
            String share = saved.share;
            String rest = share.substring(share.indexOf('/') + 1);
            String sharePath = saved.share;
            saved.share = sharePath.substring(0, sharePath.indexOf('/'));
            saved.path = rest + (!subfolder.isEmpty() ? "/" + subfolder : "");
        } else {
            // With no slash in the folder, the path is just the cleaned subfolder.
            saved.path = subfolder;
        }
        saved.user = userField.getText().toString().trim();
        // Unlike the other fields, the password is not trimmed, so surrounding spaces are kept.
        saved.password = passwordField.getText().toString();
        saved.useSmb1 = smb1Check.isChecked();
        String typedName = nameField.getText().toString().trim();
        // An empty name defaults to the type label plus the share, for example Series · Media,
        // before capitalizeWords runs.
        String name = typedName.isEmpty() ? ((!"series".equals(saved.type)) ? "Películas" : "Series") + " · " + saved.share : typedName;
        saved.name = MediaFileNames.capitalizeWords(name);
        if (!saved.host.isEmpty() && !saved.share.isEmpty()) {
            activity.database.saveSource(saved);
            NasClient.clearCaches();
            activity.buildSettingsList();
            activity.testNasConnection(saved, new SettingsRunnable(activity, 0));
        } else {
            Toast.makeText(activity, "Escribe el servidor y la carpeta compartida", Toast.LENGTH_LONG).show();
            activity.showNasFolderDialog(saved);
        }
    }
}

/*
 * Handles the taps in the settings dialogs. Each instance is bound to one owning activity and a
 * mode fixed at construction, and onClick switches on that mode to write a preference, clear state
 * or launch a screen. Every mode except the default casts the owner to AjustesActivity, so the
 * mode must match the activity passed in. The default mode expects a ReproductorActivity and
 * finishes it. Most branches end by rebuilding the settings list or recreating the activity, so
 * the screen shows the new values.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import mx.elvarix.ckastv.AjustesActivity;
import mx.elvarix.ckastv.EscaneoJob;
import mx.elvarix.ckastv.ReproductorActivity;

public final class SettingsClickListener implements android.content.DialogInterface.OnClickListener {
    public final Activity activity;
    public final int mode;

    public SettingsClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Always uses mode 0, the aspect-format picker. The options array is not stored, because mode
     * 0 reads ReproductorActivity.ASPECT_MODES directly, so the dialog rows must be in the same
     * order as that array.
     */
    public SettingsClickListener(AjustesActivity activity, String[][] options) {
        mode = 0;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity owner = activity;

        switch (mode) {
            case 0:
                AjustesActivity instance = (AjustesActivity) owner;
                final String[][] aspectModes = ReproductorActivity.ASPECT_MODES;
                // which is the tapped row index, and column 0 of that row is the value stored
                // under "formato_video". For example, tapping the third row stores
                // ASPECT_MODES[2][0].
                instance.settings.putString("formato_video", aspectModes[which][0]);
                // The dialog is dismissed before the rebuild, so the list is redrawn without the
                // dialog on top.
                dialog.dismiss();
                instance.buildSettingsList();
                break;
            case 1:
                AjustesActivity self = (AjustesActivity) owner;
                ConnectorLink.unlink(self);
                self.buildSettingsList();
                break;
            case 2:
                AjustesActivity ajustesActivity = (AjustesActivity) owner;
                AppSettings appSettings = ajustesActivity.settings;
                // "rev" and "tmdb" are read before clear(), since clear() would drop them too.
                // They are the only values carried through the reset.
                int rev = appSettings.prefs.getInt("rev", 0);
                SharedPreferences sharedPrefs = appSettings.prefs;
                String token = sharedPrefs.getString("tmdb", "");
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.clear();
                editor.putString("tmdb", token);
                // rev grows by one on each reset, for example 3 becomes 4, so code comparing
                // against the stored rev sees each reset as a change.
                editor.putInt("rev", rev + 1);
                editor.apply();
                // The avatar file is not a preference, so it is deleted separately, and the result
                // of delete is ignored.
                CastvUi.getProfileAvatarFile(ajustesActivity).delete();
                EscaneoJob.scheduleScan(ajustesActivity);
                Toast.makeText(ajustesActivity, "CASTV quedó como de fábrica", Toast.LENGTH_SHORT).show();
                // The activity is recreated rather than only rebuilding the list, because the
                // cleared preferences include values such as the theme that apply to the whole
                // activity.
                ajustesActivity.recreate();
                break;
            case 3:
                AjustesActivity current = (AjustesActivity) owner;
                SharedPreferences p = current.settings.prefs;
                // Writes the encoded form of an empty string under "tmdb" instead of removing the
                // key.
                p.edit().putString("tmdb", AppSettings.encodeSecret("")).apply();
                current.buildSettingsList();
                break;
            case 4:
                AjustesActivity a = (AjustesActivity) owner;
                try {
                    // If launching this action throws, the catch shows a long toast instead of
                    // letting the exception escape.
                    a.startActivity(new Intent("android.settings.HOME_SETTINGS"));
                }
                catch (Exception e) {
                    Toast.makeText(a, "Esta TV no tiene selector de inicio: usa EJECUTAR-restaurar.bat", Toast.LENGTH_LONG).show();
                }
                break;
            case 5:
                ((AjustesActivity) owner).showMoveShelfDialog();
                break;
            case 6:
                AjustesActivity activity = (AjustesActivity) owner;
                // Column 0 of the chosen CastvUi.themes row is the stored value. The activity is
                // recreated so the new theme is applied.
                activity.settings.putString("tema", (String) CastvUi.themes[which][0]);
                dialog.dismiss();
                activity.recreate();
                break;
            case 7:
                AjustesActivity ctx = (AjustesActivity) owner;
                // "perfil_rev" is set to the current time only when the file was really deleted.
                // If delete returns false, nothing is stored and the list is not rebuilt.
                if (CastvUi.getProfileAvatarFile(ctx).delete()) {
                    ctx.settings.putString("perfil_rev", String.valueOf(System.currentTimeMillis()));
                    ctx.buildSettingsList();
                }
                break;
            case 8:
                AjustesActivity act = (AjustesActivity) owner;
                // which indexes themeColors directly, so the dialog must list the colors in the
                // same order as that array.
                act.settings.putString("acento", AjustesActivity.THEME_COLORS[which]);
                act.recreate();
                break;
            case 9:
                ((AjustesActivity) owner).buildSettingsList();
                break;
            default:
                ((ReproductorActivity) owner).finish();
                break;
        }
    }
}

/*
 * Turns each tap on a settings row into the matching AjustesActivity action, chosen by an integer
 * code fixed when the listener is created. Simple toggles write one key through the activity's
 * settings object and then call buildSettingsList, so the row shows the new value. Richer choices
 * open an AlertDialog whose buttons hand the dialog's arrays, lists or EditTexts to listeners such
 * as ConfirmClickListener, SettingsDialogListener, DialogItemListener, SettingsClickListener and
 * InputDialogListener, which do the saving. Slow work goes to SettingsRunnable on a new thread or
 * to startLibraryScan.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import mx.elvarix.ckastv.ActualizarActivity;
import mx.elvarix.ckastv.AjustesActivity;
import mx.elvarix.ckastv.ReproductorActivity;

/**
 * One instance serves one settings row, and action picks the branch in onClick. Codes 0 to 21 have
 * their own case, and every other value, negative ones included, falls into the engine toggle.
 */
public final class AjustesClickListener implements View.OnClickListener {
    public final int action;
    public final AjustesActivity activity;

    /**
     * Nothing is checked or computed here: an action with no case of its own simply gets the
     * default branch.
     */
    public AjustesClickListener(AjustesActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AjustesActivity ajustesActivity = this.activity;
        switch (this.action) {
            case 0:
                ajustesActivity.showDockAppsDialog();
                return;
            case 1:
                // Each shelf gets a label and a checked flag at the same index, so both arrays
                // stay aligned with visibleShelves.
                ArrayList visibleShelves = ajustesActivity.settings.getShelves();
                String[] labels = new String[visibleShelves.size()];
                boolean[] checked = new boolean[visibleShelves.size()];
                for (int index = 0; index < visibleShelves.size(); index++) {
                    labels[index] = AppSettings.shelfLabel((String) visibleShelves.get(index));
                    checked[index] = ajustesActivity.settings.isShelfVisible((String) visibleShelves.get(index));
                }
                // The same array is given to the dialog and to the save listener. Android's
                // multi-choice dialog writes each toggle back into that array, so Guardar sees the
                // edited flags. The neutral button hands off to SettingsClickListener code 5 instead
                // of saving.
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("Cintas visibles en el inicio").setMultiChoiceItems(labels, checked, new ChoiceListener(checked, 0)).setPositiveButton("Guardar", new ConfirmClickListener(ajustesActivity, visibleShelves, checked, 0)).setNeutralButton("Cambiar orden", new SettingsClickListener(ajustesActivity, 5)).setNegativeButton("Cancelar", null).show();
                return;
            case 2:
                // An app starts out checked when its packageName appears in the saved video-apps list.
                // titles, flags and launcherApps share indexes, and SettingsDialogListener code 2 gets
                // all three so it can map checked rows back to apps.
                ArrayList launcherApps = CastvUi.getLauncherApps(ajustesActivity, new ArrayList());
                ArrayList dockApps = ajustesActivity.settings.getVideoApps();
                String[] titles = new String[launcherApps.size()];
                boolean[] flags = new boolean[launcherApps.size()];
                for (int index = 0; index < launcherApps.size(); index++) {
                    titles[index] = ((LibraryItem) launcherApps.get(index)).title;
                    flags[index] = dockApps.contains(((LibraryItem) launcherApps.get(index)).packageName);
                }
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("Tus apps de video").setMultiChoiceItems(titles, flags, new ChoiceListener(flags, 1)).setPositiveButton("Guardar", new SettingsDialogListener(ajustesActivity, dockApps, launcherApps, flags, 2)).setNegativeButton("Cancelar", null).show();
                return;
            case 3:
                // A missing "fondo" key reads as "mosaico", so the first tap always stores
                // "fanart". After that the value flips between the two.
                ajustesActivity.settings.putString("fondo", "mosaico".equals(ajustesActivity.settings.prefs.getString("fondo", "mosaico")) ? "fanart" : "mosaico");
                ajustesActivity.buildSettingsList();
                return;
            case 4:
                Toast.makeText(ajustesActivity, "Reportando al conector…", Toast.LENGTH_SHORT).show();
                // The report runs on its own thread so the UI thread is not blocked. The toast
                // only says it has started and gives no result.
                new Thread(new SettingsRunnable(ajustesActivity, 1)).start();
                return;
            case 5:
                // Unlinking happens only through the positive button (SettingsClickListener code 1);
                // Cancelar just closes the dialog.
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("¿Desvincular?").setMessage("Para volver a vincularla necesitarás un código nuevo del panel.").setPositiveButton("Desvincular", new SettingsClickListener(ajustesActivity, 1)).setNegativeButton("Cancelar", null).show();
                return;
            case 6:
                LinearLayout form = new LinearLayout(ajustesActivity);
                form.setOrientation(LinearLayout.VERTICAL);
                form.setPadding(CastvUi.dpToPx(ajustesActivity, 22.0f), CastvUi.dpToPx(ajustesActivity, 4.0f), CastvUi.dpToPx(ajustesActivity, 22.0f), 0);
                // The address field is prefilled with the saved connector URL and falls back to
                // the placeholder address when none is stored.
                EditText urlField = ajustesActivity.addTextField(form, "Dirección del conector", ConnectorLink.getConnectorUrl(ajustesActivity).isEmpty() ? "https://conector.example" : ConnectorLink.getConnectorUrl(ajustesActivity), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "https://conector.example");
                // The number class brings up a numeric keypad for the code.
                EditText codeField = ajustesActivity.addTextField(form, "Código de 6 dígitos (panel › Vincular TV)", "", InputType.TYPE_CLASS_NUMBER, "123456");
                // The default name is the device model with its words capitalised.
                EditText nameField = ajustesActivity.addTextField(form, "Nombre de esta TV", MediaFileNames.capitalizeWords(Build.MODEL), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Ej. Sala");
                // The three EditTexts go to SettingsDialogListener code 1, which reads them only when
                // Vincular is pressed, so it sees what the user typed.
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("Vincular con el conector").setMessage("En el panel del conector entra a «Vincular TV», genera un código y escríbelo aquí. Sirve una vez y vence en 15 minutos.").setView(form).setPositiveButton("Vincular", new SettingsDialogListener(ajustesActivity, urlField, codeField, nameField, 1)).setNegativeButton("Cancelar", null).show();
                return;
            case 7:
                // The folder dialog always starts from a newly constructed FolderEntry, not from a
                // stored one.
                ajustesActivity.showNasFolderDialog(new SmbSource());
                return;
            case 8:
                try {
                    // The catch covers devices with no activity for the system settings action,
                    // which would otherwise throw; the user sees a toast instead.
                    ajustesActivity.startActivity(new Intent("android.settings.SETTINGS"));
                    return;
                } catch (Exception unused) {
                    Toast.makeText(ajustesActivity, "No se pudo abrir", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 9:
                ajustesActivity.startActivity(new Intent(ajustesActivity, ActualizarActivity.class));
                return;
            case 10:
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("¿Restablecer CASTV de fábrica?").setMessage("Se regresan el tema, los colores, el dock, los íconos, las vistas y el formato del video a como venían. Tu biblioteca, el avance de lo que has visto, las carpetas del NAS y la clave de TMDB se conservan.").setPositiveButton("Restablecer", new SettingsClickListener(ajustesActivity, 2)).setNegativeButton("Cancelar", null).show();
                return;
            case 11:
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("Volver al inicio original").setMessage("Para regresar el inicio que traía la TV:\n\n1. En tu computadora abre la carpeta del instalador de CASTV.\n2. Ejecuta EJECUTAR-restaurar.bat con la TV encendida.\n3. Elige si también quieres desinstalar CASTV.\n\nPor seguridad, Android no permite que una app reactive el inicio original por sí sola; solo se puede desde la computadora (depuración por red).").setPositiveButton("Entendido", null).setNeutralButton("Elegir inicio", new SettingsClickListener(ajustesActivity, 4)).show();
                return;
            case 12:
                // Codes 12 and 13 both call startLibraryScan and differ only in the flag passed.
                ajustesActivity.startLibraryScan(false);
                return;
            case 13:
                ajustesActivity.startLibraryScan(true);
                return;
            case 14:
                // The labels and the int array line up by index, so choosing "Cada 6 horas" passes
                // 6 and "Desactivado" passes 0. Both arrays must keep the same length and order.
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("Escaneo automático").setItems(new String[]{"Cada hora", "Cada 3 horas", "Cada 6 horas", "Cada 12 horas", "Una vez al día", "Desactivado"}, new DialogItemListener(ajustesActivity, new int[]{1, 3, 6, 12, 24, 0}, 0)).show();
                return;
            case 15:
                LinearLayout keyForm = new LinearLayout(ajustesActivity);
                keyForm.setOrientation(LinearLayout.VERTICAL);
                keyForm.setPadding(CastvUi.dpToPx(ajustesActivity, 22.0f), 0, CastvUi.dpToPx(ajustesActivity, 22.0f), 0);
                // The password variation masks the key. The
                // field always starts empty, and the hint changes with whether a stored key
                // decodes to a non-empty value. InputDialogListener code 1 ignores blank input,
                // so leaving the field empty keeps the current key. Borrar clave goes to
                // SettingsClickListener code 3.
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("Clave de TMDB").setMessage("Con ella CASTV completa sinopsis, pósters, fondos y episodios en español cuando el NAS no tiene NFO. Créala gratis en themoviedb.org › Ajustes › API. Se guarda cifrada en la TV.").setView(keyForm).setPositiveButton("Guardar", new InputDialogListener(ajustesActivity, ajustesActivity.addTextField(keyForm, "Clave de API (v3) o token de lectura (v4)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, AppSettings.decodeSecret(ajustesActivity.settings.prefs.getString("tmdb", "")).isEmpty() ? "Pega aquí tu clave" : "Deja vacío para conservar la actual"), 1)).setNeutralButton("Borrar clave", new SettingsClickListener(ajustesActivity, 3)).setNegativeButton("Cancelar", null).show();
                return;
            case 16:
                String[] themeLabels = new String[5];
                int checkedTheme = 0;
                // The loop reads the first five rows of CastvUi.themes. Column 1 is the label,
                // column 11 equal to 1 adds "(oscuro)", and column 0 is compared with the saved
                // "tema". If nothing matches, row 0 stays checked.
                for (int row = 0; row < 5; row++) {
                    StringBuilder label = new StringBuilder().append((String) CastvUi.themes[row][1]);
                    Object[][] themes = CastvUi.themes;
                    themeLabels[row] = label.append(((Integer) themes[row][11]).intValue() == 1 ? "  (oscuro)" : "  (claro)").toString();
                    if (themes[row][0].equals(ajustesActivity.settings.prefs.getString("tema", "elvarix_claro"))) {
                        checkedTheme = row;
                    }
                }
                // A single-choice list calls its listener on every tap, so SettingsClickListener code
                // 6 acts as soon as a row is picked.
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("Tema").setSingleChoiceItems(themeLabels, checkedTheme, new SettingsClickListener(ajustesActivity, 6)).show();
                return;
            case 17:
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("Color de acento").setItems(AjustesActivity.THEME_NAMES, new SettingsClickListener(ajustesActivity, 8)).show();
                return;
            case 18:
                // Any stored value other than "redondo", including the "banner" default, becomes
                // "redondo", and "redondo" becomes "banner".
                ajustesActivity.settings.putString("estilo_apps", !"redondo".equals(ajustesActivity.settings.prefs.getString("estilo_apps", "banner")) ? "redondo" : "banner");
                ajustesActivity.buildSettingsList();
                return;
            case 19:
                ajustesActivity.showProfileDialog();
                return;
            case 20:
                // SettingsRunnable code 2 is handed to the profile picker as its callback.
                CastvUi.showProfilePicker(ajustesActivity, new SettingsRunnable(ajustesActivity, 2));
                return;
            case 21:
                String[][] modes = ReproductorActivity.ASPECT_MODES;
                String[] modeLabels = new String[7];
                int checkedMode = 0;
                // The first seven rows of ASPECT_MODES give the keys (column 0) and labels (column
                // 1). The row whose key equals the saved "formato_video" (default "auto") is
                // checked; with no match, row 0 is.
                for (int row = 0; row < 7; row++) {
                    modeLabels[row] = modes[row][1];
                    if (modes[row][0].equals(ajustesActivity.settings.prefs.getString("formato_video", "auto"))) {
                        checkedMode = row;
                    }
                }
                // This SettingsClickListener is built with the mode table instead of an action code,
                // so it can turn the picked index back into a key.
                new AlertDialog.Builder(ajustesActivity, CastvUi.getAlertDialogTheme()).setTitle("Formato del video").setSingleChoiceItems(modeLabels, checkedMode, new SettingsClickListener(ajustesActivity, modes)).show();
                return;
            default:
                // A missing "motor" key counts as "vlc", so the first tap stores "exo". After that
                // it alternates between the two.
                ajustesActivity.settings.putString("motor", "vlc".equals(ajustesActivity.settings.prefs.getString("motor", "vlc")) ? "exo" : "vlc");
                ajustesActivity.buildSettingsList();
                return;
        }
    }
}

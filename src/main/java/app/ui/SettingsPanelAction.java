/*
 * Runs one settings panel action chosen by opcion, so a single class can back every option button.
 * Most cases pass an Android Settings action to the panel's openSystemSettings. A few start this
 * app's activities from the owning MainActivity, and the rest hide the panel or move focus.
 */
package app.ui;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import app.settings.SettingsPanel;
import mx.elvarix.ckastv.ActualizarActivity;
import mx.elvarix.ckastv.AjustesActivity;
import mx.elvarix.ckastv.MainActivity;

/** Acciones del panel de ajustes de MainActivity, una por opcion. */
public final class SettingsPanelAction implements Runnable {
    /**
     * opcion is fixed at construction; values of 15 and up, and negatives, fall to the default
     * back action.
     */
    public final int opcion; public final SettingsPanel host;
    public SettingsPanelAction(SettingsPanel host, int opcion) { this.opcion = opcion; this.host = host; }
    @Override public final void run() {
        SettingsPanel panel = host;
        switch (opcion) {
            // Only the panel's visibility changes here; unlike the default case, hide and the
            // store callback are not run.
            case 0: // Ocultar el panel
                ((FrameLayout) panel.overlay).setVisibility(View.GONE);
                break;
            case 1: // Pantalla y Brillo
                panel.openSystemSettings(Settings.ACTION_DISPLAY_SETTINGS);
                break;
            case 2: // Sonido y Volumen
                panel.openSystemSettings(Settings.ACTION_SOUND_SETTINGS);
                break;
            case 3: // Redes inalambricas
                panel.openSystemSettings(Settings.ACTION_WIRELESS_SETTINGS);
                break;
            case 4: // Bluetooth
                panel.openSystemSettings(Settings.ACTION_BLUETOOTH_SETTINGS);
                break;
            case 5: // Accesibilidad
                panel.openSystemSettings(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                break;
            case 6: // Pantalla en Reposo
                panel.openSystemSettings(Settings.ACTION_DREAM_SETTINGS);
                break;
            case 7: // Fecha, Hora y Zona Horaria
                panel.openSystemSettings(Settings.ACTION_DATE_SETTINGS);
                break;
            case 8: { // Devolver el foco a la lista de opciones
                // focusedRow may be null, in which case the focus request is skipped.
                View row = (View) panel.focusedRow;
                if (row != null) {
                    row.requestFocus();
                }
                break;
            }
            case 9: // Configuración del Sistema
                panel.openSystemSettings(Settings.ACTION_SETTINGS);
                break;
            case 10: // Aplicaciones
                panel.openSystemSettings(Settings.ACTION_APPLICATION_SETTINGS);
                break;
            case 11: { // Gestionar carpetas
                // owner must be a MainActivity, or this cast throws.
                MainActivity main = (MainActivity) panel.owner;
                // The 'abrir' extra names the section AjustesActivity is asked to open:
                // 'escanear', 'apariencia' or 'perfil' in the cases here.
                main.startActivity(new Intent(main, AjustesActivity.class).putExtra("abrir", "escanear"));
                break;
            }
            case 12: { // Apariencia
                MainActivity main = (MainActivity) panel.owner;
                main.startActivity(new Intent(main, AjustesActivity.class).putExtra("abrir", "apariencia"));
                break;
            }
            case 13: { // Actualizar CASTV
                MainActivity main = (MainActivity) panel.owner;
                main.startActivity(new Intent(main, ActualizarActivity.class));
                break;
            }
            case 14: { // Perfil
                MainActivity main = (MainActivity) panel.owner;
                main.startActivity(new Intent(main, AjustesActivity.class).putExtra("abrir", "perfil"));
                break;
            }
            default: // Atrás
                // hide runs before the store callback, which must be a PanelCloseRunnable for the
                // cast to succeed.
                panel.hide();
                ((Runnable) panel.store).run();
                break;
        }
    }
}

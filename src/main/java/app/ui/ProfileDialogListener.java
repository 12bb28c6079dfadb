/*
 * Handles clicks in two kinds of list dialog, chosen by the constructor that built it. Mode 0
 * reorders a shelf id within items and saves the order through the settings activity. Mode 1
 * reacts to a profile chooser whose rows are the profiles, then an add row, then a remove row.
 * What position and extra hold depends on the mode. In mode 0 they are the row being moved and the
 * order list. In mode 1 they are the active profile's category id and the callback run after a
 * profile change.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;

import mx.elvarix.ckastv.AjustesActivity;

/** Listener de dialogos: mover una fila de la lista (modo 0) o elegir, agregar o quitar un perfil (modo 1). */
public final class ProfileDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity; public final ArrayList items; public final int position; public final Object extra;
    public ProfileDialogListener(int position, ArrayList items, ArrayList order, AjustesActivity activity) {
        this.mode = 0; this.activity = activity; this.items = items; this.position = position; this.extra = order;
    }
    public ProfileDialogListener(ArrayList shelf, int idx, Activity activity, Runnable onChanged) {
        this.mode = 1; this.items = shelf; this.position = idx; this.activity = activity; this.extra = onChanged;
    }
    @Override public final void onClick(DialogInterface dialog, int which) {
        int idx = position; ArrayList shelf = items;
        switch (mode) {
            case 0: {
                AjustesActivity a = (AjustesActivity) activity; ArrayList order = (ArrayList) extra;
                // The row is removed first, so the destination below is computed against the
                // shortened list; e.g. with four ids and idx 3, which 1 gives min(3, 4) = 3 and
                // the id goes back at the end.
                String id = (String) shelf.remove(idx);
                // 0: subir, 1: bajar, 2: al inicio, otro: al final
                int dest = which == 0 ? Math.max(0, idx - 1) : which == 1 ? Math.min(shelf.size(), idx + 1)
                        : which == 2 ? 0 : shelf.size();
                shelf.add(dest, id);
                // The new order is saved before the move dialog is shown again, so every click
                // leaves it persisted.
                a.settings.saveShelfOrder(shelf, order); a.showMoveShelfDialog();
                break;
            }
            default: {
                // The chooser is dismissed on every branch; mine is the active profile's id, so
                // picking that profile again changes nothing and skips onChanged.
                dialog.dismiss(); int mine = idx;
                Runnable onChanged = (Runnable) extra; Activity a = activity; ArrayList lista = shelf;
                // Indexes below the profile count select a profile, an index equal to the count is
                // the add row, and anything greater is the remove row.
                if (which < lista.size()) {
                    if (((Category) lista.get(which)).categoryId != mine) {
                        CastvUi.setActiveProfile(a, ((Category) lista.get(which)).categoryId);
                        onChanged.run();
                    }
                } else if (which == lista.size()) { // Agregar perfil
                    LinearLayout cont = new LinearLayout(a);
                    cont.setOrientation(LinearLayout.VERTICAL);
                    int p = CastvUi.dpToPx(a, 20.0F); cont.setPadding(p, p / 2, p, 0);
                    EditText caja = new EditText(a); caja.setHint("Nombre");
                    caja.setSingleLine(true); cont.addView(caja);
                    Switch infantil = new Switch(a);
                    infantil.setText("Perfil infantil (solo animación y familiares)");
                    cont.addView(infantil);
                    new AlertDialog.Builder(a, CastvUi.getAlertDialogTheme())
                            .setTitle("Agregar perfil").setView(cont)
                            .setPositiveButton("Agregar y usar", new SettingsDialogListener(a, caja, infantil, onChanged, 3))
                            .setNegativeButton("Cancelar", null).show();
                } else { // Quitar perfil
                    ArrayList quitables = CastvUi.loadProfiles(a);
                    // Only profiles that DefaultCategoryFilter does not match are offered for removal; if
                    // none are left a toast is shown instead of a dialog.
                    quitables.removeIf(new DefaultCategoryFilter());
                    if (quitables.isEmpty()) {
                        Toast.makeText(a, "Solo está el perfil principal (ese no se quita).", Toast.LENGTH_LONG).show();
                    } else {
                        String[] nombres = new String[quitables.size()];
                        for (int k = 0; k < quitables.size(); k++) nombres[k] = ((Category) quitables.get(k)).name;
                        new AlertDialog.Builder(a, CastvUi.getAlertDialogTheme())
                                .setTitle("Quitar perfil (se borra su avance)")
                                .setItems(nombres, new ConfirmClickListener(a, quitables, onChanged, 1)).show();
                    }
                }
                break;
            }
        }
    }
}

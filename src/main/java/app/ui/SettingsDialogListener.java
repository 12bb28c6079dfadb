/*
 * Handles the settings dialogs that need extra state, passed in as three untyped objects whose
 * meaning depends on the mode. Mode 0 edits the app dock, mode 1 starts linking with text from
 * three EditText fields, mode 2 saves the featured picks from a multi-choice dialog, and the
 * default creates a new profile. Each branch casts the objects to the types its mode expects. A
 * mode that does not match its arguments therefore fails with a ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;

import app.audio.DeferredTask;
import mx.elvarix.ckastv.AjustesActivity;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int mode;
    public final Object other;
    public final Object selection;
    public final Object items;

    public SettingsDialogListener(Activity activity, Object items, Object selection, Object other, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
        this.selection = selection;
        this.other = other;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity act = activity;
        Object list1 = items;
        Object list2 = selection;
        Object array = other;

        switch (mode) {
            case 0:
                AjustesActivity instance = (AjustesActivity) act;
                ArrayList<String> list = (ArrayList<String>) list1;
                // A row index equal to the list size means the row after the last dock entry, the
                // add row. For example, with 3 apps, rows 0 to 2 edit an app and row 3 adds one.
                if (which == list.size()) {
                    // The dock holds at most 7 entries, so at 7 the add row only shows a toast.
                    if (list.size() >= 7) {
                        Toast.makeText(instance, "El dock admite hasta 7 apps", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ArrayList<LibraryItem> result = (ArrayList<LibraryItem>) list2;
                    ArrayList<LibraryItem> candidates = new ArrayList<>();
                    // Only rows whose packageName is not already in the dock list are offered, so the
                    // same key cannot be added twice.
                    for (LibraryItem row : result) {
                        if (!list.contains(row.packageName)) {
                            candidates.add(row);
                        }
                    }
                    String[] names = new String[candidates.size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = candidates.get(i).title;
                    }
                    // candidates and names share an index, which lets DockAddListener map the
                    // tapped name back to its LibraryItem.
                    new AlertDialog.Builder(instance, CastvUi.getAlertDialogTheme())
                            .setTitle("Agregar al dock")
                            .setItems(names, new DockAddListener(0, list, candidates, instance)).show();
                } else {
                    String packageName = ((ArrayList<String>) array).get(which);
                    // The entry at which in other titles the dialog. Its three actions are handled
                    // by DockItemListener, which gets the edited position and the dock list.
                    new AlertDialog.Builder(instance, CastvUi.getAlertDialogTheme())
                            .setTitle(packageName)
                            .setItems(new String[] { "Mover a la izquierda", "Mover a la derecha", "Quitar del dock" }, new DockItemListener(instance, which, list))
                            .show();
                }
                break;
            case 1:
                AjustesActivity ajustes = (AjustesActivity) act;
                // The progress dialog cannot be cancelled and is handed to DeferredTask along with
                // the field values. That task runs on a new thread, so the click handler returns
                // at once.
                AlertDialog progressDialog = new AlertDialog.Builder(ajustes, CastvUi.getAlertDialogTheme())
                        .setTitle("Vinculando…")
                        .setCancelable(false)
                        .show();
                String host = ((EditText) list1).getText().toString();
                String share = ((EditText) list2).getText().toString();
                // Only the path is trimmed and capitalized; host and share are passed exactly as
                // typed.
                String path = MediaFileNames.capitalizeWords(((EditText) array).getText().toString().trim());
                new Thread(new DeferredTask(ajustes, host, share, path, progressDialog, 1)).start();
                break;
            case 2:
                AjustesActivity activity = (AjustesActivity) act;
                // The first pass keeps existing keys that are still checked, in their old order.
                // For example, keys [B, A] with A and C checked give [A] after this loop.
                ArrayList<String> selectedKeys = new ArrayList<>();
                for (String key : (ArrayList<String>) list1) {
                    for (int i = 0; i < ((ArrayList<?>) list2).size(); i++) {
                        if (((boolean[]) array)[i]) {
                            LibraryItem item = ((ArrayList<LibraryItem>) list2).get(i);
                            if (item.packageName.equals(key)) {
                                selectedKeys.add(key);
                            }
                        }
                    }
                }
                // The second pass appends checked rows in dialog order, skipping keys already
                // kept, so the example ends as [A, C].
                for (int i = 0; i < ((ArrayList<?>) list2).size(); i++) {
                    if (!((boolean[]) array)[i]) {
                        continue;
                    }
                    LibraryItem item = ((ArrayList<LibraryItem>) list2).get(i);
                    String packageName = item.packageName;
                    if (!selectedKeys.contains(packageName)) {
                        selectedKeys.add(item.packageName);
                    }
                }
                AppSettings settings = activity.settings;
                // The keys are stored as one comma-joined string under "destacadas", for example
                // "A,C". settings.refresh runs after the write and before the list is rebuilt.
                String joined = String.join(",", selectedKeys);
                SharedPreferences sharedPrefs = settings.prefs;
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("destacadas", joined).apply();
                settings.refresh();
                activity.buildSettingsList();
                break;
            default:
                String name = ((EditText) list1).getText().toString().trim();
                boolean kids = ((Switch) list2).isChecked();
                ArrayList<Category> profiles = CastvUi.loadProfiles(act);
                // The new id is one more than the largest existing id. For example, ids 0, 1 and 4
                // give 5, and an empty list gives 1.
                int nextId = 0;
                for (Category profile : profiles) {
                    nextId = Math.max(nextId, profile.categoryId);
                }
                Category newProfile = new Category();
                newProfile.categoryId = nextId + 1;
                // A name that is blank after trimming becomes "Perfil " plus the id, for example
                // "Perfil 5".
                newProfile.name = name.isEmpty() ? "Perfil " + newProfile.categoryId : MediaFileNames.capitalizeWords(name);
                newProfile.familyFilter = kids;
                profiles.add(newProfile);
                CastvUi.saveProfiles(act, profiles);
                CastvUi.setActiveProfile(act, newProfile.categoryId);
                // In this mode other is the callback run once the profile is saved and made
                // active.
                Runnable backToMain = (Runnable) array;
                backToMain.run();
                break;
        }
    }
}

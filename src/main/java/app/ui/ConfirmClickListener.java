/*
 * Handles two confirmation dialogs. Mode 0 saves which entries of a checkbox list were left
 * unchecked. The default mode deletes the tapped profile with its progress rows, then runs a
 * callback. other is a boolean array in mode 0 and a Runnable otherwise.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import mx.elvarix.ckastv.AjustesActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Object other;
    public final int mode;
    public final ArrayList<?> list;

    public ConfirmClickListener(Activity activity, ArrayList<?> list, Object other, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.list = list;
        this.other = other;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity act = activity;
        ArrayList<?> items = list;
        Object other = this.other;

        switch (mode) {
            case 0:
                AjustesActivity ajustesActivity = (AjustesActivity) act;
                ArrayList<String> unchecked = new ArrayList<>();
                // Collects the entries whose flag is false, with the array and list sharing
                // indices. For example, entries [x, y, z] with flags [true, false, true] give [y].
                for (int i = 0; i < items.size(); i++) {
                    if (!((boolean[]) other)[i]) {
                        unchecked.add((String) items.get(i));
                    }
                }
                // Passes both the full list and its unchecked subset.
                ajustesActivity.settings.saveShelfOrder((ArrayList<String>) items, unchecked);
                ajustesActivity.buildSettingsList();
                break;
            default:
                ArrayList<Category> profiles = (ArrayList<Category>) items;
                Runnable onDone = (Runnable) other;

                int id = profiles.get(which).categoryId;
                // Profile id 0 is never deleted; tapping it only runs the callback.
                if (id != 0) {
                    ArrayList<Category> loaded = CastvUi.loadProfiles(act);
                    // Profiles are reloaded from storage rather than taken from the dialog list.
                    // removeIf is applied with a CategoryIdFilter built from id, and the result is
                    // saved back.
                    loaded.removeIf(new CategoryIdFilter(id));
                    CastvUi.saveProfiles(act, loaded);

                    SQLiteDatabase db = CkastvDatabase.getInstance(act).getWritableDatabase();
                    String whereClause = "perfil=?";
                    String[] whereArgs = { String.valueOf(id) };
                    // Deletes the profile's rows in "progreso_todos" and increments dataVersion,
                    // so code that compares it sees the change.
                    db.delete("progreso_todos", whereClause, whereArgs);
                    CkastvDatabase.dataVersion++;

                    SharedPreferences prefs = act.getSharedPreferences("ckastv", Context.MODE_PRIVATE);
                    int activeProfile = prefs.getInt("perfil_activo", 0);
                    // If the deleted profile was the active one, profile 0 becomes active, so the
                    // active id does not point at the removed profile.
                    if (activeProfile == id) {
                        CastvUi.setActiveProfile(act, 0);
                    }
                }
                onDone.run();
                break;
        }
    }
}

/*
 * Shared click handler whose mode picks both the action and the type that target is cast to. Mode
 * 0 opens ListaActivity's genre picker and mode 1 hides a SettingsPanel; other modes do nothing. A
 * target of the wrong type for its mode throws ClassCastException.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import app.settings.SettingsPanel;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mx.elvarix.ckastv.ListaActivity;

public final class ActionClickListener4 implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ActionClickListener4(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ListaActivity activity = (ListaActivity) this.target;
                // Genres split from each item's detail are counted in a TreeMap ordered by a
                // Spanish (Mexico) Collator, so accented names sort by locale rules. Repeats are
                // merged with IntSumFunction.
                TreeMap genreCounts = new TreeMap(
                        Collator.getInstance(
                                new Locale("es", "MX")));
                ArrayList items = activity.allItems;
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    for (String genre : CatalogRepository.splitGenres(((LibraryItem) iterator.next()).detail)) {
                        genreCounts.merge(genre, 1, new IntSumFunction());
                    }
                }
                ArrayList values = new ArrayList<String>();
                ArrayList labels = new ArrayList<String>();
                values.add("");
                labels.add("Todos los géneros (" + items.size() + ")");
                for (Map.Entry entry : (Set<Map.Entry>) genreCounts.entrySet()) {
                    values.add((String) entry.getKey());
                    labels.add((String) entry.getKey() + " (" + entry.getValue() + ")");
                }

                DialogItemListener onPick = new DialogItemListener(activity, values, 1);
                // indexOf returns -1 when genreFilter is not listed, and max clamps that to 0 so
                // the all-genres row is checked.
                int selected = Math.max(0, values.indexOf(activity.genreFilter));
                new AlertDialog.Builder(activity, CastvUi.getAlertDialogTheme()).setTitle("Género")
                        .setSingleChoiceItems((CharSequence[]) labels.toArray(new String[0]), selected, onPick)
                        .show();

                break;
            case 1:
                ((SettingsPanel) this.target).hide();
                break;
        }
    }
}

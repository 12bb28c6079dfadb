/*
 * Shared click handler whose mode picks both the action and the type that target is cast to. Mode
 * 0 opens ListaActivity's genre picker, mode 1 hides a SettingsPanel, and modes 2 to 5 and the
 * default act on u0 types. A target of the wrong type for its mode throws ClassCastException.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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

    public ActionClickListener4(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                String[][] tags = ListaActivity.OPTION_TABLE;
                ListaActivity activity = (ListaActivity) this.target;
                activity.getClass();
                // Genres split from each item's backdropUrl are counted in a TreeMap ordered by a
                // Spanish (Mexico) Collator, so accented names sort by locale rules. Repeats are
                // merged with IntSumFunction.
                TreeMap genreCounts = new TreeMap(
                        Collator.getInstance(
                                new Locale("es", "MX")));
                ArrayList items = activity.allItems;
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    for (String genre : (ArrayList<String>) CatalogRepository.splitGenres(((LibraryItem) iterator.next()).backdropUrl)) {
                        genreCounts.merge(genre, 1, new IntSumFunction());
                    }
                }
                ArrayList values = new ArrayList<String>();
                ArrayList labels = new ArrayList<String>();
                values.add("");
                labels.add("Todos los géneros (" + items.size() + ")");
                for (Map.Entry element : (Set<Map.Entry>) genreCounts.entrySet()) {
                    values.add((String) element.getKey());
                    labels.add((String) element.getKey() + " (" + element.getValue() + ")");
                }

                DialogItemListener dialogitemlistener = new DialogItemListener(activity, values, 1);
                // indexOf returns -1 when genreFilter is not listed, and max clamps that to 0 so
                // the all-genres row is checked.
                int selected = Math.max(0, values.indexOf(activity.genreFilter));
                new AlertDialog.Builder(activity, CastvUi.getAlertDialogTheme()).setTitle("Género")
                        .setSingleChoiceItems((CharSequence[]) labels.toArray(new String[0]), selected, dialogitemlistener)
                        .show();

                break;
            case 1:
                ((SettingsPanel) this.target).hide();
                break;
            case 2:
                u0.r_2.a((u0.r_2) this.target);
                break;
            case 3:
                u0.g_2 listener = (u0.g_2) this.target;
                u0.r_2 panel = listener.f;
                r.O_2 player = panel.j0;
                // Acts only when panel.j0 is set and T(29) returns true. It rebuilds the
                // parameters from z with b(1) and i(1, false), stores them with y, puts a string
                // resource in f_3.d[1] and dismisses k.
                if (player != null && ((L0.A_2) player).T(29)) {
                    r.o0_2 mf = panel.j0.z();
                    panel.j0.y(mf.a().b(1).i(1, false).a());
                    String desactivado = panel.getResources().getString(2131492910);
                    panel.f_3.d[1] = desactivado;
                    panel.k.dismiss();
                }
                break;
            case 4:
                u0.m_2 viewHolder = (u0.m_2) this.target;
                w0.x_2 el = viewHolder.r;
                int adapterPosition = -1;
                if (el != null) {
                    RecyclerView recyclerView = viewHolder.q;
                    if (recyclerView != null) {
                        w0.x_2 adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // The position is kept only if D gives a valid one and the holder is
                            // still bound to the RecyclerView's current adapter; otherwise it
                            // stays -1.
                            int adapterPosition2 = viewHolder.q.D(viewHolder);

                            if (adapterPosition2 != RecyclerView.NO_POSITION && viewHolder.r == adapter) {
                                adapterPosition = adapterPosition2;
                            }
                        }
                    }
                }
                u0.r_2 mt = viewHolder.w;
                View fl = mt.z;
                // Rows 0 and 1 each pass a different view of mt, together with z, to e; any other
                // position, including -1, dismisses k.
                if (adapterPosition == 0) {
                    fl.getClass();
                    mt.e(mt.g_3, fl);
                } else if (adapterPosition == 1) {
                    fl.getClass();
                    mt.e(mt.i, fl);
                } else {
                    mt.k.dismiss();
                }
                break;
            case 5:
                u0.g_2 listener2 = (u0.g_2) this.target;
                u0.r_2 panel2 = listener2.f;
                r.O_2 player2 = panel2.j0;
                // Same guard as case 3, but it builds with b(3) and e(-3) and leaves f_3
                // unchanged.
                if (player2 != null && ((L0.A_2) player2).T(29)) {
                    r.o0_2 mf = panel2.j0.z();
                    panel2.j0.y(mf.a().b(3).e(-3).a());
                    panel2.k.dismiss();
                }
                break;
            default:
                u0.w_2 w = (u0.w_2) this.target;
                w.g();
                // g always runs first; q or r starts only for one of the two view ids, and other
                // ids run g alone.
                if (view.getId() == 2131165264) {
                    w.q.start();
                } else if (view.getId() == 2131165263) {
                    w.r.start();
                }
                break;
        }
    }
}

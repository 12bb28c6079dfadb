/*
 * Routes taps on the main screen's buttons to their actions, one instance per button with the id
 * choosing the action. The actions are the profile picker, the hero item, search, the movie and
 * series lists, TV inputs, the sidebar toggle, settings and a manual library scan. The profile
 * picker gets a MainRunnable with id 3, so picking a profile recreates the main activity.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.audio.UiRunnable;
import mx.elvarix.ckastv.AjustesActivity;
import mx.elvarix.ckastv.ListaActivity;
import mx.elvarix.ckastv.MainActivity;
import mx.elvarix.ckastv.ReproductorActivity;
import mx.elvarix.ckastv.SerieActivity;

public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int id;

    public MainClickListener(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity act = activity;

        switch (id) {
            case 0:
                MainRunnable onSelected = new MainRunnable(act, 3);

                CastvUi.showProfilePicker(act, onSelected);
                break;
            case 1:
                // The null check covers the case where there is no current hero item, and the tap
                // then does nothing.
                LibraryItem item = act.currentHeroItem();
                if (item != null) {
                    act.openItem(item);
                }
                break;
            case 2:
                ListaActivity.startSearch(act);
                break;
            case 3:
                ListaActivity.start(act, "Películas", 7, false, null);
                break;
            case 4:
                ListaActivity.start(act, "Series", 7, true, null);
                break;
            case 5:
                act.showTvInputs();
                break;
            case 6:
                act.sidebar.toggle();
                break;
            case 7:
                Context context = act;
                Intent intent = new Intent(context, AjustesActivity.class);
                context.startActivity(intent);
                break;
            case 8:
                LibraryItem mainItem = act.currentHeroItem();
                if (mainItem != null) {
                    // A typeCode of 4 opens SerieActivity with id as its "id" extra. Every
                    // other item goes straight to ReproductorActivity.launch with false.
                    if (mainItem.typeCode == 4) {
                        Intent serieIntent = new Intent(act, SerieActivity.class);
                        serieIntent.putExtra("id", mainItem.id);
                        act.startActivity(serieIntent);
                    } else {
                        ReproductorActivity.launch(act, mainItem, false);
                    }
                }
                break;
            case 9:
                Context ctx = act;
                // Sends "abrir" = "fuente" to the settings activity. The long-click listener uses
                // the same key with "perfil".
                Intent ajustesIntent = new Intent(ctx, AjustesActivity.class).putExtra("abrir", "fuente");
                ctx.startActivity(ajustesIntent);
                break;
            case 10:
                // While a scan is running the tap returns at once, so repeated taps do not queue
                // more scans. Otherwise a UiRunnable with id 2 is handed to the activity's
                // scanExecutor.
                if (SyncManager.scanning.get()) {
                    return;
                }
                UiRunnable task = new UiRunnable(act, true, 2);

                act.scanExecutor.execute(task);
                break;
            default:
                // Unknown ids fall back to opening settings, the same as id 7.
                Context fallback = act;
                Intent settingsIntent = new Intent(fallback, AjustesActivity.class);
                fallback.startActivity(settingsIntent);
                break;
        }
    }
}

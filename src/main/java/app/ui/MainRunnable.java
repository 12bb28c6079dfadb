/*
 * Wraps the main screen's deferred actions as Runnables keyed by an id, so they can be posted or
 * passed as callbacks. The actions are: checking for an update, showing TV inputs, showing or
 * hiding the update banner, recreating or reloading the screen, and opening the movie or series
 * lists. Ids 0 to 9 pick a branch. Every other id hides the banner, which pairs with id 2 showing
 * it.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import mx.elvarix.ckastv.ListaActivity;
import mx.elvarix.ckastv.MainActivity;

public class MainRunnable implements Runnable {
    public final MainActivity activity;
    public final int id;

    public MainRunnable(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0:
                MainActivity a = activity;
                // Skips the update check when the activity is already finishing, since a posted
                // runnable can run after the screen starts closing.
                if (!a.isFinishing()) {
                    ConnectorLink.maybeInstallUpdate(a);
                }
                break;
            case 1:
                activity.showTvInputs();
                break;
            case 2:
                MainActivity main = activity;
                main.updateText.setText("Actualizando tu biblioteca…");
                // 0 is View.VISIBLE. The default branch uses 8, View.GONE, to hide the same
                // banner.
                main.updateBanner.setVisibility(View.VISIBLE);
                break;
            case 3:
                activity.recreate();
                break;
            case 4:
                activity.reloadContent();
                break;
            case 5:
                // The title, 7 and the boolean go unchanged to ListaActivity.start. false here and
                // true in the series cases is the only difference between the two lists besides
                // the title.
                ListaActivity.start(activity, "Películas", 7, false, null);
                break;
            case 6:
                ListaActivity.start(activity, "Series", 7, true, null);
                break;
            case 7:
                MainActivity context = activity;

                // Reloads the content first, then shows a short toast. Cases 7 and 8 differ only
                // in the message text.
                context.reloadContent();
                Toast.makeText(context, "Barajando películas…", Toast.LENGTH_SHORT).show();
                break;
            case 8:
                MainActivity ctx = activity;

                ctx.reloadContent();
                Toast.makeText(ctx, "Barajando series…", Toast.LENGTH_SHORT).show();
                break;
            case 9:
                ListaActivity.start(activity, "Series", 7, true, null);
                break;
            default:
                activity.updateBanner.setVisibility(View.GONE);
                break;
        }
    }
}

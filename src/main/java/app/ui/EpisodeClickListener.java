/*
 * Handles a click on an episode view: mode 0 opens the player for the item, and any other mode
 * shows the item's detail dialog in the series activity's accent color.
 */
package app.ui;

import android.view.View;

import app.audio.TaskRunnable;
import mx.elvarix.ckastv.ReproductorActivity;
import mx.elvarix.ckastv.SerieActivity;

// Click de un episodio: el modo 0 lo reproduce; los demás abren el diálogo de detalle.
public final class EpisodeClickListener implements View.OnClickListener {
   public final int mode;
   public final SerieActivity activity;
   public final LibraryItem item;

   public EpisodeClickListener(SerieActivity activity, LibraryItem item, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onClick(View v) {
      LibraryItem currentItem = item;
      SerieActivity serieActivity = activity;
      switch (mode) {
         case 0:
            if (currentItem != null) {
               // With a null item the click does nothing; the false flag is passed unchanged to
               // ReproductorActivity.launch.
               ReproductorActivity.launch(serieActivity, currentItem, false);
            }
            return;
         default:
            // Every mode other than 0, including unknown values, lands here and hands the dialog a
            // TaskRunnable bound to the activity.
            CastvUi.showDetailDialog(serieActivity, currentItem, serieActivity.accentColor, new TaskRunnable(5, serieActivity));
            return;
      }
   }
}

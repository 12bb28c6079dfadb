/*
 * Reacts to focus on a season label. When focus reaches a season other than the selected one, it
 * stores that season as selected, rebuilds the episode list and recolors every label in the season
 * row.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import mx.elvarix.ckastv.SerieActivity;

// Al enfocar una temporada se reconstruye la lista de episodios y se resalta
// la temporada seleccionada.
public final class SeasonFocusListener implements View.OnFocusChangeListener {
   public final SerieActivity activity;
   public final int index;

   public SeasonFocusListener(SerieActivity activity, int index) {
      this.activity = activity;
      this.index = index;
   }

   @Override
   public final void onFocusChange(View v, boolean hasFocus) {
      SerieActivity serieActivity = this.activity;
      if (hasFocus) {
         int current = serieActivity.selectedSeason;
         int selectedIndex = index;
         // Refocusing the season that is already selected returns early, so the episode list is
         // not rebuilt again; losing focus changes nothing.
         if (current != selectedIndex) {
            serieActivity.selectedSeason = selectedIndex;
            serieActivity.buildEpisodeList();
            for (int child = 0; child < serieActivity.seasonsRow.getChildCount(); child = child + 1) {
               TextView view = (TextView) serieActivity.seasonsRow.getChildAt(child);
               // Labels are matched by tag, so each tag must be the Integer season index; a
               // background that is not a GradientDrawable would fail the cast below.
               boolean selected = Integer.valueOf(serieActivity.selectedSeason).equals(view.getTag());
               view.setTextColor(selected ? serieActivity.accentColor : CastvUi.textColor);
               ((GradientDrawable) view.getBackground()).setColor(selected ? CastvUi.highlightColor : CastvUi.panelColor);
            }
            return;
         }
         return;
      }
   }
}

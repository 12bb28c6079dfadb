/*
 * Checks SerieActivity and CatalogRepository on a catalog built by the Catalog helper. It covers
 * the seasons row, the episode list of the focused season, the play button's choice of episode and
 * the episode details dialog. It also covers how nextEpisode orders specials, started and watched
 * episodes. The activity runs with a paused looper in a 960x540 landscape TV configuration, and
 * Catalog.settle lets pending work finish before the views are read.
 */
package mx.elvarix.ckastv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;

import app.ui.CatalogRepository;
import app.ui.LibraryItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class SerieActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void seasonsEpisodesPlayAndEpisodeDetails() {
        Catalog catalog = new Catalog(context);
        long dark = catalog.title("serie", "Dark", 2017, 8.7, "Misterio", null, 3);
        String s1e1 = catalog.episode(dark, 1, 1);
        String s1e2 = catalog.episode(dark, 1, 2);
        catalog.episode(dark, 2, 1);
        // S1E1 is marked watched, so play must pick S1E2, sent as archivo together with the series
        // id as serie.
        catalog.progress(s1e1, 0, 3000, true, 1);
        SerieActivity serie = Robolectric.buildActivity(SerieActivity.class,
                new Intent(context, SerieActivity.class).putExtra("id", dark)).setup().get();
        Catalog.settle();
        View root = serie.getWindow().getDecorView();
        assertTrue(Catalog.texts(root).containsAll(List.of("Dark", "Temporada 1", "Temporada 2")));
        assertEquals(1, serie.selectedSeason);
        assertEquals(2, serie.episodesContainer.getChildCount());

        // Calling the focus listener of the tab tagged 2 switches the season the way remote focus
        // would.
        View season2 = serie.seasonsRow.findViewWithTag(2);
        season2.getOnFocusChangeListener().onFocusChange(season2, true);
        assertEquals(2, serie.selectedSeason);
        assertEquals(1, serie.episodesContainer.getChildCount());

        serie.playButton.performClick();
        Intent play = shadowOf(serie).getNextStartedActivity();
        assertEquals(ReproductorActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(s1e2, play.getStringExtra("archivo"));
        assertEquals(dark, play.getLongExtra("serie", 0));

        // Clicking an episode opens a details dialog whose Ver serie button starts an activity
        // carrying the series id.
        serie.episodesContainer.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Catalog.withText(dialog.getWindow().getDecorView(), "Ver serie").performClick();
        assertEquals(dark, shadowOf(serie).getNextStartedActivity().getLongExtra("id", 0));
    }

    @Test
    public void nextEpisodeSpecialsAndWatchedMarks() {
        Catalog catalog = new Catalog(context);
        long series = catalog.title("serie", "Narcos", 2015, 8.8, "Drama", null, 30);
        CatalogRepository repo = new CatalogRepository(context);
        // With no episodes there is no next episode.
        assertNull(repo.nextEpisode(series));
        String special = catalog.episode(series, 0, 1);
        String first = catalog.episode(series, 1, 1);
        String second = catalog.episode(series, 1, 2);
        // The unwatched season 0 special comes before season 1.
        assertEquals(special, repo.nextEpisode(series).filePath);
        catalog.progress(first, 0, 3000, true, 1);
        assertEquals(second, repo.nextEpisode(series).filePath);
        catalog.progress(special, 900, 3000, false, 2);
        // Once the special has 900 of 3000 of progress it is returned again, with progressFraction
        // 0.3.
        LibraryItem started = repo.nextEpisode(series);
        assertEquals(special, started.filePath);
        assertEquals(0.3f, started.progressFraction, 0.001f);
        catalog.progress(special, 0, 3000, true, 3);
        catalog.progress(second, 0, 3000, true, 4);
        // With all three watched the special is returned again; the third entry of episodesOf is
        // badged VISTO.
        assertEquals(special, repo.nextEpisode(series).filePath);
        assertEquals("VISTO", repo.episodesOf(series).get(2).badge);

        SerieActivity serie = Robolectric.buildActivity(SerieActivity.class,
                new Intent(context, SerieActivity.class).putExtra("id", series)).setup().get();
        // Season 0 is shown under the label Especiales.
        assertTrue(Catalog.texts(serie.getWindow().getDecorView()).contains("Especiales"));
    }
}

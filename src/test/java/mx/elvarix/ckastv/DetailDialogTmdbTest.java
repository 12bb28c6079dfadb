/*
 * Robolectric test of the detail dialog's trailer and cast lookup through TmdbClient. A movie and
 * a series episode get TMDB ids by SQL, and the lookup cache is cleared. The movie's dialog is
 * first opened from the home shelves with a changed key, which must show no cast. It is opened
 * again with the real key, where the cast must appear and the trailer button must start an
 * activity. Finally the episode dialog opened from SerieActivity must show the series' cast and
 * not the movie's. The second open only passes if a failed lookup is not kept as a result.
 */
package mx.elvarix.ckastv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.ui.AppSettings;
import app.ui.Hosts;
import app.ui.TmdbClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** The detail dialog's trailer and cast from the TMDB stand-in (stubs/tmdb, started by stubs/up). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class DetailDialogTmdbTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Climbs to the first clickable ancestor, clicks it and returns the decor view of the newest
     * dialog.
     */
    private View open(View card) {
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private void key(String key) {
        // The key is stored encoded by AppSettings.encodeSecret under "tmdb". commit() writes
        // synchronously, so the next lookup sees it.
        context.getSharedPreferences("ckastv", 0).edit().putString("tmdb", AppSettings.encodeSecret(key)).commit();
    }

    @Test
    public void movieAndEpisodeShowTrailerAndCastAndAFailedLookupIsRetried() throws Exception {
        Catalog c = new Catalog(context);
        c.source();
        long coco = c.title("pelicula", "Coco", 2017, 8.4, "Animación", null, 1);
        long dark = c.title("serie", "Dark", 2017, 8.7, "Misterio", null, 3);
        c.episode(dark, 1, 1);
        // The CASE gives Coco id 354912 and every other titulo row, here only Dark, id 70523.
        c.db.getWritableDatabase().execSQL("UPDATE titulo SET tmdb_id=CASE id WHEN ? THEN 354912 ELSE 70523 END", new Object[]{coco});
        // Clearing the shared cache keeps results from earlier tests from answering this lookup.
        TmdbClient.cache.clear();
        // A key derived from Hosts.TMDB_KEY by turning each '8' into '9'. The assertion below
        // requires this lookup to return no cast.
        key(Hosts.TMDB_KEY.replace('8', '9'));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Catalog.settle();
        View dialog = open(Catalog.withText(home.rowsContainer, "Coco"));
        Catalog.settle();
        assertFalse(Catalog.texts(dialog).contains("Gael García Bernal"));
        ShadowDialog.getLatestDialog().dismiss();

        key(Hosts.TMDB_KEY);
        View again = open(Catalog.withText(home.rowsContainer, "Coco"));
        // The lookup finishes off the main thread, so the test polls for the cast rather than
        // asserting once.
        Hosts.waitFor(() -> Catalog.texts(again).contains("Gael García Bernal"));
        Catalog.withText(again, "▶  Tráiler").performClick();
        assertEquals("vnd.youtube:awzWdtCezDo", shadowOf(home).getNextStartedActivity().getDataString());

        // The episode (episodio.id 1, the same number as Coco's titulo.id) shows its series' cast.
        SerieActivity serie = Robolectric.buildActivity(SerieActivity.class,
                new Intent(context, SerieActivity.class).putExtra("id", dark)).setup().get();
        Catalog.settle();
        // Dark has a single episode, so the first child of the container is it.
        View episode = open(serie.episodesContainer.getChildAt(0));
        Hosts.waitFor(() -> Catalog.texts(episode).contains("Louis Hofmann"));
        assertFalse(Catalog.texts(episode).contains("Gael García Bernal"));
    }
}

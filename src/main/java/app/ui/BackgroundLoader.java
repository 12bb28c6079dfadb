/*
 * Builds all the data for the main screen in one pass on the calling thread and then posts it to
 * the main handler as a UiTask of kind 2. It gathers the launcher apps minus the hidden packages,
 * the selected apps, the folder sources (scheduling a refresh for each one) and any pending server
 * update. When the catalog has at least one title, it also fills ten shelves through HomeQuery
 * kinds 0 to 9 and two genre count lists. Any failure while building is logged under "cargar" and
 * nothing is posted, so the screen keeps its previous content.
 */
package app.ui;

import android.database.Cursor;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import mx.elvarix.ckastv.MainActivity;

public final class BackgroundLoader implements Runnable {

    /**
     * When true, a poster wall the size of the screen is also built from the random movie and
     * series shelves.
     */
    public final boolean loadMosaic;
    public final MainActivity activity;
    /**
     * Handed to the UiTask so the screen can ignore data from all but the newest load.
     */
    public final int generation;

    public BackgroundLoader(final MainActivity activity, final boolean loadMosaic, final int generation) {
        this.activity = activity;
        this.loadMosaic = loadMosaic;
        this.generation = generation;
    }

    @Override
    public final void run() {
        final int generation = this.generation;
        final MainActivity mainActivity = this.activity;
        MediaInfo data;
        try {
            data = new MediaInfo();
            final AppSettings settings = mainActivity.settings;
            // The hidden packages are kept as one comma-separated preference, and "com.tcl.tv" is
            // the default when none is stored.
            data.seasons = CastvUi.getLauncherApps(mainActivity, new ArrayList<>(Arrays.asList(settings.prefs.getString("ocultas", "com.tcl.tv").split(","))));
            data.episodes = CastvUi.selectApps(data.seasons, mainActivity.settings.getDockApps());
            final ArrayList<SmbSource> sources = CkastvDatabase.getInstance(mainActivity).getSources();
            // The loaded flag is true exactly when no folder sources are configured.
            data.loaded = sources.isEmpty();
            data.genres = ConnectorLink.getPendingUpdate(mainActivity);
            final Iterator<SmbSource> iterator = sources.iterator();
            while (iterator.hasNext()) {
                NasClient.scheduleRefresh(mainActivity, iterator.next().id);
            }
            final CatalogRepository catalogRepository = new CatalogRepository(mainActivity);
            // The existence of one titulo row decides whether the shelf queries run at all; hidden
            // is set to true when the catalog is empty, and the shelf fields then stay unset.
            final Cursor cursor = catalogRepository.db.rawQuery("SELECT 1 FROM titulo LIMIT 1", null);
            boolean hasTitles;
            try {
                hasTitles = cursor.moveToFirst();
                cursor.close();
            } catch (final Throwable t) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (final Throwable t2) {
                        t.addSuppressed(t2);
                    }
                }
                throw t;
            }
            data.hidden = !hasTitles;
            if (hasTitles) {
                // Each shelf goes through safeQuery with its own HomeQuery; kind 9 falls into
                // HomeQuery's default branch, the movie collections.
                data.actors = mainActivity.safeQuery(new HomeQuery(catalogRepository, 0));
                data.directors = mainActivity.safeQuery(new HomeQuery(catalogRepository, 1));
                data.ratings = mainActivity.safeQuery(new HomeQuery(catalogRepository, 2));
                data.ids = mainActivity.safeQuery(new HomeQuery(catalogRepository, 3));
                data.writers = mainActivity.safeQuery(new HomeQuery(catalogRepository, 4));
                data.trailers = mainActivity.safeQuery(new HomeQuery(catalogRepository, 5));
                data.tags = mainActivity.safeQuery(new HomeQuery(catalogRepository, 6));
                data.extras = mainActivity.safeQuery(new HomeQuery(catalogRepository, 7));
                data.studios = mainActivity.safeQuery(new HomeQuery(catalogRepository, 8));
                data.countries = mainActivity.safeQuery(new HomeQuery(catalogRepository, 9));
                ArrayList movieGenres;
                try {
                    // Each genre count query falls back to an empty list and a log entry, so one
                    // failing query does not stop the screen from loading.
                    movieGenres = catalogRepository.genreCounts(false);
                } catch (final Exception ex) {
                    CastvUi.logError(mainActivity, "consulta", ex);
                    movieGenres = new ArrayList<>();
                }
                data.sets = movieGenres;
                ArrayList seriesGenres;
                try {
                    seriesGenres = catalogRepository.genreCounts(true);
                } catch (final Exception ex) {
                    CastvUi.logError(mainActivity, "consulta", ex);
                    seriesGenres = new ArrayList<>();
                }
                data.subtitles = seriesGenres;
                if (this.loadMosaic) {
                    final ArrayList wallImages = new ArrayList<>();
                    // Only the random movies (kind 4) and random series (kind 5) supply images for
                    // the wall, and empty taglines are skipped.
                    final Iterator<LibraryItem> movies = data.writers.iterator();
                    while (movies.hasNext()) {
                        final String poster = movies.next().tagline;
                        if (!poster.isEmpty()) {
                            wallImages.add(poster);
                        }
                    }
                    final Iterator<LibraryItem> series = data.trailers.iterator();
                    while (series.hasNext()) {
                        final String poster = series.next().tagline;
                        if (!poster.isEmpty()) {
                            wallImages.add(poster);
                        }
                    }
                    final DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
                    data.poster = CastvUi.buildPosterWall(wallImages, displayMetrics.widthPixels, displayMetrics.heightPixels, CastvUi.bgColorStart);
                }
            }
        } catch (final Throwable t) {
            CastvUi.logError(mainActivity, "cargar", t);
            return;
        }
        try {
            // Posting is in a separate try so that a failure here is logged without being taken
            // for a loading failure; the UiTask then applies the data on the handler's thread.
            mainActivity.mainHandler.post(new UiTask(mainActivity, generation, data, 2));
        } catch (final Throwable t) {
            CastvUi.logError(mainActivity, "cargar", t);
        }
    }
}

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
            data.launcherApps = CastvUi.getLauncherApps(mainActivity, new ArrayList<>(Arrays.asList(settings.prefs.getString("ocultas", "com.tcl.tv").split(","))));
            data.dockApps = CastvUi.selectApps(data.launcherApps, mainActivity.settings.getDockApps());
            final ArrayList<SmbSource> sources = CkastvDatabase.getInstance(mainActivity).getSources();
            // The loaded flag is true exactly when no folder sources are configured.
            data.noSources = sources.isEmpty();
            data.pendingUpdate = ConnectorLink.getPendingUpdate(mainActivity);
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
            data.emptyLibrary = !hasTitles;
            if (hasTitles) {
                // Each shelf goes through safeQuery with its own HomeQuery; kind 9 falls into
                // HomeQuery's default branch, the movie collections.
                data.continueWatching = mainActivity.safeQuery(new HomeQuery(catalogRepository, 0));
                data.newMovies = mainActivity.safeQuery(new HomeQuery(catalogRepository, 1));
                data.newEpisodes = mainActivity.safeQuery(new HomeQuery(catalogRepository, 2));
                data.newSeries = mainActivity.safeQuery(new HomeQuery(catalogRepository, 3));
                data.randomMovies = mainActivity.safeQuery(new HomeQuery(catalogRepository, 4));
                data.randomSeries = mainActivity.safeQuery(new HomeQuery(catalogRepository, 5));
                data.unwatchedMovies = mainActivity.safeQuery(new HomeQuery(catalogRepository, 6));
                data.unwatchedSeries = mainActivity.safeQuery(new HomeQuery(catalogRepository, 7));
                data.topRated = mainActivity.safeQuery(new HomeQuery(catalogRepository, 8));
                data.collections = mainActivity.safeQuery(new HomeQuery(catalogRepository, 9));
                ArrayList movieGenres;
                try {
                    // Each genre count query falls back to an empty list and a log entry, so one
                    // failing query does not stop the screen from loading.
                    movieGenres = catalogRepository.genreCounts(false);
                } catch (final Exception ex) {
                    CastvUi.logError(mainActivity, "consulta", ex);
                    movieGenres = new ArrayList<>();
                }
                data.movieGenres = movieGenres;
                ArrayList seriesGenres;
                try {
                    seriesGenres = catalogRepository.genreCounts(true);
                } catch (final Exception ex) {
                    CastvUi.logError(mainActivity, "consulta", ex);
                    seriesGenres = new ArrayList<>();
                }
                data.seriesGenres = seriesGenres;
                if (this.loadMosaic) {
                    final ArrayList wallImages = new ArrayList<>();
                    // Only the random movies (kind 4) and random series (kind 5) supply images for
                    // the wall, and empty taglines are skipped.
                    final Iterator<LibraryItem> movies = data.randomMovies.iterator();
                    while (movies.hasNext()) {
                        final String poster = movies.next().posterUrl;
                        if (!poster.isEmpty()) {
                            wallImages.add(poster);
                        }
                    }
                    final Iterator<LibraryItem> series = data.randomSeries.iterator();
                    while (series.hasNext()) {
                        final String poster = series.next().posterUrl;
                        if (!poster.isEmpty()) {
                            wallImages.add(poster);
                        }
                    }
                    final DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
                    data.posterWall = CastvUi.buildPosterWall(wallImages, displayMetrics.widthPixels, displayMetrics.heightPixels, CastvUi.bgColorStart);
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

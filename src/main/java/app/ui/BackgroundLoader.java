/*
 * Builds all the data for the main screen in one pass on the calling thread and then posts it to
 * the main handler as a UiTask of kind 2. It gathers the launcher apps minus the hidden packages,
 * the selected apps, the folder sources (scheduling a refresh for each one) and any pending server
 * update. When the catalog has at least one title, it also fills ten shelves through HomeQuery
 * kinds 0 to 9 and two genre count lists. Any failure while building is logged under "cargar" and
 * nothing is posted, so the screen keeps its previous content.
 */
package app.ui;

import android.content.SharedPreferences;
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
    public final boolean fromSettings;
    public final MainActivity activity;
    /**
     * Handed unchanged to the UiTask so the screen can restore focus after the data is applied.
     */
    public final int focusIndex;

    public BackgroundLoader(final MainActivity activity, final boolean fromSettings, final int focusIndex) {
        this.activity = activity;
        this.fromSettings = fromSettings;
        this.focusIndex = focusIndex;
    }

    @Override
    public final void run() {
        final int focusIndex = this.focusIndex;
        final boolean isResumed = MainActivity.isResumed;
        final MainActivity mainActivity = this.activity;
        MediaInfo data;
        try {
            data = new MediaInfo();
            final AppSettings settings = mainActivity.settings;
            // The hidden packages are kept as one comma-separated preference, and "com.tcl.tv" is
            // the default when none is stored.
            data.launcherApps = CastvUi.getLauncherApps(mainActivity, new ArrayList<>(Arrays.asList(((SharedPreferences) settings.prefs).getString("ocultas", "com.tcl.tv").split(","))));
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
            final Cursor rawQuery = catalogRepository.db.rawQuery("SELECT 1 FROM titulo LIMIT 1", null);
            boolean moveToFirst;
            try {
                moveToFirst = rawQuery.moveToFirst();
                rawQuery.close();
            } catch (final Throwable t) {
                if (rawQuery != null) {
                    try {
                        rawQuery.close();
                    } catch (final Throwable t2) {
                        t.addSuppressed(t2);
                    }
                }
                throw t;
            }
            data.emptyLibrary = !moveToFirst;
            if (moveToFirst) {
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
                if (this.fromSettings) {
                    final ArrayList list2 = new ArrayList<>();
                    // Only the random movies (kind 4) and random series (kind 5) supply images for
                    // the wall, and empty taglines are skipped.
                    final Iterator<LibraryItem> iterator2 = data.randomMovies.iterator();
                    while (iterator2.hasNext()) {
                        final String tagline = iterator2.next().posterUrl;
                        if (!tagline.isEmpty()) {
                            list2.add(tagline);
                        }
                    }
                    final Iterator<LibraryItem> iterator3 = data.randomSeries.iterator();
                    while (iterator3.hasNext()) {
                        final String tagline2 = iterator3.next().posterUrl;
                        if (!tagline2.isEmpty()) {
                            list2.add(tagline2);
                        }
                    }
                    final DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
                    data.posterWall = CastvUi.buildPosterWall(list2, displayMetrics.widthPixels, displayMetrics.heightPixels, CastvUi.bgColorStart);
                }
            }
        } catch (final Throwable t) {
            CastvUi.logError(mainActivity, "cargar", t);
            return;
        }
        try {
            // Posting is in a separate try so that a failure here is logged without being taken
            // for a loading failure; the UiTask then applies the data on the handler's thread.
            mainActivity.mainHandler.post(new UiTask(mainActivity, focusIndex, data, 2));
        } catch (final Throwable t) {
            CastvUi.logError(mainActivity, "cargar", t);
        }
    }
}

/*
 * Builds the lists of library items that fill one home-screen shelf, choosing the query by the
 * kind given at construction. Each branch appends an ORDER BY or extra AND conditions to one of
 * the repository's base SQL strings, runs it on the repository's database and maps rows through
 * the repository's toMovie, toEpisode or toSeries converters. Kind 0 merges three queries and
 * re-sorts them; kind 7 filters rows in Java; any kind above 8 builds grouping cards from an
 * aggregate query. Every branch closes its cursor on success and also on failure, where a close
 * error is attached as suppressed before the original error is rethrown.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * A single query() call produces one shelf; the instance holds only the shelf kind and the
 * repository, so it can be run later on any thread that may use the repository's database.
 */
public final class HomeQuery {

    /**
     * Shelf selector read by query(): 0 through 8 each have their own branch, and every other
     * value, including negatives, falls into the collections branch.
     */
    public final int kind;
    /**
     * Supplies the database, the base SQL strings, the genre filter fragment, the createdAt
     * reference value and the row converters used by every branch.
     */
    public final CatalogRepository repo;

    public HomeQuery(final CatalogRepository repo, final int kind) {
        this.kind = kind;
        this.repo = repo;
    }

    /**
     * Returns a raw list of LibraryItem objects; the length is capped at 20 for kind 0 and at 24
     * for kinds 1 to 8, while the collections branch has no cap. Database errors are not caught
     * here and reach the caller after the open cursor is closed.
     */
    public final ArrayList query() {
        final CatalogRepository repo = this.repo;
        switch (this.kind) {
            // Kind 0 mixes in-progress movies, in-progress episodes and the next unwatched episode
            // of recently watched series, each kept as an Object[] pairing a long sort key with
            // the item so the three sources can be ordered together.
            case 0:
                final ArrayList pairs = new ArrayList<>();
                final SQLiteDatabase db = repo.db;
                final StringBuilder sb = new StringBuilder();
                sb.append(repo.movieQuery);
                // Started but unwatched means position above 0 and the watched flag 0 or missing;
                // the base query must end so that both AND conditions and an ORDER BY can follow
                // it.
                sb.append("AND p.posicion>0 AND IFNULL(p.visto,0)=0 ORDER BY p.ultima DESC LIMIT 15");
                Cursor cursor = db.rawQuery(sb.toString(), null);
                try {
                    while (cursor.moveToNext()) {
                        // The sort key for a movie is read from column 15 of the base movie query,
                        // while episodes use column 16, so adding columns to either base query
                        // would change these indexes.
                        pairs.add(new Object[]{cursor.getLong(15), repo.toMovie(cursor)});
                    }
                    // The first cursor is closed before the variable is reused, so the catch
                    // blocks below only ever hold the cursor that is currently open.
                    cursor.close();
                    final StringBuilder sb2 = new StringBuilder();
                    sb2.append(repo.episodeQuery);
                    sb2.append("AND p.posicion>0 AND IFNULL(p.visto,0)=0 ORDER BY p.ultima DESC LIMIT 15");
                    cursor = db.rawQuery(sb2.toString(), null);
                    try {
                        while (cursor.moveToNext()) {
                            pairs.add(new Object[]{cursor.getLong(16), repo.toEpisode(cursor)});
                        }
                        cursor.close();
                        // Recently watched series whose next episode is not yet in the list
                        final ArrayList recentSeries = new ArrayList<>();
                        // Groups watched episodes by series and keeps each series' latest
                        // p.ultima, at most 10 series, the most recent first.
                        final String recentSql = "SELECT e.serie_id, MAX(p.ultima) FROM episodio e JOIN progreso p ON p.archivo=e.archivo WHERE p.visto=1 AND p.ultima>? GROUP BY e.serie_id ORDER BY 2 DESC LIMIT 10";
                        final StringBuilder sb3 = new StringBuilder();
                        // The lower bound is createdAt minus 3888000000, converted to a string
                        // because rawQuery takes only string bind arguments.
                        sb3.append(repo.createdAt - 3888000000L);
                        sb3.append("");
                        Cursor cursor2 = db.rawQuery(recentSql, new String[]{sb3.toString()});
                        try {
                            while (cursor2.moveToNext()) {
                                recentSeries.add(new long[]{cursor2.getLong(0), cursor2.getLong(1)});
                            }
                            cursor2.close();
                            // Each entry is {series id, latest p.ultima}; that latest value
                            // becomes the sort key of any episode added for the series.
                            for (final long[] series : (ArrayList<long[]>) recentSeries) {
                                boolean listed = false;
                                for (final Object[] pair : (ArrayList<Object[]>) pairs) {
                                    // A series counts as already listed when an item's seriesId
                                    // field equals the series id; the loop does not stop at the
                                    // first match, but the flag can only turn true.
                                    if (((LibraryItem) pair[1]).seriesId == series[0]) {
                                        listed = true;
                                    }
                                }
                                if (!listed) {
                                    final LibraryItem nextEpisode = repo.nextEpisode(series[0]);
                                    // The next episode is added only when its positionMs is 0, and
                                    // it is tagged through badge so the shelf can mark it
                                    // apart from resumed items.
                                    if (nextEpisode != null && nextEpisode.positionMs == 0L) {
                                        nextEpisode.badge = "SIGUIENTE";
                                        pairs.add(new Object[]{series[1], nextEpisode});
                                    }
                                }
                            }
                            // At most 15 + 15 + 10 = 40 pairs reach this point; SortComparator
                            // with argument 10 decides their order, and only the first 20 after
                            // sorting are kept.
                            pairs.sort(new TitleComparator(10));
                            final ArrayList items = new ArrayList<>();
                            for (final Object[] pair : (ArrayList<Object[]>) pairs) {
                                if (items.size() < 20) {
                                    items.add((LibraryItem) pair[1]);
                                }
                            }
                            // The list holds only the items, with the sort keys removed.
                            return items;
                        } catch (final Throwable t) {
                            if (cursor2 != null) {
                                try {
                                    cursor2.close();
                                } catch (final Throwable t2) {
                                    t.addSuppressed(t2);
                                }
                            }
                            throw t;
                        }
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
                } catch (final Throwable t) {
                    // This outer handler also runs when an inner handler rethrows, so by then the
                    // cursor variable may refer to a cursor that has already been closed once.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (final Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
            // Kind 1 lists the 24 most recently added movies, using the higher id to order movies
            // added at the same time.
            case 1:
                final ArrayList newMovies = new ArrayList<>();
                final SQLiteDatabase db2 = repo.db;
                final StringBuilder sb4 = new StringBuilder();
                sb4.append(repo.movieQuery);
                sb4.append("ORDER BY t.agregado DESC, t.id DESC LIMIT 24");
                final Cursor cursor3 = db2.rawQuery(sb4.toString(), null);
                try {
                    while (cursor3.moveToNext()) {
                        newMovies.add(repo.toMovie(cursor3));
                    }
                    cursor3.close();
                    return newMovies;
                } catch (final Throwable t) {
                    if (cursor3 != null) {
                        try {
                            cursor3.close();
                        } catch (final Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
            case 2:
                final ArrayList newEpisodes = new ArrayList<>();
                final SQLiteDatabase db3 = repo.db;
                final StringBuilder sb5 = new StringBuilder();
                sb5.append(repo.episodeQuery);
                // The subquery keeps only the highest episode id per series among episodes added
                // after the bound, so each series shows up at most once, as its newest episode.
                sb5.append("AND e.id IN (SELECT MAX(id) FROM episodio WHERE agregado>? GROUP BY serie_id) ORDER BY e.agregado DESC LIMIT 24");
                final String sql = sb5.toString();
                final StringBuilder sb6 = new StringBuilder();
                // The bound for kind 2 is createdAt minus 2592000000, passed as a string bind
                // argument like the bound in kind 0.
                sb6.append(repo.createdAt - 2592000000L);
                sb6.append("");
                final Cursor cursor4 = db3.rawQuery(sql, new String[]{sb6.toString()});
                try {
                    while (cursor4.moveToNext()) {
                        newEpisodes.add(repo.toEpisode(cursor4));
                    }
                    cursor4.close();
                    return newEpisodes;
                } catch (final Throwable t) {
                    if (cursor4 != null) {
                        try {
                            cursor4.close();
                        } catch (final Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
            // Kind 3 lists the 24 most recently added series.
            case 3:
                final ArrayList newSeries = new ArrayList<>();
                final SQLiteDatabase db4 = repo.db;
                final StringBuilder sb7 = new StringBuilder();
                sb7.append(repo.seriesQuery);
                sb7.append("ORDER BY t.agregado DESC, t.id DESC LIMIT 24");
                final Cursor cursor5 = db4.rawQuery(sb7.toString(), null);
                try {
                    while (cursor5.moveToNext()) {
                        newSeries.add(repo.toSeries(cursor5));
                    }
                    cursor5.close();
                    return newSeries;
                } catch (final Throwable t) {
                    if (cursor5 != null) {
                        try {
                            cursor5.close();
                        } catch (final Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
            // Kinds 4 and 5 return 24 random movies or 24 random series, so the content changes on
            // every call.
            case 4:
                final ArrayList randomMovies = new ArrayList<>();
                final SQLiteDatabase db5 = repo.db;
                final StringBuilder sb8 = new StringBuilder();
                sb8.append(repo.movieQuery);
                sb8.append("ORDER BY RANDOM() LIMIT 24");
                final Cursor cursor6 = db5.rawQuery(sb8.toString(), null);
                try {
                    while (cursor6.moveToNext()) {
                        randomMovies.add(repo.toMovie(cursor6));
                    }
                    cursor6.close();
                    return randomMovies;
                } catch (final Throwable t) {
                    if (cursor6 != null) {
                        try {
                            cursor6.close();
                        } catch (final Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
            case 5:
                final ArrayList randomSeries = new ArrayList<>();
                final SQLiteDatabase db6 = repo.db;
                final StringBuilder sb9 = new StringBuilder();
                sb9.append(repo.seriesQuery);
                sb9.append("ORDER BY RANDOM() LIMIT 24");
                final Cursor cursor7 = db6.rawQuery(sb9.toString(), null);
                try {
                    while (cursor7.moveToNext()) {
                        randomSeries.add(repo.toSeries(cursor7));
                    }
                    cursor7.close();
                    return randomSeries;
                } catch (final Throwable t) {
                    if (cursor7 != null) {
                        try {
                            cursor7.close();
                        } catch (final Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
            case 6:
                final ArrayList unwatchedMovies = new ArrayList<>();
                final SQLiteDatabase db7 = repo.db;
                final StringBuilder sb10 = new StringBuilder();
                sb10.append(repo.movieQuery);
                // Kind 6 returns random movies that have no progress at all; IFNULL makes a movie
                // with no progress row count as unwatched at position 0.
                sb10.append("AND IFNULL(p.visto,0)=0 AND IFNULL(p.posicion,0)=0 ORDER BY RANDOM() LIMIT 24");
                final Cursor cursor8 = db7.rawQuery(sb10.toString(), null);
                try {
                    while (cursor8.moveToNext()) {
                        unwatchedMovies.add(repo.toMovie(cursor8));
                    }
                    cursor8.close();
                    return unwatchedMovies;
                } catch (final Throwable t) {
                    if (cursor8 != null) {
                        try {
                            cursor8.close();
                        } catch (final Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
            // Kind 7 has no SQL LIMIT because rows whose column 12 is nonzero are skipped in Java,
            // and the loop stops once 24 series have been kept.
            case 7:
                final ArrayList unstartedSeries = new ArrayList<>();
                final SQLiteDatabase db8 = repo.db;
                final StringBuilder sb11 = new StringBuilder();
                sb11.append(repo.seriesQuery);
                sb11.append("ORDER BY RANDOM()");
                final Cursor cursor9 = db8.rawQuery(sb11.toString(), null);
                try {
                    while (cursor9.moveToNext()) {
                        if (unstartedSeries.size() >= 24) {
                            break;
                        }
                        if (cursor9.getInt(12) != 0) {
                            continue;
                        }
                        unstartedSeries.add(repo.toSeries(cursor9));
                    }
                    cursor9.close();
                    return unstartedSeries;
                } catch (final Throwable t) {
                    if (cursor9 != null) {
                        try {
                            cursor9.close();
                        } catch (final Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
            case 8:
                final ArrayList topRated = new ArrayList<>();
                final SQLiteDatabase db9 = repo.db;
                final StringBuilder sb12 = new StringBuilder();
                sb12.append(repo.movieQuery);
                // Kind 8 keeps movies rated 7 or higher, listing the highest ratings first and
                // shuffling movies with equal ratings.
                sb12.append("AND t.rating>=7 ORDER BY t.rating DESC, RANDOM() LIMIT 24");
                final Cursor cursor10 = db9.rawQuery(sb12.toString(), null);
                try {
                    while (cursor10.moveToNext()) {
                        topRated.add(repo.toMovie(cursor10));
                    }
                    cursor10.close();
                    return topRated;
                } catch (final Throwable t) {
                    if (cursor10 != null) {
                        try {
                            cursor10.close();
                        } catch (final Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
            default:
                // Movie collections with at least two titles
                final ArrayList collections = new ArrayList<>();
                final SQLiteDatabase db10 = repo.db;
                final StringBuilder sb13 = new StringBuilder();
                // Only movie titles with a non-empty coleccion value are counted; the genre filter
                // fragment is inserted before GROUP BY, so it must begin with AND or be empty.
                sb13.append("SELECT coleccion, COUNT(*), MAX(poster), MAX(fondo) FROM titulo t WHERE tipo='pelicula' AND IFNULL(coleccion,'')<>'' ");
                sb13.append(repo.genreFilter);
                sb13.append(" GROUP BY coleccion HAVING COUNT(*)>=2 ORDER BY coleccion");
                Cursor cursor11 = db10.rawQuery(sb13.toString(), null);
                try {
                    int n = 0;
                    while (cursor11.moveToNext()) {
                        final LibraryItem libraryItem = new LibraryItem(5);
                        // The collection name fills both title and detail, and infoLine shows
                        // the count, for example "3 películas" for a group of three.
                        libraryItem.detail = (libraryItem.title = cursor11.getString(0));
                        libraryItem.infoLine = cursor11.getInt(1) + " películas";
                        final String poster = cursor11.getString(2);
                        String tagline;
                        // MAX(poster) and MAX(fondo) are null when every member lacks an image, so
                        // posterUrl and backdropUrl are given "" and are never null.
                        if (poster == null) {
                            tagline = "";
                        } else {
                            tagline = poster;
                        }
                        libraryItem.posterUrl = tagline;
                        final String backdrop = cursor11.getString(3);
                        String genre;
                        if (backdrop == null) {
                            genre = "";
                        } else {
                            genre = backdrop;
                        }
                        libraryItem.backdropUrl = genre;
                        // Cards cycle through eight palettes by their position; for example, the
                        // tenth collection (n = 9) takes palette 1, whose two values fill fillColor
                        // and accentColor.
                        final int[] themePalette = CastvUi.themePalettes[n % CastvUi.themePalettes.length];
                        libraryItem.fillColor = themePalette[0];
                        libraryItem.accentColor = themePalette[1];
                        collections.add(libraryItem);
                        ++n;
                    }
                    cursor11.close();
                    return collections;
                } catch (final Throwable t) {
                    if (cursor11 != null) {
                        try {
                            cursor11.close();
                        } catch (final Throwable t2) {
                            t.addSuppressed(t2);
                        }
                    }
                    throw t;
                }
        }
    }
}

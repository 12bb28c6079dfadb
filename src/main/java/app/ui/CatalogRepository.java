/*
 * Builds the SQL for movies, series and episodes once, in the constructor, and turns cursor rows
 * into LibraryItem objects for the catalog screens. The active profile's family flag becomes a genre
 * clause that is added to every query and to the genre counts. Each query ends inside a WHERE
 * clause, so every caller adds a suffix that starts with AND or ORDER BY. queryTitles, genreCounts
 * and episodesOf run the queries and map each row with toMovie, toSeries or toEpisode; nextEpisode
 * builds on episodesOf.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.media.MediaKind;

// Consultas del catálogo de películas, series y episodios sobre la base local,
// con el filtro familiar del perfil activo aplicado a todas.
public final class CatalogRepository {

    public final SQLiteDatabase db;
    /**
     * Fixed when the repository is built; the 14-day "new" badge is measured from this moment, not
     * from the time of each query.
     */
    public final long createdAt = System.currentTimeMillis();
    /**
     * Either empty or an AND clause that ends in a space, so it can sit between a WHERE condition
     * and any suffix that follows.
     */
    public final String genreFilter;
    public final String movieQuery;
    public final String seriesQuery;
    public final String episodeQuery;

    public CatalogRepository(Context context) {
        db = CkastvDatabase.getInstance(context).getReadableDatabase();
        // If no profile matches the active id, the first loaded profile is used instead.
        int activeProfileId = CastvUi.getActiveProfileId(context);
        Category active = null;
        for (Category profile : CastvUi.loadProfiles(context)) {
            if (profile.categoryId == activeProfileId) {
                active = profile;
                break;
            }
        }
        if (active == null) {
            active = CastvUi.loadProfiles(context).get(0);
        }
        genreFilter = active.familyFilter
                ? "AND (t.generos LIKE '%Anima%' OR t.generos LIKE '%Familia%' OR t.generos LIKE '%Infantil%' OR t.generos LIKE '%Kids%') "
                : "";
        // Columns 12 to 15 fall back to 0 through IFNULL when a title has no progress row, so
        // toMovie reads them without null checks.
        movieQuery = "SELECT t.id, t.nombre, t.anio, t.rating, t.duracion, t.sinopsis, t.poster, t.fondo, "
                + "t.archivo, t.fuente_id, t.agregado, t.generos, "
                + "IFNULL(p.posicion,0), IFNULL(p.duracion,0), IFNULL(p.visto,0), IFNULL(p.ultima,0) "
                + "FROM titulo t LEFT JOIN progreso p ON p.archivo=t.archivo WHERE t.tipo='pelicula' " + genreFilter;
        // Columns 10 to 12 come from subqueries: total episodes, episodes marked watched, and
        // episodes either watched or started.
        seriesQuery = "SELECT t.id, t.nombre, t.anio, t.rating, t.sinopsis, t.poster, t.fondo, "
                + "t.fuente_id, t.agregado, t.generos, "
                + "(SELECT COUNT(*) FROM episodio e WHERE e.serie_id=t.id), "
                + "(SELECT COUNT(*) FROM episodio e JOIN progreso p ON p.archivo=e.archivo "
                + "WHERE e.serie_id=t.id AND p.visto=1), "
                + "(SELECT COUNT(*) FROM episodio e JOIN progreso p ON p.archivo=e.archivo "
                + "WHERE e.serie_id=t.id AND (p.visto=1 OR p.posicion>0)) "
                + "FROM titulo t WHERE t.tipo='serie' " + genreFilter;
        // WHERE 1=1 lets the genre clause and the caller's suffix begin with AND; the clause
        // filters on the joined series row t.
        episodeQuery = "SELECT e.id, e.serie_id, e.temporada, e.numero, e.nombre, e.sinopsis, e.miniatura, "
                + "e.archivo, e.agregado, t.nombre, t.poster, t.fondo, t.fuente_id, "
                + "IFNULL(p.posicion,0), IFNULL(p.duracion,0), IFNULL(p.visto,0), IFNULL(p.ultima,0) "
                + "FROM episodio e JOIN titulo t ON t.id=e.serie_id "
                + "LEFT JOIN progreso p ON p.archivo=e.archivo WHERE 1=1 " + genreFilter;
    }

    // Parte un rótulo de géneros por barras, comas o pipes y normaliza cada pieza.
    public static ArrayList<String> splitGenres(String genres) {
        ArrayList<String> out = new ArrayList<>();
        if (genres == null) {
            return out;
        }
        // Any of the three separators splits the label, and blank pieces are dropped; for example
        // "Drama / , Comedia" gives two tokens, each passed through GenreNames.normalize.
        for (String piece : genres.split("[/,|]")) {
            String token = piece.trim();
            if (!token.isEmpty()) {
                out.add(GenreNames.normalize(token));
            }
        }
        return out;
    }

    // Une las partes no vacías con un punto medio como separador.
    public static String joinParts(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            // Null or blank parts add neither text nor separator, and each part is trimmed; for
            // example ("2019", "", "2 h ") gives "2019  ·  2 h".
            if (part != null && !part.trim().isEmpty()) {
                if (builder.length() > 0) {
                    builder.append("  \u00b7  ");
                }
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }

    /**
     * Reads the columns of movieQuery by position, so this method and the SELECT list must change
     * together.
     */
    public final LibraryItem toMovie(Cursor c) {
        LibraryItem it = new LibraryItem(2);
        it.id = c.getLong(0);
        it.title = c.getString(1);
        int year = c.getInt(2);
        String yearTag = year > 0 ? String.valueOf(year) : "";
        double rating = c.getDouble(3);
        String ratingTag = rating > 0 ? String.format(Locale.ROOT, "★ %.1f", rating) : "";
        int minutes = c.getInt(4);
        // The hours form can end in a space, which joinParts trims away. Examples: 135 gives "2 h
        // 15 min", 120 gives "2 h", 45 gives "45 min", and 0 or less gives nothing.
        String durationTag = minutes <= 0 ? "" : (minutes >= 60
                ? (minutes / 60) + " h " + (minutes % 60 > 0 ? minutes % 60 + " min" : "")
                : minutes + " min");
        // With year 2019, rating 8.0 and 135 minutes, this gives "2019  ·  ★ 8.0  ·  2 h 15 min".
        it.infoLine = joinParts(yearTag, ratingTag, durationTag);
        it.synopsis = c.getString(5) == null ? "" : c.getString(5);
        it.posterUrl = c.getString(6) == null ? "" : c.getString(6);
        it.backdropUrl = c.getString(7) == null ? "" : c.getString(7);
        it.filePath = c.getString(8) == null ? "" : c.getString(8);
        it.sourceId = c.getLong(9);
        it.detail = c.getString(11) == null ? "" : c.getString(11);
        it.year = year;
        it.rating = c.getDouble(3);
        it.runtime = c.getInt(4);
        it.addedAt = c.getLong(10);
        it.positionMs = c.getLong(12);
        long progressDuration = c.getLong(13);
        it.watched = c.getInt(14) == 1;
        // The progress fraction is set only when both values are positive, and it is capped at 1;
        // for example 1800 of 3600 gives 0.5.
        if (progressDuration > 0 && it.positionMs > 0) {
            it.progressFraction = Math.min(1.0F, (float) it.positionMs / progressDuration);
        }
        // The watched tag takes priority, so a title that is both watched and recently added shows
        // only "VISTA".
        if (it.watched) {
            it.badge = "VISTA";
        } else if (createdAt - c.getLong(10) < 14L * 24 * 60 * 60 * 1000L) {
            it.badge = "NUEVO";
        }
        return it;
    }

    public final LibraryItem toSeries(Cursor c) {
        LibraryItem it = new LibraryItem(4);
        it.id = c.getLong(0);
        it.title = c.getString(1);
        int year = c.getInt(2);
        int episodes = c.getInt(10);
        int finished = c.getInt(11);
        String yearTag = year > 0 ? String.valueOf(year) : "";
        double rating = c.getDouble(3);
        String ratingTag = rating > 0 ? String.format(Locale.ROOT, "★ %.1f", rating) : "";
        it.infoLine = joinParts(yearTag, ratingTag, episodes + (episodes == 1 ? " episodio" : " episodios"));
        it.synopsis = c.getString(4) == null ? "" : c.getString(4);
        it.posterUrl = c.getString(5) == null ? "" : c.getString(5);
        it.backdropUrl = c.getString(6) == null ? "" : c.getString(6);
        it.sourceId = c.getLong(7);
        it.detail = c.getString(9) == null ? "" : c.getString(9);
        it.year = year;
        it.rating = c.getDouble(3);
        it.addedAt = c.getLong(8);
        // A series counts as watched only when it has episodes and every one of them is marked
        // watched, so a series with 0 episodes never gets "VISTA".
        it.watched = episodes > 0 && finished >= episodes;
        if (it.watched) {
            it.badge = "VISTA";
        } else if (createdAt - c.getLong(8) < 14L * 24 * 60 * 60 * 1000L) {
            it.badge = "NUEVO";
        }
        if (!it.watched && episodes > 0 && finished > 0) {
            it.progressFraction = (float) finished / episodes;
        }
        return it;
    }

    public final LibraryItem toEpisode(Cursor c) {
        LibraryItem it = new LibraryItem(3);
        it.id = c.getLong(0);
        it.seriesId = c.getLong(1);
        it.season = c.getInt(2);
        it.episode = c.getInt(3);
        String name = c.getString(4) == null ? "" : c.getString(4);
        it.synopsis = c.getString(5) == null ? "" : c.getString(5);
        it.thumbnailUrl = c.getString(6) == null ? "" : c.getString(6);
        it.filePath = c.getString(7) == null ? "" : c.getString(7);
        // The title is the series name from the joined row, and the episode's own name goes into
        // backdropUrl and infoLine.
        it.title = c.getString(9);
        it.posterUrl = c.getString(10) == null ? "" : c.getString(10);
        it.backdropUrl = c.getString(11) == null ? "" : c.getString(11);
        it.sourceId = c.getLong(12);
        // For season 2, episode 5 named "Piloto", this gives "T2 · E5  ·  Piloto".
        it.infoLine = joinParts("T" + it.season + " · E" + it.episode, name);
        it.detail = name;
        it.positionMs = c.getLong(13);
        long progressDuration = c.getLong(14);
        it.watched = c.getInt(15) == 1;
        if (progressDuration > 0 && it.positionMs > 0) {
            it.progressFraction = Math.min(1.0F, (float) it.positionMs / progressDuration);
        }
        if (it.watched) {
            it.badge = "VISTO";
        } else if (createdAt - c.getLong(8) < 14L * 24 * 60 * 60 * 1000L) {
            it.badge = "NUEVO";
        }
        return it;
    }

    public ArrayList queryTitles(int universe, String search, boolean asSeries) {
        // The mapped value decides the branch. Case 4 treats search as a collection value and
        // always returns movies; case 5 treats it as a genre; any other value lists titles or
        // searches them by name.
        int kind = MediaKind.ordinalOf(universe);
        switch (kind) {
            case 4: {
                // Collection members are ordered by year and then by sort name.
                String where = "AND t.coleccion=? ORDER BY t.anio, t.nombre_orden";
                ArrayList<LibraryItem> out = new ArrayList<>();
                try (Cursor c = db.rawQuery(movieQuery + where, new String[]{search})) {
                    while (c.moveToNext()) {
                        out.add(toMovie(c));
                    }
                }
                return out;
            }
            case 5: {
                // LIKE solo preselecciona; el género se confirma pieza a pieza tras partir el rótulo.
                String where = "AND t.generos LIKE ? ORDER BY t.nombre_orden";
                String[] args = {"%" + search + "%"};
                ArrayList<LibraryItem> out = new ArrayList<>();
                try (Cursor c = db.rawQuery((asSeries ? seriesQuery : movieQuery) + where, args)) {
                    while (c.moveToNext()) {
                        LibraryItem it = asSeries ? toSeries(c) : toMovie(c);
                        // The match is exact: search is compared as given against the normalized
                        // tokens, so it must already be in normalized form. A label that only
                        // contains the search text inside a longer genre name is dropped here.
                        if (splitGenres(it.detail).contains(search)) {
                            out.add(it);
                        }
                    }
                }
                return out;
            }
            default: {
                // A null or blank search lists every movie, or every series when asSeries is set,
                // in sort-name order.
                if (search == null || search.trim().isEmpty()) {
                    String where = " ORDER BY t.nombre_orden";
                    ArrayList<LibraryItem> out = new ArrayList<>();
                    try (Cursor c = db.rawQuery((asSeries ? seriesQuery : movieQuery) + where, null)) {
                        while (c.moveToNext()) {
                            out.add(asSeries ? toSeries(c) : toMovie(c));
                        }
                    }
                    return out;
                }
                // La búsqueda junta películas y series y las ordena en memoria con Collator.
                String pattern = "%" + search.trim() + "%";
                ArrayList<LibraryItem> out = new ArrayList<>();
                try (Cursor c = db.rawQuery(movieQuery + "AND t.nombre LIKE ? ORDER BY t.nombre_orden",
                        new String[]{pattern})) {
                    while (c.moveToNext()) {
                        out.add(toMovie(c));
                    }
                }
                // This branch ignores asSeries: both types are always queried, and the results are
                // appended one after the other before the single sort below.
                try (Cursor c = db.rawQuery(seriesQuery + "AND t.nombre LIKE ? ORDER BY t.nombre_orden",
                        new String[]{pattern})) {
                    while (c.moveToNext()) {
                        out.add(toSeries(c));
                    }
                }
                Collator spanish = Collator.getInstance(new Locale("es", "MX"));
                out.sort(new TitleComparator(1, spanish));
                return out;
            }
        }
    }

    // Hasta 16 géneros con su número de títulos, cada uno con una paleta de color.
    public final ArrayList genreCounts(boolean series) {
        HashMap<String, Integer> counts = new HashMap<>();
        // Counts only titles of the requested type that pass the profile's genre clause.
        String sql = "SELECT generos FROM titulo t WHERE tipo=? " + genreFilter;
        try (Cursor c = db.rawQuery(sql, new String[]{series ? "serie" : "pelicula"})) {
            while (c.moveToNext()) {
                for (String token : splitGenres(c.getString(0))) {
                    // A title adds 1 to each distinct genre token in its label; a token that
                    // appears twice in one label is counted twice.
                    counts.merge(token, 1, Integer::sum);
                }
            }
        }
        ArrayList<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        // Entries are sorted before the cut, so the TitleComparator order decides which 16 genres
        // are kept.
        entries.sort(new TitleComparator(11));
        ArrayList<LibraryItem> result = new ArrayList<>();
        for (Map.Entry<String, Integer> e : entries) {
            if (result.size() >= 16) {
                break;
            }
            LibraryItem it = new LibraryItem(6);
            it.title = e.getKey();
            it.detail = e.getKey();
            it.forSeries = series;
            // For example, 12 matching movies give "12 películas".
            it.infoLine = e.getValue() + (series ? " series" : " películas");
            // The palette depends only on the genre's hash code, so a genre gets the same colors
            // on every call.
            int[] palette = CastvUi.themePalettes[Math.abs(e.getKey().hashCode()) % CastvUi.themePalettes.length];
            it.fillColor = palette[0];
            it.accentColor = palette[1];
            result.add(it);
        }
        return result;
    }

    /**
     * Returns null when the series has no episodes. Otherwise it picks, in episode order: the
     * first started but unwatched episode; then the first unwatched episode after the last watched
     * one; then the first unwatched episode anywhere; and if every episode is watched, the first
     * episode.
     */
    public final LibraryItem nextEpisode(long seriesId) {
        ArrayList<LibraryItem> episodes = episodesOf(seriesId);
        if (episodes.isEmpty()) {
            return null;
        }
        for (LibraryItem it : episodes) {
            if (it.positionMs > 0 && !it.watched) {
                return it;
            }
        }
        int lastFinished = -1;
        for (int i = 0; i < episodes.size(); i++) {
            if (episodes.get(i).watched) {
                lastFinished = i;
            }
        }
        // For watched flags [yes, no, yes, no] with no started episodes, lastFinished is 2 and
        // index 3 is returned; for [no, no, yes] nothing follows index 2, so the next loop returns
        // index 0.
        for (int i = lastFinished + 1; i < episodes.size(); i++) {
            if (!episodes.get(i).watched) {
                return episodes.get(i);
            }
        }
        for (LibraryItem it : episodes) {
            if (!it.watched) {
                return it;
            }
        }
        return episodes.get(0);
    }

    public final ArrayList<LibraryItem> episodesOf(long seriesId) {
        // Episodes come back by season, then number, then file, and nextEpisode depends on this
        // order.
        String sql = episodeQuery
                + "AND e.serie_id=? ORDER BY e.temporada, e.numero, e.archivo";
        ArrayList<LibraryItem> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, new String[]{String.valueOf(seriesId)})) {
            while (c.moveToNext()) {
                out.add(toEpisode(c));
            }
        }
        return out;
    }
}

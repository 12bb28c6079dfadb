/*
 * Walks each configured SMB source and mirrors what it finds into the local tables titulo and
 * episodio. Movie sources go through scanFolder into processMovie; series sources go through
 * processSeries, with collectEpisodes gathering each series' videos. Each movie or series gets a
 * SHA-1 fingerprint of its file names (and, for movies, size), and unchanged entries are skipped
 * unless forceUpdate is set. Metadata comes from sidecar nfo files and local images first, and
 * TMDB only fills what is still empty. Per-source state (currentSource, scannedPaths,
 * episodePaths) is reset for each source before any process method runs, and the cleanup after
 * each source depends on it.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import jcifs.smb.SmbFile;

import mx.elvarix.ckastv.ReproductorActivity;

import org.json.JSONObject;

import app.audio.TaskRunnable2;

/**
 * Sincroniza el catálogo con las carpetas compartidas SMB configuradas: películas,
 * series y episodios, con su metadata local y, si está disponible, la de TMDB.
 */
public final class SyncManager {

    public final Context appContext;
    public final CkastvDatabase database;
    public final TmdbClient tmdb;
    public final AppSettings artwork; // caché local de carátulas

    /**
     * When true, stored fingerprints and existing episodes are ignored, so every title and episode
     * is rewritten.
     */
    public final boolean forceUpdate;
    /**
     * warnings holds warning strings: one per failing source, plus TMDB SecurityException messages.
     * newCount counts added titles and episodes, and removedCount receives the rows removed during
     * cleanup.
     */
    public final ScanSummary result = new ScanSummary(); // nuevos, eliminados y avisos
    /**
     * May be null, so every use copies it to a local variable and checks it before sending
     * progress text.
     */
    public final StringCallback listener;

    /** Fuente que se está sincronizando (la de la pasada actual). */
    public SmbSource currentSource;
    /** Claves de título vistas en la fuente en curso, para limpiar las que sobran. */
    public java.util.HashSet scannedPaths;
    /** Claves de episodio vistas en la fuente en curso, para limpiar los que sobran. */
    public java.util.HashSet episodePaths;

    /**
     * Shared by all instances and callers. scan claims it with compareAndSet and clears it in
     * finally, so a concurrent second call gets null instead of running a parallel scan.
     */
    public static final AtomicBoolean scanning = new AtomicBoolean(false);

    /** The thread of the scan EscaneoJob.onStopJob stopped; its walk ends at the next folder. */
    public static volatile Thread stopped;

    /**
     * The TMDB key is read from the ckastv preferences under the key tmdb, defaulting to an empty
     * string, and normalized before the client is built. Every TMDB lookup below is gated on
     * tmdb.isReady().
     */
    public SyncManager(Context context, boolean forceUpdate, StringCallback listener) {
        this.appContext = context.getApplicationContext();
        this.database = CkastvDatabase.getInstance(context);
        this.artwork = new AppSettings(context, 1);
        SharedPreferences preferences = context.getSharedPreferences(
                "ckastv", Context.MODE_PRIVATE);
        this.tmdb = new TmdbClient(AppSettings.normalizeApiKey(
                preferences.getString("tmdb", "")));
        this.forceUpdate = forceUpdate;
        this.listener = listener;
    }

    /** Busca un archivo SMB entre varios nombres candidatos (en minúsculas). */
    public static SmbFile findFile(HashMap byName, String... names) {
        // Candidates are tried in argument order, so an earlier name wins when several exist. Keys
        // in byName are lowercased by indexByName, which is why each candidate is lowercased
        // before lookup. Returns null when none match.
        for (String name : names) {
            SmbFile match = (SmbFile) byName.get(name.toLowerCase(Locale.ROOT));
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Sincroniza el catálogo con todas las fuentes y guarda la hora y el resumen del escaneo.
     * Devuelve null si ya hay un escaneo en curso.
     */
    public static ScanSummary scan(Context context, boolean forceUpdate, StringCallback listener) {
        // compareAndSet makes the check and the claim one atomic step. A losing caller returns
        // before the try, so it never clears a flag owned by the scan that is running.
        if (!scanning.compareAndSet(false, true)) {
            return null; // ya hay una sincronización en curso
        }
        // Everything after the claim is inside try, so the flag is released even when the import
        // or the scan throws; the exception still reaches the caller.
        try {
            // Importar la biblioteca del NAS antes de escanear SMB.
            int imported = NasLibrarySync.importLibrary(context, listener);

            // The NAS import runs before the SMB scan, but its count is added to newCount only
            // afterwards, so the stored summary reports both. Only the instance's result outlives
            // this call.
            SyncManager sync = new SyncManager(context, forceUpdate, listener);
            ScanSummary result = sync.result;
            sync.scanSources();
            // Sincronizar la carpeta compartida en un hilo aparte.
            if (result != null && result.warnings.isEmpty()
                    && NasLibrarySync.syncing.compareAndSet(false, true)) {
                // The background task starts only when the whole scan produced no warnings and
                // NasLibrarySync.syncing could be claimed, so no second thread is started from
                // here while that flag is set.
                Context sharedContext = context.getApplicationContext();
                new Thread(new TaskRunnable2(sharedContext, result, 11), "castv-compartida").start();
            }
            // Only a positive import count is added; zero leaves newCount as scanSources left it.
            if (imported > 0) {
                result.newCount += imported;
            }
            // Time of this scan in epoch milliseconds, stored under ultimo_escaneo.
            context.getSharedPreferences("ckastv", Context.MODE_PRIVATE).edit()
                    .putLong("ultimo_escaneo", System.currentTimeMillis()).apply();
            // The summary is result.summary(), followed, when there are warnings, by " · " and all
            // warnings joined with " | ". For example, warnings "A: x" and "B: y" give the summary
            // plus " · A: x | B: y". apply() writes in the background.
            context.getSharedPreferences("ckastv", Context.MODE_PRIVATE).edit()
                    .putString("ultimo_escaneo_resumen", result.summary()
                            + (result.warnings.isEmpty() ? ""
                                    : " · " + String.join(" | ", result.warnings)))
                    .apply();
            return result;
        } finally {
            if (stopped == Thread.currentThread()) stopped = null;
            scanning.set(false);
        }
    }

    /**
     * Handles sources one after another. A failure in one source records a warning and moves on to
     * the next, and the stale-row cleanup is skipped for that source only.
     */
    public final void scanSources() {
        for (SmbSource folder : database.getSources()) {
            // A stopped job (EscaneoJob.onStopJob interrupts this thread) ends the scan here.
            if (Thread.currentThread().isInterrupted() || stopped == Thread.currentThread()) {
                result.warnings.add("Escaneo detenido");
                return;
            }
            // Per-source state is replaced before anything reads it. processMovie and
            // processSeries add keys to these sets, and the cleanup below compares database rows
            // against them.
            currentSource = folder;
            scannedPaths = new HashSet();
            episodePaths = new HashSet();
            // Warning count before this source. Comparing it after the walk catches any warning
            // this source added, including TMDB SecurityException messages, not only the catch
            // below.
            int beforeErrors = result.warnings.size();
            // Avisar qué carpeta se está sincronizando.
            String status = "Conectando con " + folder.name + "…";
            StringCallback notifier = listener;
            if (notifier != null) {
                notifier.onResult(status);
            }

            // Verificar que la carpeta exista.
            try {
                // The existence probe runs through NasClient.retryCall, and a false result becomes
                // an exception. A missing share is therefore reported by the same catch as
                // connection errors.
                SmbFile share = NasClient.openFile(folder, folder.buildSmbUrl());
                if (!(Boolean) NasClient.retryCall(new SmbFileProbe(share, 0))) {
                    throw new IllegalStateException("No existe " + folder.buildSmbUrl());
                }

                // In a source of type series, each non-extra top-level folder is one series and
                // loose top-level files are ignored. Any other type is walked as movies from depth
                // 0.
                if ("series".equals(folder.type)) {
                    // Cada subcarpeta es una serie.
                    for (SmbFile series : (ArrayList<SmbFile>) listFiles(share)) {
                        // isDirectory is checked here while collectEpisodes relies on the trailing
                        // slash of the name; both keep plain files out of processSeries.
                        if (series.isDirectory() && !MediaFileNames.isExtraFolder(series.getName())) {
                            processSeries(series);
                        }
                    }
                } else {
                    scanFolder(share, 0);
                }
            } catch (Exception e) {
                // An interrupt (EscaneoJob.onStopJob) stops the whole scan, not only this source.
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    result.warnings.add("Escaneo detenido");
                    return;
                }
                // checkAccess yields a message for the failure, or null, in which case a generic
                // text is used. The warning is prefixed with the source name.
                String reason = NasClient.checkAccess(folder);

                result.warnings.add(folder.name + ": " + (reason == null ? "la carpeta dejó de responder"
                        : reason));
                CastvUi.logError(appContext, "escanear " + folder.name, e);
                // continue skips the cleanup, so an unreachable or failing share never deletes its
                // own rows from the catalog.
                continue;
            }

            // Limpiar elementos que ya no están en esta fuente: títulos (y sus episodios) y
            // episodios que ya no se encontraron en el escaneo. Solo si esta fuente no dio errores.
            if (result.warnings.size() == beforeErrors) {
                // Cleanup runs only when this source added no warnings. A partial walk leaves
                // scannedPaths incomplete and would delete titles that still exist.
                SQLiteDatabase writable = database.getWritableDatabase();
                String[] sourceArgs = new String[] { String.valueOf(folder.id) };
                // Ids are gathered while the cursor is open and deleted after it closes, so the
                // query is not read while its table changes.
                ArrayList missingTitles = new ArrayList();
                try (Cursor titles = writable.rawQuery(
                        "SELECT id, clave FROM titulo WHERE fuente_id=?", sourceArgs)) {
                    while (titles.moveToNext()) {
                        // A title survives only if its clave, the canonical path of the movie file
                        // or series folder, was added to scannedPaths in this pass. For example,
                        // the path of a deleted movie is absent, so its id is collected.
                        if (!scannedPaths.contains(titles.getString(1))) {
                            missingTitles.add(titles.getLong(0));
                        }
                    }
                }
                int removed = 0;
                for (Object titleId : missingTitles) {
                    // The title's episodes go first, but only titulo deletions add to removed, so
                    // episodes deleted together with their series are not counted.
                    writable.delete("episodio", "serie_id=?", new String[] { String.valueOf(titleId) });
                    removed += writable.delete("titulo", "id=?", new String[] { String.valueOf(titleId) });
                }
                // Second pass over episodes of the series that survived: an episode whose archivo
                // path was not collected into episodePaths is removed, such as one deleted file of
                // a series that still exists.
                ArrayList missingEpisodes = new ArrayList();
                try (Cursor episodes = writable.rawQuery(
                        "SELECT e.id, e.archivo FROM episodio e JOIN titulo t ON t.id=e.serie_id WHERE t.fuente_id=?",
                        new String[] { String.valueOf(folder.id) })) {
                    while (episodes.moveToNext()) {
                        if (!episodePaths.contains(episodes.getString(1))) {
                            missingEpisodes.add(episodes.getLong(0));
                        }
                    }
                }
                for (Object episodeId : missingEpisodes) {
                    removed += writable.delete("episodio", "id=?", new String[] { String.valueOf(episodeId) });
                }
                // dataVersion is raised at most once per source, and only when something was
                // deleted. removed is added to removedCount even when it is zero.
                if (removed > 0) {
                    CkastvDatabase.dataVersion++;
                }
                result.removedCount += removed;
            }
        }

        // Borrar del caché las imágenes que ya no usa ningún título ni episodio.
        // Solo si la sincronización no dio avisos.
        if (result.warnings.isEmpty()) {
            // Runs once, after all sources, and only when no source produced any warning. used
            // collects every poster, fondo and miniatura value from all sources.
            HashSet used = new HashSet();
            try (Cursor images = database.getReadableDatabase().rawQuery(
                    "SELECT poster, fondo FROM titulo UNION ALL SELECT miniatura, '' FROM episodio", null)) {
                while (images.moveToNext()) {
                    if (images.getString(0) != null) {
                        used.add(images.getString(0));
                    }
                    if (images.getString(1) != null) {
                        used.add(images.getString(1));
                    }
                }
            }
            // File.listFiles returns null when the directory is missing or cannot be read, and
            // then nothing is deleted.
            File[] cached = artwork.cacheDir.listFiles();
            if (cached != null) {
                for (File cachedFile : cached) {
                    if (!used.contains("file://" + cachedFile.getPath())) {
                        cachedFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Recorre recursivamente una carpeta de serie: sus episodios pueden estar en subcarpetas
     * (temporadas sueltas o anidadas, p. ej. "Acapulco/Acapulco/Season 1"), hasta tres niveles.
     */
    public final void collectEpisodes(SmbFile folder, int seasonHint, int depth, ArrayList shares, StringBuilder fingerprint)
            throws InterruptedException {
        // The extras map is built once per folder and shared by every video in it. Episode nfo,
        // thumbnail and subtitle lookups therefore only see files in the video's own folder.
        ArrayList files = listFiles(folder);
        HashMap extras = indexByName(files);

        for (SmbFile file : (ArrayList<SmbFile>) files) {
            String name = file.getName();
            // Every listed name goes into the fingerprint, including non-video files and
            // extra-folder names. Folders that are skipped are never listed, so changes inside
            // them do not alter the series signature.
            fingerprint.append('|').append(name);
            if (name.endsWith("/")) {
                // The series folder is depth 0, and folders at depth 3 are still listed while
                // their subfolders are skipped. Videos are therefore found at most three folder
                // levels below the series folder.
                if (MediaFileNames.isExtraFolder(name) || depth >= 3) {
                    continue;
                }
                // SMB directory names end in "/", which is removed before matching. Specials
                // folders in English or Spanish and season 0 give 0; otherwise the number captured
                // by SEASON_PATTERN is used, or -1 when there is none.
                String normalized = name.toLowerCase(Locale.ROOT).replace("/", "").trim();
                int season;
                if (normalized.equals("specials") || normalized.equals("especiales")
                        || normalized.equals("season 0") || normalized.equals("temporada 0")) {
                    season = 0;
                } else {
                    Matcher sm = MediaFileNames.SEASON_WORD_PATTERN.matcher(normalized);
                    // Only a positive season is passed down; 0 and -1 both inherit seasonHint. For
                    // example, a Specials folder inside a folder with hint 2 passes 2 to its
                    // files, and at the series root the hint stays -1.
                    season = sm.find() ? Integer.parseInt(sm.group(1)) : -1;
                }
                // Si es una carpeta de temporada válida ("Temporada 1"), manda su número
                // al archivo; si no, hereda el de la carpeta padre.
                collectEpisodes(file, season > 0 ? season : seasonHint, depth + 1, shares, fingerprint);
            } else if (MediaFileNames.isVideoFile(name)) {
                // Each video becomes an SmbShare holding the file, its folder's extras map and, in
                // seasonHint, the season hint. processSeries reads seasonHint as the detected season, where
                // -1 means no season folder was crossed.
                SmbShare episode = new SmbShare();
                episode.file = file;
                episode.siblings = extras;
                episode.seasonHint = seasonHint;
                shares.add(episode);
            }
        }
    }

    /** Lista los archivos de una carpeta; espera mientras se reproduce un video. */
    public final ArrayList listFiles(SmbFile folder) throws InterruptedException {
        // A stopped job ends the walk at the next folder, even where a library call swallowed the interrupt.
        if (stopped == Thread.currentThread()) {
            throw new InterruptedException("Escaneo detenido");
        }
        // Pausar el escaneo mientras se reproduce un video.
        while (ReproductorActivity.isActive || CastvUi.diagnosticsRunning) {
            // The loop polls every three seconds, reporting the pause each time, until both
            // ReproductorActivity.isActive and CastvUi.diagnosticsRunning are false. An interrupted
            // sleep throws, and the scanSources catch then records a warning for the current
            // source.
            StringCallback notifier = listener;
            if (notifier != null) {
                notifier.onResult("En pausa mientras ves un video…");
            }
            Thread.sleep(3000);
        }
        // The listing goes through retryCall with probe mode 2. A null result gives an empty list,
        // so an unreadable folder is handled like an empty one.
        SmbFile[] files = (SmbFile[]) NasClient.retryCall(new SmbFileProbe(folder, 2));
        ArrayList list = new ArrayList();
        if (files != null) {
            for (SmbFile file : files) {
                list.add(file);
            }
        }
        return list;
    }

    /** Procesa una película con su carátula y metadata locales y, si se activó, TMDB. */
    public final void processMovie(SmbFile file, SmbFile folder, ArrayList sibling,
                              boolean isolatedMovie) throws jcifs.smb.SmbException {
        // The canonical path is the movie's key. It is added to scannedPaths before any early
        // return, so an unchanged movie that is skipped still survives cleanup.
        String cloudPath = file.getCanonicalPath();
        scannedPaths.add(cloudPath);

        // Firma del archivo (nombre y tamaño) y de sus acompañantes, para saltar lo que no cambió.
        String movieName = file.getName();
        String base = MediaFileNames.stripExtension(movieName);
        HashMap related = indexByName(sibling);
        StringBuilder fingerprint = new StringBuilder();
        // The fingerprint is name:size, then the lowercased names of siblings that start with the
        // base name, or of all siblings for an isolated movie. For example, Film.mkv of 1000 bytes
        // next to Film.nfo gives "Film.mkv:1000|film.mkv|film.nfo"; the video matches its own
        // base, so it appears twice.
        fingerprint.append(movieName).append(':').append(file.length());
        for (SmbFile item : (ArrayList<SmbFile>) sibling) {
            String name = item.getName().toLowerCase(Locale.ROOT);
            if (!isolatedMovie && !name.startsWith(base.toLowerCase(Locale.ROOT))) {
                continue;
            }
            fingerprint.append('|').append(name);
        }
        String fileSignature = sha1(fingerprint.toString());

        // The movie is skipped only when its row exists, forceUpdate is off and the stored
        // signature equals the new one. A changed size or a new sidecar file changes the hash and
        // forces reprocessing.
        boolean alreadyKnown = database.hasTitle(cloudPath);
        if (alreadyKnown && !forceUpdate
                && fileSignature.equals(database.getSignature(cloudPath))) {
            return;
        }

        // An isolated movie takes its title from the folder name with the trailing "/" removed;
        // other movies use the file name. parts[0] is the title and parts[1] the year text, which
        // may be empty.
        String[] parts = MediaFileNames.parseTitleAndYear(isolatedMovie
                ? folder.getName().replace("/", "")
                : movieName);
        String movieStatus = "Película: " + parts[0];
        StringCallback notifier = listener;
        if (notifier != null) {
            notifier.onResult(movieStatus);
        }
        // A non-isolated movie only uses base.nfo, which is passed twice; an isolated movie also
        // accepts movie.nfo. The nfo is read up to 1 MiB, and any read or parse failure leaves
        // metadata null instead of failing the movie.
        SmbFile nfo = findFile(related, base + ".nfo",
                isolatedMovie ? "movie.nfo" : base + ".nfo");
        NfoParser metadata = null;
        if (nfo != null) {
            try {
                metadata = NfoParser.parse(NasClient.readBytes(nfo, 1024 * 1024));
            } catch (Exception ignored) {
                metadata = null;
            }
        }

        ContentValues movie = new ContentValues();
        movie.put("clave", cloudPath);
        movie.put("tipo", "pelicula");
        movie.put("fuente_id", currentSource.id);
        movie.put("archivo", cloudPath);
        // For each field, a non-empty nfo value wins, then the value parsed from the name. TMDB
        // later fills only what is still empty or zero.
        String title = metadata != null && !metadata.title.isEmpty() ? metadata.title : parts[0];
        int year = metadata != null && metadata.year > 0 ? metadata.year
                : (parts[1].isEmpty() ? 0 : Integer.parseInt(parts[1]));
        String plot = metadata != null ? metadata.plot : "";
        String genres = metadata != null ? String.join(" / ", metadata.genres) : "";
        double rating = metadata != null ? metadata.rating : 0;
        int runtime = metadata != null ? metadata.runtime : 0;
        String collection = metadata != null ? metadata.setName : "";
        long tmdbId = metadata != null ? metadata.tmdbId : 0;

        // An isolated movie owns its folder, so generic names such as poster.jpg or folder.jpg are
        // accepted after the base-named files. In a shared folder only files named after the video
        // are used, so one movie never takes another's poster.
        SmbFile posterFile = isolatedMovie
                ? findFile(related, base + "-poster.jpg",
                        base + "-poster.png", "poster.jpg",
                        "poster.png", "folder.jpg", "cover.jpg",
                        base + ".jpg",
                        base + ".tbn")
                : findFile(related, base + "-poster.jpg",
                        base + "-poster.png",
                        base + ".jpg",
                        base + ".tbn");
        SmbFile fanartFile = isolatedMovie
                ? findFile(related, base + "-fanart.jpg",
                        base + "-fanart.png", "fanart.jpg",
                        "fanart.png", "backdrop.jpg", base + "-landscape.jpg")
                : findFile(related, base + "-fanart.jpg",
                        base + "-fanart.png",
                        base + "-landscape.jpg");
        // Local image files win over nfo URLs, and both are stored through artwork at width 342
        // for posters and 1280 for backdrops. A missing image leaves an empty string, which is
        // what triggers the TMDB lookup below.
        String poster = posterFile != null ? artwork.artworkFromFile(posterFile,
                342) : (metadata != null ? artwork.artworkFromUrl(
                342, metadata.posterUrl) : "");
        String fanart = fanartFile != null ? artwork.artworkFromFile(fanartFile,
                1280) : (metadata != null ? artwork.artworkFromUrl(
                1280, metadata.fanartUrl) : "");

        // TMDB is queried only when the client is ready and the plot, poster or fanart is still
        // empty. An nfo tmdbId, if any, is passed together with the title and the year.
        if (tmdb.isReady() && (plot.isEmpty() || poster.isEmpty() || fanart.isEmpty())) {
            try {
                JSONObject found = tmdb.getMovie(title, year > 0 ? String.valueOf(year) : "", tmdbId);
                if (found != null) {
                    // TMDB's id replaces the stored one. Its title is used only when there was no
                    // nfo at all, so a local nfo title is never overridden.
                    tmdbId = found.optLong("id");
                    if (metadata == null) {
                        title = found.optString("title", title);
                    }
                    if (plot.isEmpty()) {
                        plot = found.optString("overview");
                    }
                    if (genres.isEmpty()) {
                        genres = TmdbClient.joinGenres(found);
                    }
                    if (rating == 0) {
                        rating = found.optDouble("vote_average", 0);
                    }
                    if (runtime == 0) {
                        runtime = found.optInt("runtime");
                    }
                    // The first four characters of release_date are used only when no year was
                    // found earlier and the date has at least four characters.
                    if (year == 0 && found.optString("release_date").length() >= 4) {
                        year = Integer.parseInt(found.optString("release_date").substring(0, 4));
                    }
                    JSONObject group = found.optJSONObject("belongs_to_collection");
                    if (collection.isEmpty() && group != null) {
                        collection = group.optString("name");
                    }
                    // TMDB image paths become full image addresses at the same widths used for
                    // local artwork and are stored through artwork.
                    if (poster.isEmpty() && !found.optString("poster_path").isEmpty()) {
                        poster = artwork.artworkFromUrl(342,
                                "https://image.tmdb.org/t/p/w342" + found.optString("poster_path"));
                    }
                    if (fanart.isEmpty() && !found.optString("backdrop_path").isEmpty()) {
                        fanart = artwork.artworkFromUrl(1280,
                                "https://image.tmdb.org/t/p/w1280" + found.optString("backdrop_path"));
                    }
                }
            } catch (SecurityException e) {
                // A SecurityException message becomes a warning, added once however many titles
                // fail the same way. Because it is a warning, it also blocks this source's cleanup
                // and the image cleanup; other TMDB errors are only logged.
                if (!result.warnings.contains(e.getMessage())) {
                    result.warnings.add(e.getMessage());
                }
            } catch (Exception e) {
                CastvUi.logError(appContext, "TMDB " + title, e);
            }
        }

        // Capitalization is applied last, so it covers nfo, file-name and TMDB titles alike, and
        // nombre_orden is built from the capitalized title.
        title = MediaFileNames.capitalizeWords(title);
        movie.put("nombre", title);
        movie.put("nombre_orden", MediaFileNames.normalizeForSort(title));
        movie.put("anio", year);
        movie.put("sinopsis", plot);
        movie.put("generos", genres);
        movie.put("rating", rating);
        movie.put("duracion", runtime);
        movie.put("poster", poster);
        movie.put("fondo", fanart);
        movie.put("coleccion", collection);
        movie.put("tmdb_id", tmdbId);
        movie.put("agregado", System.currentTimeMillis());
        movie.put("actualizado", System.currentTimeMillis());
        // subs gets the "|"-separated canonical paths of sibling subtitle files whose names start
        // with the base name.
        movie.put("subs", subtitlePaths(base, sibling));
        // If anything throws before this point, no new signature is saved, so the movie is
        // processed again on the next scan.
        database.saveTitle(movie);
        database.saveSignature(cloudPath, fileSignature);
        // Only titles that had no row before this call add to newCount; reprocessed titles do not.
        if (!alreadyKnown) {
            result.newCount++;
        }
    }

    /** Recorre una carpeta de películas y sus subcarpetas (salvo las extra). */
    public final void scanFolder(SmbFile folder, int depth) throws InterruptedException {
        // Entries are split into videos and non-extra subfolders. Other files stay only in files,
        // which is passed whole to processMovie as the sibling list.
        ArrayList files = listFiles(folder);
        ArrayList movies = new ArrayList();
        ArrayList subfolders = new ArrayList();
        for (SmbFile file : (ArrayList<SmbFile>) files) {
            String name = file.getName();
            if (name.endsWith("/")) {
                if (!MediaFileNames.isExtraFolder(name)) {
                    subfolders.add(file);
                }
            } else if (MediaFileNames.isVideoFile(name)) {
                movies.add(file);
            }
        }

        // A folder counts as one movie's own folder when it is below the source root, holds
        // exactly one video and has no kept subfolders. For example, Movies/Film/ containing only
        // Film.mkv and images qualifies, while the source root never does.
        boolean isolatedMovie = depth > 0 && movies.size() == 1 && subfolders.isEmpty();
        for (SmbFile file : (ArrayList<SmbFile>) movies) {
            // Errors are caught and logged per movie, so one bad file neither stops the folder nor
            // adds a warning, and the source cleanup still runs.
            try {
                processMovie(file, folder, files, isolatedMovie);
            } catch (Exception e) {
                CastvUi.logError(appContext, "película " + file.getName(), e);
            }
        }

        // Descender a subcarpetas, hasta cuatro niveles.
        if (depth < 4) {
            // The root is depth 0 and depth 4 does not recurse, so folders up to four levels below
            // the source root are walked.
            for (SmbFile sub : (ArrayList<SmbFile>) subfolders) {
                scanFolder(sub, depth + 1);
            }
        }
    }

    /** Procesa una serie (carpeta en el NAS): la registra y escanea sus episodios. */
    public final void processSeries(SmbFile seriesFolder) throws InterruptedException {
        // The series folder path is its key. It stays in scannedPaths only if at least one video
        // is found; otherwise it is removed, and any existing row for it is deleted in cleanup.
        String cloudPath = seriesFolder.getCanonicalPath();
        scannedPaths.add(cloudPath);

        // Un episodio es cualquier video fuera de las carpetas extra, aunque esté
        // anidado (p. ej. Acapulco/Acapulco/Season 1/Acapulco.S01E01.mkv).
        ArrayList entries = new ArrayList();
        // Firma de los nombres vistos, para saltar la serie si no cambió.
        StringBuilder fileSignature = new StringBuilder();
        // The walk starts with hint -1 at depth 0, and the signature collects every name listed in
        // all walked folders.
        collectEpisodes(seriesFolder, -1, 0, entries, fileSignature);
        if (entries.isEmpty()) {
            scannedPaths.remove(cloudPath);
            return;
        }
        // Every episode path is recorded before the unchanged check, so the episodes of a skipped
        // series are not deleted by cleanup.
        for (Object entryValue : entries) {
            SmbShare entry = (SmbShare) entryValue;
            episodePaths.add(entry.file.getCanonicalPath());
        }

        String fingerprint = sha1(fileSignature.toString());

        // Unlike movies, the series fingerprint holds names only, not sizes, so replacing a file
        // with one of the same name does not trigger reprocessing.
        boolean known = database.hasTitle(cloudPath);
        if (known && !forceUpdate
                && fingerprint.equals(database.getSignature(cloudPath))) {
            return;
        }

        String[] parts = MediaFileNames.parseTitleAndYear(seriesFolder.getName().replace("/", ""));
        String seriesStatus = "Serie: " + parts[0];
        StringCallback notifier = listener;
        if (notifier != null) {
            notifier.onResult(seriesStatus);
        }
        // The series folder is listed again here to find tvshow.nfo and series-level images among
        // its direct children.
        HashMap seriesExtras = indexByName(listFiles(seriesFolder));
        SmbFile seriesNfo = findFile(seriesExtras, "tvshow.nfo");
        NfoParser series = null;
        if (seriesNfo != null) {
            try {
                series = NfoParser.parse(NasClient.readBytes(seriesNfo, 1024 * 1024));
            } catch (Exception ignored) {
                series = null;
            }
        }

        String title = series != null && !series.title.isEmpty() ? series.title : parts[0];
        int year = series != null && series.year > 0 ? series.year
                : (parts[1].isEmpty() ? 0 : Integer.parseInt(parts[1]));
        String plot = series != null ? series.plot : "";
        String genres = series != null ? String.join(" / ", series.genres) : "";
        double rating = series != null ? series.rating : 0;
        long tmdbId = series != null ? series.tmdbId : 0;

        SmbFile posterFile = findFile(seriesExtras, "poster.jpg", "poster.png", "folder.jpg", "cover.jpg");
        SmbFile fanartFile = findFile(seriesExtras, "fanart.jpg", "fanart.png", "backdrop.jpg", "landscape.jpg");
        String poster = posterFile != null ? artwork.artworkFromFile(posterFile,
                342) : (series != null ? artwork.artworkFromUrl(
                342, series.posterUrl) : "");
        String fanart = fanartFile != null ? artwork.artworkFromFile(fanartFile,
                1280) : (series != null ? artwork.artworkFromUrl(
                1280, series.fanartUrl) : "");

        // Unlike movies, a missing tmdbId alone also triggers the lookup, because the episode
        // lookups below need the series id.
        if (tmdb.isReady() && (tmdbId <= 0 || plot.isEmpty() || poster.isEmpty() || fanart.isEmpty())) {
            try {
                JSONObject found = tmdb.getShow(title, year > 0 ? String.valueOf(year) : "", tmdbId);
                if (found != null) {
                    tmdbId = found.optLong("id");
                    if (series == null) {
                        title = found.optString("name", title);
                    }
                    if (plot.isEmpty()) {
                        plot = found.optString("overview");
                    }
                    if (genres.isEmpty()) {
                        genres = TmdbClient.joinGenres(found);
                    }
                    if (rating == 0) {
                        rating = found.optDouble("vote_average", 0);
                    }
                    if (year == 0 && found.optString("first_air_date").length() >= 4) {
                        year = Integer.parseInt(found.optString("first_air_date").substring(0, 4));
                    }
                    if (poster.isEmpty() && !found.optString("poster_path").isEmpty()) {
                        poster = artwork.artworkFromUrl(342,
                                "https://image.tmdb.org/t/p/w342" + found.optString("poster_path"));
                    }
                    if (fanart.isEmpty() && !found.optString("backdrop_path").isEmpty()) {
                        fanart = artwork.artworkFromUrl(1280,
                                "https://image.tmdb.org/t/p/w1280" + found.optString("backdrop_path"));
                    }
                }
            } catch (SecurityException e) {
                if (!result.warnings.contains(e.getMessage())) {
                    result.warnings.add(e.getMessage());
                }
            } catch (Exception e) {
                CastvUi.logError(appContext, "TMDB " + title, e);
            }
        }

        title = MediaFileNames.capitalizeWords(title);
        ContentValues content = new ContentValues();
        content.put("clave", cloudPath);
        content.put("tipo", "serie");
        content.put("fuente_id", currentSource.id);
        content.put("nombre", title);
        content.put("nombre_orden", MediaFileNames.normalizeForSort(title));
        content.put("anio", year);
        content.put("sinopsis", plot);
        content.put("generos", genres);
        content.put("rating", rating);
        content.put("poster", poster);
        content.put("fondo", fanart);
        content.put("tmdb_id", tmdbId);
        content.put("agregado", System.currentTimeMillis());
        content.put("actualizado", System.currentTimeMillis());
        // saveTitle returns the series row id, which every episode below stores as serie_id.
        long seriesId = database.saveTitle(content);
        if (!known) {
            result.newCount++;
        }

        // sequence numbers the episodes that have neither an nfo number nor a parsed one, in the
        // order collectEpisodes found them, starting at 1.
        int sequence = 0;
        for (Object entryValue : entries) {
            SmbShare entry = (SmbShare) entryValue;
            String episodePath = entry.file.getCanonicalPath();
            // Existing episodes are skipped unless forceUpdate is set, so a changed series
            // signature only adds new files and stored episodes keep their data.
            if (database.hasEpisode(episodePath) && !forceUpdate) {
                continue;
            }

            String fileName = entry.file.getName();
            String baseName = MediaFileNames.stripExtension(fileName);
            int detectedSeason = entry.seasonHint;
            int seasonNumber;
            int episodeNumber;
            int[] parsed = null;
            Matcher sme = MediaFileNames.SEASON_EPISODE_PATTERN.matcher(fileName);
            Matcher nxm = MediaFileNames.CROSS_EPISODE_PATTERN.matcher(fileName);
            // Parsing order: the season-episode pattern, then the NxM pattern, both giving season
            // and episode from the name. Next comes a bare episode number with the season taken
            // from the hint, at least 1. Last, only below a season folder, a leading number is
            // taken as the episode. For example, when the first pattern captures 2 and 5, parsed
            // is {2, 5}.
            if (sme.find()) {
                parsed = new int[] { Integer.parseInt(sme.group(1)), Integer.parseInt(sme.group(2)) };
            } else if (nxm.find()) {
                parsed = new int[] { Integer.parseInt(nxm.group(1)), Integer.parseInt(nxm.group(2)) };
            } else {
                Matcher en = MediaFileNames.EPISODE_WORD_PATTERN.matcher(MediaFileNames.stripExtension(fileName));
                if (en.find()) {
                    parsed = new int[] { Math.max(1, detectedSeason), Integer.parseInt(en.group(1)) };
                } else if (detectedSeason >= 0) {
                    Matcher leading = MediaFileNames.LEADING_NUMBER_PATTERN.matcher(
                            MediaFileNames.stripExtension(fileName));
                    if (leading.find()) {
                        parsed = new int[] { detectedSeason, Integer.parseInt(leading.group(1)) };
                    }
                }
            }
            SmbFile episodeNfo = findFile(entry.siblings, baseName + ".nfo");
            NfoParser episode = null;
            if (episodeNfo != null) {
                try {
                    episode = NfoParser.parse(NasClient.readBytes(episodeNfo, 1024 * 1024));
                } catch (Exception ignored) {
                    episode = null;
                }
            }
            // nfo values win when valid (season 0 is allowed, the episode must be positive), then
            // parsed values. Otherwise the season is the hint raised to at least 1 and the episode
            // is the next sequence value. For example, with no nfo, no match and hint -1, two such
            // files become season 1 episodes 1 and 2.
            seasonNumber = episode != null && episode.season >= 0 ? episode.season
                    : (parsed != null ? parsed[0] : Math.max(1, entry.seasonHint));
            episodeNumber = episode != null && episode.episode > 0 ? episode.episode
                    : (parsed != null ? parsed[1] : ++sequence);
            String episodeTitle = episode != null ? episode.title : "";
            String episodePlot = episode != null ? episode.plot : "";
            // Episode thumbnails come only from local files here; unlike titles, no nfo image
            // address is used.
            SmbFile thumbFile = findFile(entry.siblings,
                    baseName + "-thumb.jpg",
                    baseName + "-thumb.png",
                    baseName + ".jpg",
                    baseName + ".tbn");
            String thumb = thumbFile != null
                    ? artwork.artworkFromFile(thumbFile, 400) : "";

            // Episode lookups need the series tmdbId, so without a TMDB match for the series no
            // episode data is fetched. Every error here, including SecurityException, is only
            // logged.
            if (tmdb.isReady() && tmdbId > 0 && (episodeTitle.isEmpty() || thumb.isEmpty())) {
                try {
                    JSONObject data = tmdb.getEpisode(tmdbId, seasonNumber, episodeNumber);
                    if (data != null) {
                        if (episodeTitle.isEmpty()) {
                            episodeTitle = data.optString("name");
                        }
                        if (episodePlot.isEmpty()) {
                            episodePlot = data.optString("overview");
                        }
                        if (thumb.isEmpty() && !data.optString("still_path").isEmpty()) {
                            thumb = artwork.artworkFromUrl(400,
                                    "https://image.tmdb.org/t/p/w300" + data.optString("still_path"));
                        }
                    }
                } catch (Exception e) {
                    CastvUi.logError(appContext, "TMDB episodio", e);
                }
            }

            ContentValues episodeValues = new ContentValues();
            episodeValues.put("serie_id", seriesId);
            episodeValues.put("temporada", seasonNumber);
            episodeValues.put("numero", episodeNumber);
            // Without a title, the episode is named "Episodio" followed by its number.
            episodeValues.put("nombre", episodeTitle.isEmpty()
                    ? "Episodio " + episodeNumber
                    : MediaFileNames.capitalizeWords(episodeTitle));
            episodeValues.put("sinopsis", episodePlot);
            episodeValues.put("miniatura", thumb);
            episodeValues.put("archivo", episodePath);
            episodeValues.put("subs", subtitlePaths(baseName, entry.siblings.values()));
            episodeValues.put("agregado", System.currentTimeMillis());
            // Read before writing, so the count check below reflects the state from before this
            // insert.
            boolean episodeKnown = database.hasEpisode(episodePath);
            SQLiteDatabase writable = database.getWritableDatabase();
            // The existing row is found by its archivo path, and the cursor is closed in finally
            // even if the update or insert throws.
            Cursor current = writable.rawQuery(
                    "SELECT id FROM episodio WHERE archivo=?",
                    new String[] { episodeValues.getAsString("archivo") });
            try {
                if (current.moveToFirst()) {
                    // Si el episodio ya existe se actualiza conservando su fecha de alta;
                    // nunca se duplica el mismo archivo.
                    episodeValues.remove("agregado");
                    writable.update("episodio", episodeValues, "id=?",
                            new String[] { String.valueOf(current.getLong(0)) });
                } else {
                    writable.insert("episodio", null, episodeValues);
                    // dataVersion is raised only on insert; updating an existing episode leaves it
                    // unchanged.
                    CkastvDatabase.dataVersion++;
                }
            } finally {
                current.close();
            }
            // An episode counts as new only when its series already existed. For a new series only
            // the series itself was counted, so its first episodes add nothing.
            if (!episodeKnown && known) {
                result.newCount++;
            }
        }
        // The signature is saved only after every episode is written, so an exception partway
        // through leaves the old signature and the series is processed again next scan.
        database.saveSignature(cloudPath, fingerprint);
    }

    /** Indexa los archivos de una carpeta por nombre (en minúsculas). */
    public static HashMap indexByName(ArrayList files) {
        // Keys drop the "/" of directory names and are lowercased. When two names collide after
        // lowercasing, the later file replaces the earlier one.
        HashMap map = new HashMap();
        for (Object file : files) {
            SmbFile smbFile = (SmbFile) file;
            map.put(smbFile.getName().replace("/", "").toLowerCase(Locale.ROOT), smbFile);
        }
        return map;
    }

    /**
     * Localiza los subtítulos de un video entre los archivos de su carpeta: aquellos cuyo nombre
     * empieza con la raíz del video (p. ej. Pelicula-Esp.srt para Pelicula.mp4). Devuelve
     * las rutas canónicas separadas por "|", en el orden en que vinieron.
     */
    public static String subtitlePaths(String base, Collection extras) {
        // Only the first four entries of SUBTITLE_EXTENSIONS are checked, and a file is added once
        // even if several match. Returns an empty string when nothing matches.
        String root = base.toLowerCase(Locale.ROOT);
        StringBuilder paths = new StringBuilder();
        for (Object extra : extras) {
            SmbFile smbFile = (SmbFile) extra;
            String name = smbFile.getName().toLowerCase(Locale.ROOT);
            if (!name.startsWith(root)) {
                continue;
            }
            String[] extensions = MediaFileNames.SUBTITLE_EXTENSIONS;
            for (int i = 0; i < 4; i++) {
                if (name.endsWith(extensions[i])) {
                    if (paths.length() > 0) {
                        paths.append('|');
                    }
                    paths.append(smbFile.getCanonicalPath());
                    break;
                }
            }
        }
        return paths.toString();
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving 40 characters. If SHA-1 or UTF-8
     * is unavailable, the fallback is the decimal String.hashCode, which still gives equal output
     * for equal input, so signatures can still be compared.
     */
    public static String sha1(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-1")
                    .digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return String.valueOf(value.hashCode());
        }
    }
}

/*
 * Loads trailer and cast details for one catalogue title off the UI thread and posts them to
 * DetailsSectionBuilder on the UI thread. run first maps the local title id to a stored TMDB id.
 * It then checks the shared TmdbClient.cache, keyed by media kind plus id, and reuses a hit
 * without any network call. On a miss it makes one combined request, scores the YouTube videos to
 * pick a trailer key and keeps up to twelve cast entries. It caches the resulting SearchState
 * before posting it.
 */
package app.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * run does a database query and a network request before posting back, so it must run on a worker
 * thread; every field is fixed at construction.
 */
public final class TmdbDetailsLoader implements Runnable {
    public final Activity activity;
    public final long movieId;
    public final String apiKey;
    public final boolean isTv;
    public final int textColor;
    public final LinearLayout trailerContainer;
    public final LinearLayout castContainer;

    public TmdbDetailsLoader(Activity activity, long movieId, String apiKey, boolean isTv, int textColor, LinearLayout trailerContainer, LinearLayout castContainer) {
        this.activity = activity;
        this.movieId = movieId;
        this.apiKey = apiKey;
        this.isTv = isTv;
        this.textColor = textColor;
        this.trailerContainer = trailerContainer;
        this.castContainer = castContainer;
    }

    @Override
    public final void run() {
        // Recuperamos el TMDB ID desde la base de datos local a partir del id del título
        long tmdbId = 0;
        // IFNULL turns a missing tmdb_id into 0, and a missing row leaves tmdbId at 0, so both
        // cases hit the early return below and nothing is drawn.
        SQLiteDatabase db = CkastvDatabase.getInstance(activity).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(
                "SELECT IFNULL(tmdb_id,0) FROM titulo WHERE id=?",
                new String[]{String.valueOf(movieId)}
        )) {
            if (cursor.moveToFirst()) {
                tmdbId = cursor.getLong(0);
            }
        }

        if (tmdbId <= 0) {
            return;
        }

        // Solicitamos los detalles donde incluimos "videos" y "credits" en una sola petición
        TmdbClient client = new TmdbClient(apiKey);
        // The kind prefix keeps a movie and a series with the same numeric id apart, for example
        // "movie42" versus "tv42".
        String cacheKey = (isTv ? "tv" : "movie") + tmdbId;
        // The check is made under the cache's own monitor, the same one used for the put below; a
        // hit posts the cached SearchState and returns without a request.
        synchronized (TmdbClient.cache) {
            if (TmdbClient.cache.containsKey(cacheKey)) {
                SearchState details = (SearchState) TmdbClient.cache.get(cacheKey);
                activity.runOnUiThread(new DetailsSectionBuilder(
                    activity,
                    details,
                    textColor,
                    trailerContainer,
                    castContainer
                ));
                return;
            }
        }
        SearchState details = new SearchState();
        boolean cacheable = true;
        try {
            // Appending videos and credits makes one request return both; the language filter
            // admits Spanish, English and untagged videos.
            String path = "/" + (isTv ? "tv" : "movie") + "/" + tmdbId + "?append_to_response=videos,credits&include_video_language=es,en,null";
            JSONObject root = client.fetchJson(0, path);
            if (root != null) {
                // Elegimos el video de YouTube con mejor puntuación (tipo, idioma español, oficial)
                JSONArray videos = root.optJSONObject("videos") != null ? root.optJSONObject("videos").optJSONArray("results") : null;
                // Starting at -1 means the first YouTube video always wins. A later one replaces
                // it only with a strictly higher score, so ties keep the earlier entry. Example:
                // an official Spanish teaser scores 2+3+1=6 and beats an official English trailer
                // at 4+1=5.
                int bestVideoScore = -1;
                for (int i = 0; videos != null && i < videos.length(); i++) {
                    JSONObject video = videos.getJSONObject(i);
                    if ("YouTube".equals(video.optString("site"))) {
                        int currentVideoScore = 0;
                        if ("Trailer".equals(video.optString("type"))) {
                            currentVideoScore += 4;
                        } else if ("Teaser".equals(video.optString("type"))) {
                            currentVideoScore += 2;
                        }
                        if ("es".equals(video.optString("iso_639_1"))) {
                            currentVideoScore += 3;
                        }
                        if (video.optBoolean("official")) {
                            currentVideoScore += 1;
                        }
                        if (currentVideoScore > bestVideoScore) {
                            bestVideoScore = currentVideoScore;
                            details.trailerKey = video.optString("key");
                        }
                    }
                }

                JSONArray castArray = root.optJSONObject("credits") != null ? root.optJSONObject("credits").optJSONArray("cast") : null;
                // The size check caps the cast at twelve entries, kept in response order.
                for (int c = 0; castArray != null && c < castArray.length() && details.cast.size() < 12; c++) {
                    JSONObject actor = castArray.getJSONObject(c);
                    String imgPath = actor.optString("profile_path", "");
                    // A missing or literal "null" profile path becomes an empty URL, which
                    // DetailsSectionBuilder treats as no photo.
                    String imgUrl = (imgPath.isEmpty() || "null".equals(imgPath)) ? "" : "https://image.tmdb.org/t/p/w185" + imgPath;
                    // Each entry is {name, character, photo URL}; DetailsSectionBuilder reads
                    // these as person[0], person[1] and person[2].
                    details.cast.add(new String[]{actor.optString("name"), actor.optString("character"), imgUrl});
                }
            } else {
                // Sin respuesta no se guarda en caché
                cacheable = false;
            }
        } catch (Exception tmdbErr) {
            // Fallos de TMDB (sin red, etc.) se ignoran para no romper la vista principal
            cacheable = false;
        }

        if (cacheable) {
            synchronized (TmdbClient.cache) {
                TmdbClient.cache.put(cacheKey, details);
            }
        }

        // Pedir a la interfaz que dibuje los botones y tarjetas ahora que las tenemos
        activity.runOnUiThread(new DetailsSectionBuilder(
            activity,
            details,
            textColor,
            trailerContainer,
            castContainer
        ));
    }
}

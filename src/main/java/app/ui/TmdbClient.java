/*
 * Fetches movie, TV show and episode data from version 3 of the TMDB API over HTTPS and returns
 * parsed JSONObjects, or null when nothing is found. getMovie and getShow search by title to find
 * an id, optionally filtered by year with a title-only retry, then load the details. getEpisode
 * loads a whole season once per client and picks the episode from it. Every request goes through
 * fetchJson, which picks the authentication form from the key length, retries rate-limited calls
 * and sets keyRejected on a 401.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Cliente mínimo de la API 3 de TMDB.
public final class TmdbClient {
    public final String apiKey;
    /**
     * Season responses for this client, keyed "showId:season" such as "1399:2". Null responses are
     * stored too, which is why lookups test containsKey instead of relying on get returning null.
     */
    public final HashMap seasonCache = new HashMap();

    // Caché compartido a nivel de proceso.
    public static final HashMap cache = new HashMap();
    public volatile boolean keyRejected;   // 401 → clave rechazada

    public TmdbClient(String clave) {
        // The key is trimmed so stray spaces do not change the Bearer-or-query choice in
        // fetchJson; a null key throws here.
        this.apiKey = clave.trim();
    }

    public final boolean isReady() {
        return !this.apiKey.isEmpty() && !this.keyRejected;
    }

    public final JSONObject getMovie(String titulo, String year, long idExterno)
            throws IOException, InterruptedException, JSONException {
        org.json.JSONArray results;
        JSONObject busqueda;
        // A positive idExterno skips the search and goes straight to the details request. year
        // must not be null; an empty year drops both the year filter and the retry.
        if (idExterno <= 0L) {
            String searchPath = "/search/movie?query=" + URLEncoder.encode(titulo, "UTF-8") + (year.isEmpty()?"":"&year="+year);
            busqueda = this.fetchJson(0, searchPath);
            if (busqueda == null){
                results = null;
            }else {
                results = busqueda.optJSONArray("results");
            }

            // Sin resultados con año → reintentar solo por título
            if ((results == null || results.length() == 0) && !year.isEmpty()) {
                busqueda = this.fetchJson(0, "/search/movie?query=" + URLEncoder.encode(titulo, "UTF-8"));
                if (busqueda == null) {
                    results = null;
                } else {
                    results = busqueda.optJSONArray("results");
                }
            }
            if (results == null || results.length() == 0) {
                return null;
            }
            // The first search result is taken as the match, and its id replaces idExterno for the
            // details call.
            idExterno = results.getJSONObject(0).getLong("id");
        }

        return this.fetchJson(0, "/movie/" + idExterno);
    }

    public final JSONObject getShow(String titulo, String year, long idExterno)
            throws IOException, InterruptedException, JSONException {
        org.json.JSONArray results;
        JSONObject busqueda;
        if (idExterno <= 0L) {
            // TV searches filter by first_air_date_year instead of year but otherwise follow the
            // same search, retry and first-result rule as getMovie.
            String searchPath = "/search/tv?query=" + URLEncoder.encode(titulo, "UTF-8") + (year.isEmpty() ? "" : "&first_air_date_year=" + year);

            busqueda = this.fetchJson(0, searchPath);

            if (busqueda == null) {
                results = null;
            } else {
                results = busqueda.optJSONArray("results");
            }
            // Sin resultados con año → reintentar solo por título
            if ((results == null || results.length() == 0) && !year.isEmpty()) {
                busqueda = this.fetchJson(0, "/search/tv?query=" + URLEncoder.encode(titulo, "UTF-8"));
                if (busqueda == null) {
                    results = null;
                } else {
                    results = busqueda.optJSONArray("results");
                }
            }

            if (results == null || results.length() == 0) {
                return null;
            }
            idExterno = results.getJSONObject(0).getLong("id");
        }
        return this.fetchJson(0, "/tv/" + idExterno);
    }

    public final JSONObject getEpisode(long showId, int season, int episode)
            throws IOException, InterruptedException, JSONException {
        // Se cachea también el null (temporada sin datos),
        // así no se re-consulta la red en cada paso aunque la temporada falle.
        String clave = showId + ":" + season;
        JSONObject temporada;
        if (this.seasonCache.containsKey(clave)) {
            temporada = (JSONObject) this.seasonCache.get(clave);
        } else {
            temporada = this.fetchJson(0, "/tv/" + showId + "/season/" + season);
            this.seasonCache.put(clave, temporada);
        }

        if (temporada == null) {
            return null;
        } else {
            JSONArray episodios = temporada.optJSONArray("episodes");
            if (episodios == null){
                return null;
            } else {
                // Episodes are matched by episode_number in a linear scan; a missing episodes
                // array or no match returns null.
                for (int i = 0; i < episodios.length(); i++) {
                    if (episodios.getJSONObject(i).optInt("episode_number") == episode) {
                        return episodios.getJSONObject(i);
                    }

                }
            }
        }
        return null;
    }

    public final JSONObject fetchJson(int intento, String ruta)
            throws IOException, InterruptedException, JSONException {
        // Claves de más de 60 caracteres (token v4) → cabecera Bearer;
        // las demás (clave v3) → &api_key= en la URL.
        boolean useBearer;
        if (this.apiKey.length() > 60) {
            useBearer = true;
        } else {
            useBearer = false;
        }

        // Parameters are joined with & when ruta already has a query. "/movie/550" becomes
        // "/movie/550?language=es-MX" plus the api_key when not using Bearer, while
        // "/search/tv?query=x" gets "&language=es-MX" appended.
        String url = "https://api.themoviedb.org/3" + ruta
                + (ruta.contains("?") ? "&" : "?")
                // es-MX: textos en español.
                + "language=es-MX"
                + (useBearer ? "" : "&api_key=" + this.apiKey);

        HttpsURLConnection conn = (HttpsURLConnection) (new URL(url)).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Accept", "application/json");

        if (useBearer) {
            conn.setRequestProperty("Authorization", "Bearer " + this.apiKey);
        }

        try {
            int code = conn.getResponseCode();
            // keyRejected is set first, so isReady returns false from then on. The
            // SecurityException is unchecked and not in the throws clause, so callers must catch
            // it apart from IOException.
            if (code == 401) {
                this.keyRejected = true;
                throw new SecurityException("La clave de TMDB no es válida");
            }

            // Rate limit de TMDB: espera creciente y hasta dos reintentos
            if (code == 429 && intento < 2) {
                // Attempt 0 sleeps 1.5 s and attempt 1 sleeps 3 s before recursing. A third 429
                // falls through to the non-200 case and returns null, so at most three requests
                // are made.
                Thread.sleep((long)(intento + 1) * 1500L);
                return this.fetchJson(intento + 1, ruta);
            }

            // Every other status that is not 200, including 404, yields null rather than an
            // exception.
            if (code != 200) {
                return null;
            }

            try (InputStream input = conn.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];

                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }

                String json = output.toString("UTF-8");
                return new JSONObject(json);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Joins the names in the genres array with " / ", so Drama and Crime give "Drama / Crime"; a
     * missing array gives an empty string.
     */
    public static String joinGenres(JSONObject obj) {
        org.json.JSONArray generos = obj.optJSONArray("genres");
        StringBuilder texto = new StringBuilder();

        for (int i = 0; generos != null && i < generos.length(); ++i) {
            if (texto.length() > 0) {
                texto.append(" / ");
            }
            texto.append(generos.optJSONObject(i).optString("name"));
        }
        return texto.toString();
    }
}

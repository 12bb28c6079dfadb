/*
 * Checks TmdbClient against the TMDB host: movie and show search, lookup by id, episodes, how keys
 * are sent, key rejection and the retry after a 429 answer. The catalogue's answers, such as
 * Coco's id 354912, are the fixed values the assertions expect.
 */
package app.ui;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TmdbClient against the TMDB stand-in (stubs/tmdb, started by stubs/up); keys from its catalogue. */
@RunWith(RobolectricTestRunner.class)
public class TmdbClientTest {
    /**
     * Same value as Hosts.TMDB_KEY.
     */
    static final String KEY = "828036bb3eca7e21b7c371138e961be9";
    static final String TOKEN = "eyJhbGciOiJIUzI1NiJ9.eyJhdWQiOiJjYXN0dnN0YW5kaW4wMDAwMDAwMDAwMDAwMDAwMDAwMDAwIiwic3ViIjoi"
            + "cHJ1ZWJhIiwic2NvcGVzIjpbImFwaV9yZWFkIl0sInZlcnNpb24iOjF9.C9rLBUniYbT1kI2AoD-HOh1fQq1SDWeHJIJk1JEvSEM";

    @Test
    public void moviesAndShowsBySearchWithYearRetry() throws Exception {
        // Surrounding spaces do not stop the key from working.
        TmdbClient client = new TmdbClient(" " + KEY + " ");
        JSONObject coco = client.getMovie("Coco", "2017", 0);
        assertEquals(354912, coco.getLong("id"));
        assertEquals("Animación", coco.getJSONArray("genres").getJSONObject(1).getString("name"));
        // No "Coco" from 1990: the search is retried without the year.
        assertEquals(354912, client.getMovie("Coco", "1990", 0).getLong("id"));
        // With id 603 the title and year are not used, and the movie is fetched directly.
        assertEquals("Matrix - Colección", client.getMovie("x", "", 603).getJSONObject("belongs_to_collection").getString("name"));
        // A search with no match and an unknown id both give null rather than an exception.
        assertNull(client.getMovie("Película que no existe", "2017", 0));
        assertNull(client.getMovie("x", "", 999999));

        JSONObject show = client.getShow("Dark", "2019", 0);
        // joinGenres joins the genre names with " / ".
        assertEquals("Crimen / Drama / Misterio / Sci-Fi & Fantasy", TmdbClient.joinGenres(show));
        assertEquals("Paradojas", client.getEpisode(show.getLong("id"), 2, 2).getString("name"));
        // A missing episode in an existing season and a missing season both give null.
        assertNull(client.getEpisode(70523, 2, 9));
        assertNull(client.getEpisode(70523, 7, 1));
        // Even a season that was not found is kept in seasonCache, under the key "showId:season".
        assertTrue(client.seasonCache.containsKey("70523:7"));
        assertTrue(client.isReady());
    }

    @Test
    public void keysAsQueryOrBearerAndRejection() throws Exception {
        // A v4 token (over 60 characters) only works as an Authorization: Bearer header.
        assertEquals("Narcos", new TmdbClient(TOKEN).getShow("narcos", "", 0).getString("name"));
        // Three rejected keys: the v3 key with digits altered, the token with one extra character,
        // and an empty key.
        for (String bad : new String[] {KEY.replace('8', '9'), TOKEN + "x", ""}) {
            TmdbClient client = new TmdbClient(bad);
            try {
                client.fetchJson(0, "/movie/354912");
                fail(bad);
            } catch (SecurityException e) {
                assertEquals("La clave de TMDB no es válida", e.getMessage());
            }
            // After the rejection the client marks the key as rejected and stops reporting itself
            // ready.
            assertTrue(client.keyRejected);
            assertFalse(client.isReady());
        }
    }

    @Test
    public void rateLimitedRequestIsRetried() throws Exception {
        // Fill the stand-in's per-key window over one kept-alive connection until it answers 429.
        for (int i = 0; i < 500 && status("/movie/863") != 429; i++) {
        }
        long start = System.currentTimeMillis();
        JSONObject movie = new TmdbClient(TOKEN).fetchJson(0, "/movie/862");
        // At least 1.5 s passes before the call returns the movie, so the client waited and
        // retried after the 429 instead of failing.
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertEquals("Toy Story", movie.getString("title"));
    }

    /**
     * Reads the whole body so HttpURLConnection can return the connection to its keep-alive pool.
     * The next request then reuses it.
     */
    private static int status(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://api.themoviedb.org/3" + path).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + TOKEN);
        int code = conn.getResponseCode();
        try (InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream()) {
            in.readAllBytes();
        }
        return code;
    }
}

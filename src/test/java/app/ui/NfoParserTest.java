/*
 * Checks NfoParser on XML held in memory. The first test reads a movie file wrapped in stray text,
 * with nested and repeated elements. The second test reads episode numbers and the inputs that
 * make parse return null.
 */
package app.ui;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfoParserTest {
    /**
     * Encodes as UTF-8 so accented text such as "Animación" reaches the parser as the bytes a file
     * on disk would hold.
     */
    private static NfoParser parse(String xml) {
        return NfoParser.parse(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsMovieFieldsAndNestedFallbacks() {
        // The text before the XML declaration and after the closing tag must not stop parsing. The
        // genre " / " list and the blank genre, the comma decimal "8,4" and the two thumb aspects
        // each feed one of the assertions below.
        NfoParser nfo = parse("basura antes <?xml version=\"1.0\"?><movie><title>Coco</title><plot>Miguel</plot>"
                + "<premiered>2017-10-27</premiered><genre>Animación / Familia</genre><genre> </genre>"
                + "<set><name>Pixar</name></set><ratings><rating><value>8,4</value></rating></ratings>"
                + "<runtime>105</runtime><uniqueid type=\"imdb\">tt2380307</uniqueid><uniqueid type=\"tmdb\">354912</uniqueid>"
                + "<thumb aspect=\"landscape\">http://x/l.jpg</thumb><thumb aspect=\"poster\">http://x/p.jpg</thumb>"
                + "<fanart><thumb>http://x/f.jpg</thumb></fanart></movie> texto final");
        assertEquals("Coco", nfo.title);
        // No year element is given, so 2017 comes from the premiered date 2017-10-27.
        assertEquals(2017, nfo.year);
        // "Animación / Familia" splits into two genres, and the blank genre adds none.
        assertEquals(2, nfo.genres.size());
        assertEquals("Familia", nfo.genres.get(1));
        assertEquals("Pixar", nfo.setName);
        assertEquals(8.4, nfo.rating, 0.001);
        assertEquals(105, nfo.runtime);
        assertEquals(354912, nfo.tmdbId);
        // The poster thumb wins even though the landscape thumb comes first.
        assertEquals("http://x/p.jpg", nfo.posterUrl);
        assertEquals("http://x/f.jpg", nfo.fanartUrl);
        // A movie has no season, so the field keeps -1.
        assertEquals(-1, nfo.season);
    }

    @Test
    public void episodeNumbersAndRejectedFiles() {
        NfoParser ep = parse("<episodedetails><title>Piloto</title><season>1</season><episode>2</episode></episodedetails>");
        assertEquals(1, ep.season);
        assertEquals(2, ep.episode);
        assertNull(parse("no es xml"));
        // A movie with a year but no title is rejected.
        assertNull(parse("<movie><year>2000</year></movie>"));
        assertNull(NfoParser.parse(null));
        // A number followed by other text gives 0, not 120.
        assertEquals(0, NfoParser.parseIntSafe("120 min"));
    }
}

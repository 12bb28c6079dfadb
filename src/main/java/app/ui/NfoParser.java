/*
 * Parses the bytes of a .nfo XML file into the public fields of a new instance by walking
 * pull-parser events. parse decodes UTF-8, trims the text to the root element, and keeps a slash
 * path of open tags. That path lets text be matched either as a direct child of the root or by a
 * nested suffix. Attributes read on thumb and uniqueid start tags are kept until their text
 * arrives.
 */
package app.ui;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Un .nfo (XML) ya parseado a sus campos utiles. */
public final class NfoParser {
    public String title = "", plot = "", setName = "", posterUrl = "", fanartUrl = "";
    /**
     * season and episode stay -1 when the file gives none, while year, runtime and rating stay 0.
     */
    public int year, season = -1, episode = -1, runtime;
    public double rating;
    public long tmdbId;
    public final ArrayList genres = new ArrayList<>();

    /** Lee el XML desde el primer '<' hasta el cierre del ultimo tag raiz
     *  (</movie>, </tvshow> o </episodedetails>); lo que sigue se ignora y el
     *  DOCTYPE no se procesa. Si el parseo falla a medias, vale lo leido siempre
     *  que haya titulo. null si no parece .nfo o no trae titulo ni sinopsis. */
    public static NfoParser parse(byte[] xmlBytes) {
        if (xmlBytes == null) return null;
        String xml = new String(xmlBytes, StandardCharsets.UTF_8);
        // Anything before the first '<' is skipped; with no '<' at all the bytes are rejected.
        int st = xml.indexOf('<');
        if (st < 0) return null;
        int end = Math.max(xml.lastIndexOf("</movie>"),
                Math.max(xml.lastIndexOf("</tvshow>"), xml.lastIndexOf("</episodedetails>")));
        if (end < 0) return null;
        // end points at the '<' of the closing tag, so moving past the next '>' makes the
        // substring include the whole tag.
        end = xml.indexOf('>', end) + 1;
        NfoParser info = new NfoParser();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml.substring(st, end)));
            int event = parser.getEventType();
            // path grows on each start tag and shrinks on each end tag, e.g.
            // '/movie/ratings/rating/value' while inside that value.
            String path = "", compositeKey = "", aspect = "";
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    path += "/" + parser.getName();
                    if ("thumb".equals(parser.getName())) {
                        // The aspect stays set until the next thumb start tag, and a thumb with no
                        // aspect attribute resets it to empty.
                        aspect = parser.getAttributeValue(null, "aspect");
                        if (aspect == null) aspect = "";
                    }
                    if ("uniqueid".equals(parser.getName())) {
                        String type = parser.getAttributeValue(null, "type");
                        compositeKey = type == null ? "" : type;  // guardar la del ultimo uniqueid visto
                    }
                } else if (event == XmlPullParser.TEXT) {
                    String value = parser.getText().trim();
                    if (!value.isEmpty()) {
                        String tag = path.substring(path.lastIndexOf('/') + 1);
                        // For '/movie/title', split gives '', 'movie', 'title', so depth is 2;
                        // text inside '/movie/set/name' has depth 3 and falls to the suffix checks
                        // below.
                        int depth = path.split("/").length - 1;
                        if (depth == 2) {   // hijo directo del nodo raiz
                            switch (tag) {
                                case "title":
                                    info.title = value; break;
                                case "plot":
                                    info.plot = value; break;
                                case "year":
                                    info.year = parseIntSafe(value); break;
                                case "premiered":
                                case "aired":
                                    // premiered or aired only fills year while it is still 0,
                                    // using the first four characters, e.g. '2019-05-31' gives
                                    // 2019; a later year tag still overwrites it.
                                    if (info.year == 0 && value.length() >= 4) info.year = parseIntSafe(value.substring(0, 4));
                                    break;
                                case "genre":
                                    // A value like 'Drama / Comedy' yields two trimmed genres, and
                                    // empty pieces are dropped.
                                    for (String g : value.split("/")) {
                                        if (!g.trim().isEmpty()) info.genres.add(g.trim());
                                    }
                                    break;
                                case "set":
                                    info.setName = value; break;
                                case "rating":
                                    try {
                                        // Commas are read as decimal points, so '7,5' becomes 7.5;
                                        // text that does not parse resets rating to 0.
                                        info.rating = Double.parseDouble(value.trim().replace(',', '.'));
                                    } catch (Exception ig) {
                                        info.rating = 0;
                                    }
                                    break;
                                case "runtime":
                                    info.runtime = parseIntSafe(value); break;
                                case "season":
                                    info.season = parseIntSafe(value); break;
                                case "episode":
                                    info.episode = parseIntSafe(value); break;
                                case "tmdbid":
                                    info.tmdbId = parseIntSafe(value); break;
                                case "uniqueid":
                                    // compositeKey holds the type from the uniqueid start tag just
                                    // before this text, so only a tmdb-typed id sets tmdbId.
                                    if ("tmdb".equals(compositeKey)) info.tmdbId = parseIntSafe(value);
                                    break;
                                case "thumb":
                                    // primera miniatura tipo poster (o sin aspecto) con URL http
                                    if (info.posterUrl.isEmpty() && (aspect.isEmpty() || "poster".equals(aspect)) && value.startsWith("http")) info.posterUrl = value;
                                    break;
                                default:
                                    break;
                            }
                        } else if (path.endsWith("/set/name")) {
                            // ruta anidada: <set><name>...</name></set>
                            info.setName = value;
                        } else if (path.endsWith("/ratings/rating/value") && info.rating == 0) {
                            // fallback: rating anidado en <ratings><rating><value>
                            try {
                                info.rating = Double.parseDouble(value.trim().replace(',', '.'));
                            } catch (Exception ig) {}
                        } else if (path.endsWith("/fanart/thumb") && info.fanartUrl.isEmpty() && value.startsWith("http")) {
                            info.fanartUrl = value;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // Removing the last segment pops the closed tag; the root's end tag leaves
                    // path empty again.
                    path = path.substring(0, path.lastIndexOf('/'));
                }
                event = parser.next();
            }
        } catch (Exception bad) {
            return info.title.isEmpty() ? null : info; // parcial: lo leido vale
        }
        return info.title.isEmpty() && info.plot.isEmpty() ? null : info;
    }
    /**
     * Trims before parsing and returns 0 for null or non-numeric text, e.g. '2019-05' or '120 min'
     * both give 0.
     */
    public static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

}

/*
 * Stateless helpers that classify and clean media file names. Extension lists and a folder
 * blacklist decide what a scan treats as video. Regexes describe years, release tags and season or
 * episode markers. parseTitleAndYear chains stripExtension, YEAR_PATTERN, TAG_PATTERN and
 * capitalizeWords to turn a file name into a display title and a year.
 */
package app.ui;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilidades puras de nombres de archivo: extensiones de video y subtitulo,
 * limpieza de titulo y año, temporada/capitulo y orden sin articulo inicial.
 */
public abstract class MediaFileNames {

    // Extensiones de video reconocidas (en minuscula).
    public static final String[] VIDEO_EXTENSIONS = new String[]{
            ".mkv", ".mp4", ".avi", ".m4v", ".mov", ".wmv", ".ts", ".m2ts",
            ".mpg", ".mpeg", ".webm", ".flv", ".vob", ".divx", ".3gp",
            ".rmvb", ".ogm"
    };
    public static final String[] SUBTITLE_EXTENSIONS = new String[]{
            ".srt", ".ass", ".ssa", ".vtt"
    };

    /** Año entre parentesis/corchetes (o entre separadores). Captura 1900-2099. */
    public static final Pattern YEAR_PATTERN = Pattern.compile("[\\(\\[\\s._-]((?:19|20)\\d{2})(?=[\\)\\]\\s._-]|$)");

    /** Etiquetas comunes de releases. Se corta a partir de la primera aparicion:
     *  todo lo que sigue se descarta. */
    public static final Pattern TAG_PATTERN = Pattern.compile(
            "(?i)[\\s._-](2160p|1080p|720p|480p|4k|uhd|hdr10?|dv|bluray|blu-ray|brrip|bdrip|dvdrip|"
            + "webrip|web-dl|webdl|web|hdtv|x264|x265|h264|h265|hevc|xvid|aac|ac3|eac3|dts|"
            + "ddp?5\\.1|5\\.1|7\\.1|remux|proper|repack|extended|unrated|latino|castellano|"
            + "spanish|espa[nñ]ol|dual|multi|subs?|subtitulado|lat|esp|eng|yts|rarbg)\\b.*$");

    // Temporada y capitulo: S01E02
    public static final Pattern SEASON_EPISODE_PATTERN = Pattern.compile("(?i)s(\\d{1,2})[\\s._-]*e(\\d{1,3})");
    // Temporada y capitulo: 1x02
    public static final Pattern CROSS_EPISODE_PATTERN = Pattern.compile("(?i)(?:^|[\\s._\\[-])(\\d{1,2})x(\\d{2,3})(?:[\\s._\\]-]|$)");
    // Capitulo por palabra: "capitulo 3", "ep 3", "e03"
    public static final Pattern EPISODE_WORD_PATTERN = Pattern.compile("(?i)(?:^|[\\s._\\[-])(?:cap[i\u00ed]tulo|cap|episodio|episode|ep|e)[\\s._-]*(\\d{1,3})(?!\\d)");
    // Numero al inicio del nombre
    public static final Pattern LEADING_NUMBER_PATTERN = Pattern.compile("^(\\d{1,3})(?:[\\s._-]|$)");
    // Temporada por palabra: "temporada 2", "season 2", "t2", "s2"
    public static final Pattern SEASON_WORD_PATTERN = Pattern.compile("(?i)(?:^|[\\s._\\[-])(?:temporada|season|temp|t|s)[\\s._-]*(\\d{1,2})(?!\\d)");

    /** Mayuscula al inicio y despues de espacio, '-' o '('. */
    public static String capitalizeWords(String s) {
        // Only raises case and never lowers it, e.g. 'el señor-de (los)' becomes 'El Señor-De
        // (Los)'.
        StringBuilder builder = new StringBuilder(s.length());
        boolean upper = true;
        for (char ch : s.toCharArray()) {
            builder.append(upper ? Character.toUpperCase(ch) : ch);
            upper = Character.isWhitespace(ch) || ch == '-' || ch == '(';
        }
        return builder.toString();
    }

    /** Carpetas de extras, subtitulos, sistema o respaldo que no se escanean. */
    public static boolean isExtraFolder(String s) {
        // Slashes are removed first, so 'Extras/' matches, and any name starting with a dot is
        // excluded.
        String name = s.toLowerCase(Locale.ROOT).replace("/", "");
        return name.equals("extras") || name.equals("featurettes") || name.equals("sample") || name.equals("samples")
                || name.equals("subs") || name.equals("subtitulos") || name.equals("trailers") || name.startsWith(".")
                || name.equals("@eadir") || name.equals("#recycle") || name.equals("kodi") || name.equals("respaldos");
    }

    /** Video por extension, sin muestras ni archivos "._". */
    public static boolean isVideoFile(String s) {
        String name = s.toLowerCase(Locale.ROOT);
        // 'sample' anywhere in the name rejects it, so 'Samples.Of.Life.mkv' is rejected too.
        if (!name.contains("sample") && !name.startsWith("._")) {
            for (String ext : VIDEO_EXTENSIONS) {
                if (name.endsWith(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Minusculas y sin articulo inicial, para ordenar. */
    public static String normalizeForSort(String s) {
        if (s == null) return ""; // a title without name sorts first instead of failing
        String lower = s.toLowerCase(new Locale("es", "MX"));
        String[] articles = {"el ", "la ", "los ", "las ", "the ", "un ", "una "};
        for (String article : articles) {
            // Each article includes its trailing space and only the first match is removed, so
            // 'Lasagna' is untouched and 'The Matrix' becomes 'matrix'.
            if (lower.startsWith(article)) {
                return lower.substring(article.length());
            }
        }
        return lower;
    }

    public static String stripExtension(String s) {
        int dot = s.lastIndexOf('.');
        // dot > 0 keeps names like '.hidden' whole, and a name with no dot is returned unchanged.
        return dot > 0 ? s.substring(0, dot) : s;
    }

    /** {titulo limpio, año} de un nombre de archivo; el año es "" si no hay. */
    public static String[] parseTitleAndYear(String s) {
        // Padding lets a year at the very start or end meet the separator rule of YEAR_PATTERN,
        // whose lookahead leaves the following separator unconsumed; e.g.
        // 'The.Matrix.1999.1080p.BluRay.mkv' gives year '1999', head ' The.Matrix' and title 'The
        // Matrix'.
        String padded = " " + stripExtension(s).replace('_', ' ') + " ";
        Matcher matcher = YEAR_PATTERN.matcher(padded);
        int yearAt = -1;
        String year = "";
        // se queda con el ultimo año que aparezca
        while (matcher.find()) {
            year = matcher.group(1);
            yearAt = matcher.start();
        }
        // yearAt above 1 means the year did not open the name; for '(2019) Title' the match starts
        // at 1, so the whole name, year included, is cleaned.
        String head = yearAt > 1 ? padded.substring(0, yearAt) : padded;
        // Release tags are cut before dots become spaces, because TAG_PATTERN needs a separator in
        // front. Then bracketed groups go, spaces collapse, and a trailing '(', '[' or '-' is
        // trimmed.
        String title = TAG_PATTERN.matcher(head).replaceAll("").replace('.', ' ').replaceAll("\\[[^\\]]*\\]", " ")
                .replaceAll("\\s+", " ").trim().replaceAll("[\\s(\\[-]+$", "");
        // If cleaning leaves nothing, the name without its extension is used instead.
        return new String[]{capitalizeWords(title.isEmpty() ? stripExtension(s) : title), year};
    }
}

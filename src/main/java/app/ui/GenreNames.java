/*
 * One spelling per genre label: trimmed, with its first letter in capitals, so "drama" and
 * "Drama" count as one genre. The rest is kept as written, because the genre lists still find the
 * titles with a LIKE on the stored text. Normalising twice gives the same name.
 */
package app.ui;

import java.util.Locale;

public final class GenreNames {

    public static String normalize(String genre) {
        String name = genre.trim();
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }
}

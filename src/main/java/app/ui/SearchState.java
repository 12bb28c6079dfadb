/*
 * Holds a title's TMDB trailer key, empty at start, and its cast entries (name, character, photo).
 */
package app.ui;

import java.util.ArrayList;

public final class SearchState {
    public final ArrayList<String[]> cast = new ArrayList<>();
    public String trailerKey = "";
}

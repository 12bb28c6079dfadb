/*
 * Holds the current search query, empty at start, and the cast entries found (name, character, photo).
 */
package app.ui;

import java.util.ArrayList;

public final class SearchState {
    public final ArrayList<String[]> items = new ArrayList<>();
    public String query = "";
}

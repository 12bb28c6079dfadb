/*
 * Holds the current search query, empty at start, and the list of matching items.
 */
package app.ui;

import java.util.ArrayList;

public final class SearchState {
    public final ArrayList<LibraryItem> items = new ArrayList();
    public String query = "";
}

/*
 * Mutable record for one catalog entry, shared by the list, home and card-building code. Only
 * itemId is fixed at construction. The string fields start empty rather than null, while the
 * drawables and the intent start null.
 */
package app.ui;

public final class LibraryItem {

    public final int itemId;

    public String title = "";
    public String overview = "";
    public String releaseDate = "";
    public String originalTitle = "";
    public String tagline = "";
    public String genre = "";
    public String statusKey = "";

    public double score;
    public int year;
    public float scale = 0.0F;

    public long timestamp = 0L;

    public int sortOrder;
    public int rating;

    public int progress = 0;
    public int total = 0;

    public long position;
    public long duration;
    public long lastUpdate;

    public String imageUrl = "";
    public String backdropUrl = "";

    public int priority;
    /**
     * ItemSortKey reads this as a long sort key, while sortOrder and priority feed ItemIntKey.
     */
    public long sortValue;

    public android.graphics.drawable.Drawable poster;
    public android.graphics.drawable.Drawable thumbnail;

    public String subtitle = "";
    public android.content.Intent intent;

    public boolean favorite;
    public boolean selected;

    public LibraryItem(int itemId) {
        this.itemId = itemId;
    }
}

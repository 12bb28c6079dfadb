/*
 * Mutable record for one catalog entry, shared by the list, home and card-building code. Only
 * typeCode is fixed at construction. The string fields start empty rather than null, while the
 * drawables and the intent start null.
 */
package app.ui;

public final class LibraryItem {

    public final int typeCode;

    public String title = "";
    public String infoLine = "";
    public String synopsis = "";
    public String badge = "";
    public String posterUrl = "";
    public String backdropUrl = "";
    public String thumbnailUrl = "";

    public double rating;
    public int episode;
    public float progressFraction = 0.0F;

    public long positionMs = 0L;

    public int year;
    public int season;

    public int fillColor = 0;
    public int accentColor = 0;

    public long sourceId;
    public long seriesId;
    public long id;

    public String filePath = "";
    public String detail = "";

    public int runtime;
    /**
     * ItemSortKey reads this as a long sort key, while year and runtime feed ItemIntKey.
     */
    public long addedAt;

    public android.graphics.drawable.Drawable banner;
    public android.graphics.drawable.Drawable icon;

    public String packageName = "";
    public android.content.Intent intent;

    public boolean forSeries;
    public boolean watched;

    public LibraryItem(int typeCode) {
        this.typeCode = typeCode;
    }
}

/*
 * Compares LibraryItem objects by a rule chosen by mode, with key supplying the tool. key is a
 * Collator.
 */
package app.ui;

import java.text.Collator;
import java.util.Comparator;

/** Orden por titulo (tal cual o sin articulo inicial). */
public final class TitleComparator implements Comparator {
    public final int mode;
    public final Object key;
    public TitleComparator(int mode, Object key) { this.mode = mode; this.key = key; }
    public TitleComparator(int mode) { this(mode, null); }
    @Override public final int compare(Object l, Object r) {
        Object k = key;
        switch (mode) {
            case 0:
                return ((Collator) k).compare(((LibraryItem) l).title, ((LibraryItem) r).title);
            case 1:
                // Modes 1 and 2 both compare lowercase titles with one leading article removed.
                return ((Collator) k).compare(
                        MediaFileNames.normalizeForSort(((LibraryItem) l).title),
                        MediaFileNames.normalizeForSort(((LibraryItem) r).title));
            case 10:
                // Object[]{Long ultima, item} pairs, the most recently watched first.
                return Long.compare((Long) ((Object[]) r)[0], (Long) ((Object[]) l)[0]);
            case 11: {
                // Genre counts, the largest first, then by name.
                int byCount = ((Integer) ((java.util.Map.Entry) r).getValue()).compareTo((Integer) ((java.util.Map.Entry) l).getValue());
                return byCount != 0 ? byCount : ((String) ((java.util.Map.Entry) l).getKey()).compareTo((String) ((java.util.Map.Entry) r).getKey());
            }
            default:
                return ((Collator) k).compare(
                        MediaFileNames.normalizeForSort(((LibraryItem) l).title),
                        MediaFileNames.normalizeForSort(((LibraryItem) r).title));
        }
    }
}

/*
 * Compares LibraryItem objects by a rule chosen by mode, with key supplying the tool. key is a
 * Collator for modes 0 to 2 and an ItemScorer otherwise.
 */
package app.ui;

import java.text.Collator;
import java.util.Comparator;

import app.scoring.ItemScorer;

/** Orden por titulo (tal cual o sin articulo inicial) o por puntaje descendente. */
public final class TitleComparator implements Comparator {
    public final int mode;
    public final Object key;
    public TitleComparator(int mode, Object key) { this.mode = mode; this.key = key; }
    @Override public final int compare(Object l, Object r) {
        Object k = key;
        switch (mode) {
            case 0:
                return ((Collator) k).compare(((LibraryItem) l).title, ((LibraryItem) r).title);
            case 1:
                // Modes 1 and 2 both compare lowercase titles with one leading article removed.
                return ((Collator) k).compare(
                        GenreNormalizer.normalizeForSort(((LibraryItem) l).title),
                        GenreNormalizer.normalizeForSort(((LibraryItem) r).title));
            case 2:
                return ((Collator) k).compare(
                        GenreNormalizer.normalizeForSort(((LibraryItem) l).title),
                        GenreNormalizer.normalizeForSort(((LibraryItem) r).title));
            default:
                // Subtracting l's score from r's puts higher scores first: l scoring 5 and r
                // scoring 8 gives 3, so l sorts after r.
                return ((ItemScorer) k).score(r) - ((ItemScorer) k).score(l);
        }
    }
}

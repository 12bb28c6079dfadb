/*
 * Sort key that gives a LibraryItem's addedAt as a long for comparators; any element that is not
 * a LibraryItem fails with ClassCastException.
 */
package app.ui;

import java.util.function.ToLongFunction;

// Clave de orden por addedAt.
public final class ItemSortKey implements ToLongFunction {

    @Override
    public final long applyAsLong(Object o) {
        LibraryItem item = (LibraryItem) o;
        return item.addedAt;
    }
}

/*
 * Maps an object, which must be a LibraryItem, to its rating field as a double; any other type throws
 * ClassCastException.
 */
package app.ui;

import java.util.function.ToDoubleFunction;

public final class ItemValueFunction implements ToDoubleFunction {
    @Override
    public final double applyAsDouble(Object value) {
        LibraryItem item = (LibraryItem) value;
        return item.rating;
    }
}

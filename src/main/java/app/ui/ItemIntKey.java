/*
 * Integer sort key over LibraryItem whose mode picks the field: mode 0 gives year, mode 1
 * gives year with 0 mapped to 9999, and any other mode gives runtime.
 */
package app.ui;

import java.util.function.ToIntFunction;

// Clave de orden entera; el modo elige el campo.
public final class ItemIntKey implements ToIntFunction {

    public final int mode;

    public ItemIntKey(int mode) {
        this.mode = mode;
    }

    @Override
    public final int applyAsInt(Object o) {
        LibraryItem item = (LibraryItem) o;

        switch (mode) {
            case 0: {
                // o.year — clave base
                return item.year;
            }

            case 1: {
                // o.year, remapeo 0 -> 9999 (vacíos al final)
                int year = item.year;
                // In ascending order, items with year 0 come after those numbered 1 to 9998,
                // so 3, 0, 1 sort as 1, 3, 0.
                return year == 0 ? 9999 : year;
            }

            default: {
                // o.runtime
                return item.runtime;
            }
        }
    }
}

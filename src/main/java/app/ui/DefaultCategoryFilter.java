/*
 * Predicate that accepts only Category objects whose id is 0; any other object type fails the
 * cast.
 */
package app.ui;

import java.util.function.Predicate;

// Acepta solo la categoría con id 0.
public final class DefaultCategoryFilter implements Predicate {

    @Override
    public final boolean test(Object o) {
        return ((Category) o).categoryId == 0;
    }
}

/*
 * Predicate that accepts a Category whose id equals the value given at construction; any other
 * object type fails the cast.
 */
package app.ui;

import java.util.function.Predicate;

// Acepta la categoría cuyo id coincide con el dado.
public final class CategoryIdFilter implements Predicate {

    public final int categoryId;

    public CategoryIdFilter(int categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public final boolean test(Object o) {
        return ((Category) o).categoryId == this.categoryId;
    }
}

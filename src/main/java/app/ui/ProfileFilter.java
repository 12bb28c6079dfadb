package app.ui;

import java.util.function.Predicate;

/** The name the profile picker calls DefaultCategoryFilter by: accepts profile 0. */
public final class ProfileFilter implements Predicate {
    @Override
    public final boolean test(Object o) {
        return new DefaultCategoryFilter().test(o);
    }
}

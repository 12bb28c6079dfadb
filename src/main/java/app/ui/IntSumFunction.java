/*
 * Adds two Integer arguments; a null or non-Integer argument throws on the unboxing or the cast.
 */
package app.ui;

import java.util.function.BiFunction;

/** Suma de dos Integer. */
public final class IntSumFunction implements BiFunction {
    @Override public final Object apply(Object a, Object b) {
        return Integer.sum(((Integer) a), ((Integer) b));
    }
}

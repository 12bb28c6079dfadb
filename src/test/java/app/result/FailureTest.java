/*
 * Checks that two Failure values built with a null exception count as a single HashSet element.
 */
package app.result;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class FailureTest {

    @Test
    public void failuresWithoutAnExceptionAreEqualInAHashSet() {
        assertEquals(1, new HashSet<>(Arrays.asList(new Failure(null), new Failure(null))).size());
    }
}

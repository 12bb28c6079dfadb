/*
 * Something with a BigInteger characteristic and an integer dimension.
 */
package app.algebra;

import java.math.BigInteger;

public interface ModularElement
    {
    BigInteger getCharacteristic();

    int getDimension();
    }

/*
 * Something with a BigInteger modulus and an integer degree.
 */
package app.algebra;

import java.math.BigInteger;

public interface ModularElement
    {
    BigInteger getModulus();

    int getDegree();
    }

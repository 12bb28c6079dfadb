/*
 * Pairs a BigIntWrapper with an int array. The modulus comes from the wrapper and the degree from
 * both, and equality and hash cover both parts.
 */
package app.algebra;

import java.math.BigInteger;

public final class ElementPair implements ModularElement
  {
  public final BigIntWrapper prime;
  public final IntArrayWrapper exponents;

  public ElementPair(BigIntWrapper prime, IntArrayWrapper exponents)
    {
    this.prime = prime;
    this.exponents = exponents;
    }

  @Override
  public int getDegree() { return prime.getDegree() * exponents.coefficients[exponents.coefficients.length - 1]; }

  @Override
  public BigInteger getModulus() { return prime.value; }

  @Override
  public boolean equals(Object obj) { return this == obj ||
                                         obj instanceof ElementPair other &&
                                         prime.equals(other.prime) && exponents.equals(other.exponents); }

  @Override
  public int hashCode() { return Integer.rotateLeft(exponents.hashCode(), 16) ^ prime.hashCode(); }
  }

/*
 * Pairs a BigIntWrapper with an int array. The characteristic comes from the wrapper and the dimension from
 * both, and equality and hash cover both parts.
 */
package app.algebra;

import java.math.BigInteger;

public final class ElementPair implements ModularElement
  {
  public final BigIntWrapper subfield;
  public final IntArrayWrapper minimalPolynomial;

  public ElementPair(BigIntWrapper subfield, IntArrayWrapper minimalPolynomial)
    {
    this.subfield = subfield;
    this.minimalPolynomial = minimalPolynomial;
    }

  @Override
  public int getDimension() { return subfield.getDimension() * minimalPolynomial.exponents[minimalPolynomial.exponents.length - 1]; }

  @Override
  public BigInteger getCharacteristic() { return subfield.characteristic; }

  @Override
  public boolean equals(Object obj) { return this == obj ||
                                         obj instanceof ElementPair other &&
                                         subfield.equals(other.subfield) && minimalPolynomial.equals(other.minimalPolynomial); }

  @Override
  public int hashCode() { return Integer.rotateLeft(minimalPolynomial.hashCode(), 16) ^ subfield.hashCode(); }
  }

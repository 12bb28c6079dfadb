/*
 * Wraps a BigInteger as a ModularElement whose modulus is the value itself, equal by numeric
 * value.
 */
package app.algebra;

import java.math.BigInteger;

public final class BigIntWrapper implements ModularElement
  {
  public final BigInteger value;

  public BigIntWrapper(BigInteger value) { this.value = value; }

  @Override
  public BigInteger getModulus() { return value; }

  /**
   * Fixed at 1; ElementPair multiplies this by its last array value.
   */
  @Override
  public int getDegree() { return 1; }

  @Override
  public boolean equals(Object obj) { return this == obj ||
                                         obj instanceof BigIntWrapper &&
                                         value.equals(((BigIntWrapper) obj).value); }

  @Override
  public int hashCode() { return value.hashCode(); }
  }

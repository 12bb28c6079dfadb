/*
 * Wraps a BigInteger as a ModularElement whose characteristic is the value itself, equal by numeric
 * value.
 */
package app.algebra;

import java.math.BigInteger;

public final class BigIntWrapper implements ModularElement
  {
  public final BigInteger characteristic;

  public BigIntWrapper(BigInteger characteristic) { this.characteristic = characteristic; }

  @Override
  public BigInteger getCharacteristic() { return characteristic; }

  /**
   * Fixed at 1; ElementPair multiplies this by its last array value.
   */
  @Override
  public int getDimension() { return 1; }

  @Override
  public boolean equals(Object obj) { return this == obj ||
                                         obj instanceof BigIntWrapper &&
                                         characteristic.equals(((BigIntWrapper) obj).characteristic); }

  @Override
  public int hashCode() { return characteristic.hashCode(); }
  }

/*
 * Shared BigIntWrapper constants for the values two and three.
 */
package app.algebra;

import java.math.BigInteger;

public abstract class SmallPrimeConstants
  {
  public static final BigIntWrapper
      two = new BigIntWrapper(BigInteger.valueOf(2)),
      three = new BigIntWrapper(BigInteger.valueOf(3));
  }

/*
 * Shared BigIntWrapper constants for the values two and three.
 */
package app.algebra;

import java.math.BigInteger;

public abstract class SmallPrimeConstants
  {
  public static final BigIntWrapper
      GF_2 = new BigIntWrapper(BigInteger.valueOf(2)),
      GF_3 = new BigIntWrapper(BigInteger.valueOf(3));
  }

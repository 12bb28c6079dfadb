/*
 * Gives an int array value semantics, so equality follows its element contents.
 */
package app.algebra;

import java.util.Arrays;

public final class IntArrayWrapper
  {
  public final int[] exponents;

  /**
   * Clones the input so that later writes to the caller's array cannot change equality or the
   * hash.
   */
  public IntArrayWrapper(int[] exponents) { this.exponents = exponents.clone(); }

  @Override
  public boolean equals(Object obj) { return this == obj ||
                                         obj instanceof IntArrayWrapper &&
                                         Arrays.equals(exponents, ((IntArrayWrapper) obj).exponents); }

  @Override
  public int hashCode() { return org.bouncycastle.util.Arrays.hashCode(exponents); }
  }

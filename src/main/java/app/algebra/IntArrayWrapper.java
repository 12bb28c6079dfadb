/*
 * Gives an int array value semantics, so equality follows its element contents.
 */
package app.algebra;

import java.util.Arrays;

public final class IntArrayWrapper
  {
  public final int[] coefficients;

  /**
   * Clones the input so that later writes to the caller's array cannot change equality or the
   * hash.
   */
  public IntArrayWrapper(int[] coefficients) { this.coefficients = coefficients.clone(); }

  @Override
  public boolean equals(Object obj) { return this == obj ||
                                         obj instanceof IntArrayWrapper &&
                                         Arrays.equals(coefficients, ((IntArrayWrapper) obj).coefficients); }

  @Override
  public int hashCode() { return org.bouncycastle.util.Arrays.hashCode(coefficients); }
  }

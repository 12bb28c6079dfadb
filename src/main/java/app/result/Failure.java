/*
 * Wraps a Throwable as a serializable value that compares by its exception.
 */
package app.result;

import java.io.Serializable;

public final class Failure implements Serializable
  {
  public final Throwable exception;

  public Failure(Throwable exception)
    {
    this.exception = exception;
    }

  @Override
  public boolean equals(Object o)
    {
    // Two failures match when both exceptions are null, or when the exceptions are equal by
    // equals.
    return o instanceof Failure && (exception == null
                                    ? ((Failure) o).exception == null
                                    : exception.equals(((Failure) o).exception));
    }

  /**
   * Returns {@code this.exception.hashCode()}, or 0 when there is no exception, as equals allows.
   */
  @Override
  public int hashCode()
    {
    return exception == null ? 0 : exception.hashCode();
    }

  @Override
  public String toString() { return "Failure(" + exception + ")"; }
  }

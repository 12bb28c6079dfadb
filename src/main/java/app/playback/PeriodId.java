/*
 * Immutable key for a media period: a period uid plus an ad group, an ad index, a window sequence
 * number and a next ad group index, each -1 when absent. The shorter constructors all chain to the
 * five-argument one and fill in -1 for what they omit. Equality and hashing cover all five fields,
 * so ids that differ only in ad position are distinct keys.
 */
package app.playback;

public final class PeriodId {

  /** The unique identifier of the period. */
  public final Object periodUid;
  /** If {@link #isAd()} returns {@code true}, the identifier of the ad group within the period. -1 otherwise. */
  public final int adGroupIndex;
  /** The ad index within the ad group, or -1. */
  public final int adIndexInAdGroup;
  /** The window sequence number of the media period, or -1. */
  public final long windowSequenceNumber;

  /** The index of the next ad group, or -1. */
  public final int nextAdGroupIndex;

  /**
   * @param periodUid The unique id of the timeline period.
   */
  public PeriodId(Object periodUid) {
    this(/* windowSequenceNumber= */ -1L, periodUid);
  }

  /**
   * @param windowSequenceNumber The sequence number of the window this period is part of.
   * @param periodUid The unique id of the timeline period.
   */
  public PeriodId(long windowSequenceNumber, Object periodUid) {
    this(periodUid, /* adGroupIndex= */ -1, /* adIndexInAdGroup= */ -1,
        windowSequenceNumber, /* nextAdGroupIndex= */ -1);
  }

  /**
   * @param nextAdGroupIndex The index of the next ad group.
   * @param windowSequenceNumber The sequence number of the window this period is part of.
   * @param periodUid The unique id of the timeline period.
   */
  public PeriodId(int nextAdGroupIndex, long windowSequenceNumber, Object periodUid) {
    this(periodUid, /* adGroupIndex= */ -1, /* adIndexInAdGroup= */ -1,
        windowSequenceNumber, nextAdGroupIndex);
  }

  public PeriodId(
      Object periodUid,
      int adGroupIndex,
      int adIndexInAdGroup,
      long windowSequenceNumber,
      int nextAdGroupIndex) {
    this.periodUid = periodUid;
    this.adGroupIndex = adGroupIndex;
    this.adIndexInAdGroup = adIndexInAdGroup;
    this.windowSequenceNumber = windowSequenceNumber;
    this.nextAdGroupIndex = nextAdGroupIndex;
  }

  public PeriodId withPeriodUid(Object newPeriodUid) {
    // Returns this same instance when the uid is unchanged, and otherwise a copy that differs only
    // in uid.
    return periodUid.equals(newPeriodUid) ? this
        : new PeriodId(
            newPeriodUid,
            adGroupIndex,
            adIndexInAdGroup,
            windowSequenceNumber,
            nextAdGroupIndex);
  }

  /** Returns whether this period identifier refers to an ad. */
  public boolean isAd() {
    return adGroupIndex != -1;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof PeriodId)) {
      return false;
    }
    PeriodId periodId = (PeriodId) obj;
    // periodUid must not be null, since both equals and hashCode call methods on it.
    return periodUid.equals(periodId.periodUid)
        && adGroupIndex == periodId.adGroupIndex
        && adIndexInAdGroup == periodId.adIndexInAdGroup
        && windowSequenceNumber == periodId.windowSequenceNumber
        && nextAdGroupIndex == periodId.nextAdGroupIndex;
  }

  @Override
  public int hashCode() {
    int result = 17;
    // Folds the fields with multiplier 31, starting from 17.
    result = 31 * result + periodUid.hashCode();
    result = 31 * result + adGroupIndex;
    result = 31 * result + adIndexInAdGroup;
    // The cast keeps only the low 32 bits of the long, so 4294967297 (2^32 + 1) hashes like 1.
    // This is allowed because equals still compares the full long.
    result = 31 * result + (int) windowSequenceNumber;
    result = 31 * result + nextAdGroupIndex;
    return result;
  }
}

/*
 * Declares an indexed sequence of Element items with a Header, index and offset lookups, a cursor
 * and scale, reset and release; locking, clearing and preparing default to no-ops.
 */
package app.settings;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;

public interface Sequence {
  TrackGroup header();

  Format itemAt(int index);

  int length();

  int offsetOf(int index);

  int indexOf(int timesec);

  default void setLocked(boolean locked) {
  }

  default void clearState() {
  }
  void setScale(float scale);

  default void prepare() {
  }

  Format cursor();

  void reset();

  void release();

  int size();
}

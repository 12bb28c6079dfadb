/*
 * Declares an indexed sequence of Format items with a TrackGroup, index and offset lookups, a selection
 * and speed, enable and disable; playWhenReady, clearing and preparing default to no-ops.
 */
package app.settings;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;

public interface Sequence {
  TrackGroup getTrackGroup();

  Format getFormat(int index);

  int length();

  int getIndexInTrackGroup(int index);

  int indexOf(int indexInTrackGroup);

  default void onPlayWhenReadyChanged(boolean playWhenReady) {
  }

  default void clearState() {
  }
  void onPlaybackSpeed(float playbackSpeed);

  default void prepare() {
  }

  Format getSelectedFormat();

  void enable();

  void disable();

  int size();
}

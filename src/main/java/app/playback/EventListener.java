/*
 * Receives a MediaSource's refreshed Timeline when its source information changes.
 */
package app.playback;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource;

public interface EventListener {

  /**
   * @param source The source reporting the timeline change.
   * @param timeline The new {@link Timeline}.
   */
  void onSourceInfoRefreshed(MediaSource source, Timeline timeline);
}

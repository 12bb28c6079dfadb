/*
 * Builds a MediaSource from a MediaItem. The playback-state and event-listener hooks do nothing
 * by default, so an implementer overrides only the ones it uses.
 */
package app.playback;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

public interface MediaSourceFactory {

  /** Creates a {@link MediaSource} for the given {@link MediaItem}. */
  MediaSource createMediaSource(MediaItem mediaItem);

  default void setPlaybackActive(boolean playbackActive) {}

  default void addEventListener(MediaSourceEventListener listener) {}

}

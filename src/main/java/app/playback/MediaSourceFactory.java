/*
 * Builds a MediaSource from a MediaRequest. The playback-state and event-listener hooks do nothing
 * by default, so an implementer overrides only the ones it uses.
 */
package app.playback;

import app.listeners.MediaSourceEventListener;

import app.media.MediaRequest;

public interface MediaSourceFactory {

  /** Creates a {@link MediaSource} for the given {@link MediaRequest}. */
  MediaSource createMediaSource(MediaRequest mediaRequest);

  default void setPlaybackActive(boolean playbackActive) {}

  default void addEventListener(MediaSourceEventListener listener) {}

}

/*
 * Callbacks that a MediaPeriod uses to report preparation and loading requests.
 */
package app.playback;

import androidx.media3.exoplayer.source.SequenceableLoader;

public interface SourceListener {

  void onContinueLoadingRequested(SequenceableLoader source);

  void onPrepared(MediaPeriod source);
}

/*
 * Callbacks that a MediaPeriod uses to report preparation and loading requests.
 */
package app.playback;

public interface SourceListener {

  void onContinueLoadingRequested(SequenceableLoader source);

  void onPrepared(MediaPeriod source);
}

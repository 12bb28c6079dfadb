/*
 * Contract for one loadable period of media. It is prepared with a SourceListener; it then exposes
 * track groups, selects streams for track selections, and can seek, discard buffer or read
 * discontinuities by position in microseconds.
 */
package app.playback;

import app.settings.Sequence;

import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.SequenceableLoader;
import androidx.media3.exoplayer.source.TrackGroupArray;

public interface MediaPeriod extends SequenceableLoader {

  long selectTracks(
      Sequence[] selections,
      boolean[] mayRetainStreamFlags,
      SampleStream[] streams,
      boolean[] streamResetFlags,
      long positionUs);

  TrackGroupArray getTrackGroups();

  long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters);

  void prepare(SourceListener callback, long positionUs);

  void maybeThrowPrepareError();

  long seekToUs(long positionUs);

  void discardBuffer(long positionUs);

  long readDiscontinuity();
}

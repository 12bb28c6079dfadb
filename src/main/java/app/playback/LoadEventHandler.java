/*
 * Receives load events for a media period, each tagged with a window index and a PeriodId: start,
 * completion, cancellation, error and upstream discard. ActionTask, LoadErrorTask and DispatchTask
 * send these calls to MediaSourceEventListener instead.
 */
package app.playback;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;

/**
 * An error carries its IOException and a flag that tells whether the load had been canceled.
 */
public interface LoadEventHandler {

  /** Called when the media source has started loading. */
  void onLoadStarted(int windowIndex, PeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

  /** Called when a load has completed. */
  void onLoadCompleted(int windowIndex, PeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData);

  /** Called when a load has been canceled. */
  void onLoadCanceled(
      int windowIndex, PeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
      MediaLoadData mediaLoadData);

  /** Called when the media source encounters an error while loading. */
  void onLoadError(
      int windowIndex,
      PeriodId mediaPeriodId,
      LoadEventInfo loadEventInfo,
      MediaLoadData mediaLoadData,
      IOException error,
      boolean wasCanceled);

  /** Called when the source has dropped loaded media from upstream. */
  void onUpstreamDiscarded(
      int windowIndex, PeriodId mediaPeriodId, MediaLoadData mediaLoadData);
}

/*
 * Delivers one load error to one of two receivers, chosen by type. Type 0 sends it to the
 * LoadEventHandler in second, with the window and period taken from the WindowPeriodId in first.
 * Any other type routes it to the TrackSession reached through first, with the window index and
 * period id taken from the Pair in second.
 */
package app.playback;

import app.audio.FormatHolder;

import app.events.WindowPeriodId;

import app.player.PlaybackHolder;

import android.util.Pair;

import java.io.IOException;

public final class LoadErrorTask implements Runnable{
  public final Object first;
  public final Object second;
  public final LoadEventInfo loadEventInfo;
  public final MediaLoadData mediaLoadData;
  public final IOException error;
  public final boolean wasCanceled;
  public final int type;

  public LoadErrorTask(Object first, Object second, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled, int type) {
    this.type = type;
    this.first = first;
    this.second = second;
    this.loadEventInfo = loadEventInfo;
    this.mediaLoadData = mediaLoadData;
    this.error = error;
    this.wasCanceled = wasCanceled;
  }

  @Override
  public void run() {
    switch (type) {
      case 0:
        WindowPeriodId windowPeriodId = (WindowPeriodId) first;
        ((LoadEventHandler) second).onLoadError(
            windowPeriodId.windowIndex,
            windowPeriodId.mediaPeriodId,
            loadEventInfo,
            mediaLoadData,
            error,
            wasCanceled
        );
        break;
      // first must be a FormatHolder whose format is a PlaybackHolder, and second a Pair of an
      // Integer and a PeriodId; anything else fails with ClassCastException.
      default:
        ((PlaybackHolder) ((FormatHolder) first).format).session.onLoadError(
            (Integer) (((Pair) second).first),
            (PeriodId) (((Pair) second).second),
            loadEventInfo,
            mediaLoadData,
            error,
            wasCanceled
        );
        break;

    }
  }

}

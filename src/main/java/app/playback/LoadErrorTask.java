/*
 * Delivers one load error, chosen by type. Type 0 sends it to the MediaSourceEventListener in
 * second, with the window and period taken from the EventDispatcher in first. Any other type does
 * nothing.
 */
package app.playback;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MediaSourceEventListener.EventDispatcher;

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
        EventDispatcher eventDispatcher = (EventDispatcher) first;
        ((MediaSourceEventListener) second).onLoadError(
            eventDispatcher.windowIndex,
            eventDispatcher.mediaPeriodId,
            loadEventInfo,
            mediaLoadData,
            error,
            wasCanceled
        );
        break;
    }
  }

}

/*
 * Runs either a load notification on a MediaSourceEventListener or a settings access check, chosen by
 * type. Types 0, 1 and 2 forward completed, started and canceled loads, with the window index and
 * period id taken from the EventDispatcher in first. Any other type checks access for the SmbSource
 * in second.
 */
package app.playback;

import app.audio.DeferredTask;
import app.ui.NasClient;
import app.ui.SettingsRunnable;
import app.ui.SmbSource;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MediaSourceEventListener.EventDispatcher;

import android.app.AlertDialog;

import mx.elvarix.ckastv.AjustesActivity;

public final class ActionTask implements Runnable{
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;
  /**
   * Any value other than 0, 1 and 2 takes the default branch.
   */
  public final int type;

  public ActionTask(Object first, Object second, Object third, Object fourth, int type) {
    this.type = type;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public void run() {
    switch (type) {
      case 0:
        EventDispatcher eventDispatcher = (EventDispatcher) first;
        ((MediaSourceEventListener) second).onLoadCompleted(
            eventDispatcher.windowIndex,
            eventDispatcher.mediaPeriodId,
            (LoadEventInfo) third,
            (MediaLoadData) fourth
        );
        break;
      case 1:
        eventDispatcher = (EventDispatcher) first;
        ((MediaSourceEventListener) second).onLoadStarted(
            eventDispatcher.windowIndex,
            eventDispatcher.mediaPeriodId,
            (LoadEventInfo) third,
            (MediaLoadData) fourth
        );
        break;
      case 2:
        eventDispatcher = (EventDispatcher) first;
        ((MediaSourceEventListener) second).onLoadCanceled(
            eventDispatcher.windowIndex,
            eventDispatcher.mediaPeriodId,
            (LoadEventInfo) third,
            (MediaLoadData) fourth
        );
        break;
      default:
        AjustesActivity activity = (AjustesActivity) first;
        SmbSource source = (SmbSource) second;
        // checkAccess runs on whichever thread executes this task. Only its result goes to the UI
        // thread, as a type-2 DeferredTask along with the dialog and callback.
        String error = NasClient.checkAccess(source);
        activity.runOnUiThread(new DeferredTask(activity, (AlertDialog) third, error, source, (SettingsRunnable) fourth, 2));
        break;
    }
  }

}

/*
 * Adds each reported count of dropped frames to the activity's running total, which the stall
 * report prints.
 */
package app.ui;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import mx.elvarix.ckastv.ReproductorActivity;

/**
 * Suma al contador de cuadros perdidos del reproductor.
 */
public final class ActivityCounterListener implements AnalyticsListener {

    public final ReproductorActivity activity;

    public ActivityCounterListener(ReproductorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int count, long elapsedMs) {
        activity.droppedFrames += count;
    }
}

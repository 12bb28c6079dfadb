/*
 * Adds each reported count of dropped frames to the activity's running total, which the stall
 * report prints.
 */
package app.ui;

import mx.elvarix.ckastv.ReproductorActivity;
import z.b_2;

/**
 * Suma al contador de cuadros perdidos del reproductor.
 */
public final class ActivityCounterListener implements b_2 {

    public final ReproductorActivity activity;

    public ActivityCounterListener(ReproductorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void g(int count) {
        activity.droppedFrames += count;
    }
}

/*
 * Holds per-player state tied to one ReproductorActivity: the default Clock, untyped listener and
 * config slots, and a released flag.
 */
package app.audio;

import androidx.media3.common.util.Clock;

import mx.elvarix.ckastv.ReproductorActivity;

public final class PlayerState {
    public final ReproductorActivity activity;
    public final Clock clock;
    public Object listener;
    public Object config;
    public boolean released;

    public PlayerState(ReproductorActivity activity) {
        this.activity = activity;
        this.clock = Clock.DEFAULT;
    }
}

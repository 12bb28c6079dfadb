package app.audio;

import mx.elvarix.ckastv.ReproductorActivity;

public final class PlayerState {
    public final ReproductorActivity activity;
    public final Clock clock;
    public PlaybackListener listener;
    public PlaybackConfig config;
    public boolean released;

    public PlayerState(ReproductorActivity activity) {
        this.activity = activity;
        this.clock = Clock.SYSTEM;
    }
}

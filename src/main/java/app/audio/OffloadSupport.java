/*
 * Builds offload capability info from AudioManager.getPlaybackOffloadSupport. Level 0 gives the
 * shared UNSUPPORTED value. Any other level marks the format supported and passes through the
 * caller's speed-change flag.
 */
package app.audio;

import app.util.Objects2;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;

public abstract class OffloadSupport {
    public static OffloadInfo queryOffloadInfo(AudioFormat audioFormat, AudioAttributes audioAttributes, boolean speedChangeSupported) {
        int playbackOffloadSupport = AudioManager.getPlaybackOffloadSupport(audioFormat, audioAttributes);
        if (playbackOffloadSupport == 0) {
            return OffloadInfo.UNSUPPORTED;
        }
        OffloadInfoBuilder builder = new OffloadInfoBuilder();
        // A support level of 2 means gapless offload is available.
        boolean gapless = true;
        // Gapless is set only when sdkLevel is above 32 and the level is exactly 2, so level 1
        // gives format support without gapless.
        if (Objects2.sdkLevel <= 32 || playbackOffloadSupport != 2) {
            gapless = false;
        }
        builder.formatSupported = true;
        builder.gaplessSupported = gapless;
        builder.speedChangeSupported = speedChangeSupported;
        return builder.build();
    }
}

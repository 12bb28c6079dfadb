/*
 * Builds offload capability info from AudioManager.getPlaybackOffloadSupport. Level 0 gives the
 * shared DEFAULT_UNSUPPORTED value. Any other level marks the format supported and passes through the
 * caller's speed-change flag.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.audio.AudioOffloadSupport;

public abstract class OffloadSupport {
    public static AudioOffloadSupport queryOffloadInfo(AudioFormat audioFormat, AudioAttributes audioAttributes, boolean speedChangeSupported) {
        int playbackOffloadSupport = AudioManager.getPlaybackOffloadSupport(audioFormat, audioAttributes);
        if (playbackOffloadSupport == 0) {
            return AudioOffloadSupport.DEFAULT_UNSUPPORTED;
        }
        AudioOffloadSupport.Builder builder = new AudioOffloadSupport.Builder();
        // A support level of 2 means gapless offload is available.
        boolean gapless = true;
        // Gapless is set only when SDK_INT is above 32 and the level is exactly 2, so level 1
        // gives format support without gapless.
        if (Util.SDK_INT <= 32 || playbackOffloadSupport != 2) {
            gapless = false;
        }
        builder.setIsFormatSupported(true);
        builder.setIsGaplessSupported(gapless);
        builder.setIsSpeedChangeSupported(speedChangeSupported);
        return builder.build();
    }
}

/*
 * Builds offload capability info from the older boolean platform check. An unsupported format gets
 * the shared DEFAULT_UNSUPPORTED value. Otherwise the format is marked supported, the caller's
 * speed-change flag is passed through, and gapless keeps its builder default.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;

import androidx.media3.exoplayer.audio.AudioOffloadSupport;

public abstract class LegacyOffloadSupport {
    public static AudioOffloadSupport queryOffloadInfo(AudioFormat audioFormat, AudioAttributes audioAttributes, boolean speedChangeSupported) {
        if (!AudioManager.isOffloadedPlaybackSupported(audioFormat, audioAttributes)) {
            return AudioOffloadSupport.DEFAULT_UNSUPPORTED;
        }
        AudioOffloadSupport.Builder builder = new AudioOffloadSupport.Builder();
        builder.setIsFormatSupported(true);
        builder.setIsSpeedChangeSupported(speedChangeSupported);
        return builder.build();
    }
}

/*
 * Builds offload capability info from the older boolean platform check. An unsupported format gets
 * the shared UNSUPPORTED value. Otherwise the format is marked supported, the caller's
 * speed-change flag is passed through, and gapless keeps its builder default.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;

public abstract class LegacyOffloadSupport {
    public static OffloadInfo queryOffloadInfo(AudioFormat audioFormat, AudioAttributes audioAttributes, boolean speedChangeSupported) {
        if (!AudioManager.isOffloadedPlaybackSupported(audioFormat, audioAttributes)) {
            return OffloadInfo.UNSUPPORTED;
        }
        OffloadInfoBuilder builder = new OffloadInfoBuilder();
        builder.formatSupported = true;
        builder.speedChangeSupported = speedChangeSupported;
        return builder.build();
    }
}

/*
 * Copies the player's log session id onto an AudioTrack, but skips the call when the id equals
 * LOG_SESSION_ID_NONE, so an unset id is never applied.
 */
package app.audio;

import android.media.AudioTrack;
import android.media.metrics.LogSessionId;

import androidx.media3.exoplayer.analytics.PlayerId;

public abstract class AudioSessionUtil {

    public static void applyLogSessionId(AudioTrack audioTrack, PlayerId playerId) {
        LogSessionId logSessionId = playerId.getLogSessionId();
        if (!logSessionId.equals(LogSessionId.LOG_SESSION_ID_NONE)) {
            audioTrack.setLogSessionId(logSessionId);
        }
    }
}

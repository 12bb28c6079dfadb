package app.audio;

import android.media.AudioTrack;
import android.media.metrics.LogSessionId;

import app.analytics.SessionInfo;
import app.analytics.Snapshot;

public abstract class AudioSessionUtil {

    public static void applyLogSessionId(AudioTrack audioTrack, Snapshot snapshot) {
        SessionInfo sessionInfo = snapshot.info;
        sessionInfo.getClass();
        LogSessionId logSessionId = sessionInfo.logSessionId;
        if (!logSessionId.equals(LogSessionId.LOG_SESSION_ID_NONE)) {
            audioTrack.setLogSessionId(logSessionId);
        }
    }
}

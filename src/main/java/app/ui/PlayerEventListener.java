/*
 * Copies libVLC media-player events into a VideoPlayer's public fields (state, playing, paused,
 * error, lastTime, track and size info), then calls k0 on it. k0 is skipped for events from
 * unhandled types and for a TimeChanged that leaves state as it is. Once the player is marked
 * released, every event is ignored. The same class also serves VideoPlayer as a position source,
 * because get returns currentTime.
 */
package app.ui;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.media3.common.PlaybackException;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerEventListener implements MediaPlayer.EventListener {
    public final VideoPlayer videoPlayer;

    public PlayerEventListener(VideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    @Override
    public final void onEvent(MediaPlayer.Event vlcEvent) {
        VideoPlayer obj = this.videoPlayer;
        if (!obj.released) {
            int type = vlcEvent.type;
            MediaPlayer mediaPlayer = obj.mediaPlayer;
            switch (type) {
                // Opening
                case 258:
                    obj.state = 2;
                    break;
                // Buffering
                case 259:
                    {
                        int currentState = obj.state;
                        // Buffering is ignored in states 1 and 4. Otherwise, below 100 percent it
                        // forces state 2, and at 100 it returns to 3 only once Playing has been
                        // seen.
                        if (currentState != 1 && currentState != 4) {
                            if (vlcEvent.getBuffering() < 100.0F) {
                                obj.state = 2;
                                break;
                            }
                            if (obj.playing) {
                                obj.state = 3;
                            }
                        }
                        break;
                    }
                // Playing
                case 260:
                    obj.playing = true;
                    obj.state = 3;
                    // Reaching Playing pauses the player unless paused is true; VideoPlayer.g0
                    // reports this same flag as builder field b.
                    if (!obj.paused) {
                        mediaPlayer.pause();
                    }
                    break;
                // Paused
                case 261:
                    if (obj.playing) {
                        obj.state = 3;
                    }
                    break;
                // Stopped
                case 262:
                    // Stopped drops to state 1 only after playback began, with no error set and
                    // not in state 4, so a stop after EndReached keeps state 4.
                    if (obj.state != 4 && obj.error == null && obj.playing) {
                        obj.state = 1;
                    }
                    break;
                // EndReached
                case 265:
                    obj.state = 4;
                    obj.paused = false;
                    break;
                // EncounteredError
                case 266:
                    {
                        Bundle bundle = Bundle.EMPTY;
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        obj.error = new PlaybackException("VLC no pudo abrir o seguir leyendo el video del NAS", null,
                                PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
                        obj.state = 1;
                        break;
                    }
                // TimeChanged
                case 267:
                    obj.lastTime = vlcEvent.getTimeChanged();
                    // Normally only the time is recorded. The one exception is when the player is
                    // running after Playing while still in state 2: then state becomes 3, and only
                    // that case falls through to k0.
                    if (obj.state == 2 && obj.playing && mediaPlayer.isPlaying()) {
                        obj.state = 3;
                        break;
                    }
                    return;
                // LengthChanged
                case 273:
                    // LengthChanged changes no field but still falls through to the k0 call.
                    break;
                // Vout
                case 274:
                    obj.updateVideoSize();
                    break;
                // ESAdded, ESDeleted, ESSelected
                case 276:
                case 277:
                case 278:
                    obj.updateTrackList();
                    obj.updateVideoSize();
                    break;
                default:
                    return;
            }
            obj.k0();
        }
    }

    public final long get() {
        return VideoPlayer.currentTime(this.videoPlayer);
    }
}

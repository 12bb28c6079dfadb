/*
 * Copies libVLC media-player events into a VideoPlayer's public fields (state, playing, playWhenReady,
 * error, lastTime, track and size info), then calls publishState on it. publishState is skipped for events from
 * unhandled types and for a TimeChanged that leaves state as it is. Once the player is marked
 * released, every event is ignored. The same class also serves VideoPlayer as a position source,
 * because get returns currentTime.
 */
package app.ui;

import androidx.media3.common.PlaybackException;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerEventListener implements MediaPlayer.EventListener {
    public final VideoPlayer videoPlayer;

    public PlayerEventListener(VideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    @Override
    public final void onEvent(MediaPlayer.Event event) {
        VideoPlayer player = this.videoPlayer;
        if (!player.released) {
            int type = event.type;
            MediaPlayer mediaPlayer = player.mediaPlayer;
            switch (type) {
                // Opening
                case 258:
                    player.state = 2;
                    break;
                // Buffering
                case 259:
                    {
                        int currentState = player.state;
                        // Buffering is ignored in states 1 and 4. Otherwise, below 100 percent it
                        // forces state 2, and at 100 it returns to 3 only once Playing has been
                        // seen.
                        if (currentState != 1 && currentState != 4) {
                            if (event.getBuffering() < 100.0F) {
                                player.state = 2;
                                break;
                            }
                            if (player.playing) {
                                player.state = 3;
                            }
                        }
                        break;
                    }
                // Playing
                case 260:
                    player.playing = true;
                    player.state = 3;
                    // Reaching Playing pauses the player unless playWhenReady is true; VideoPlayer.getState
                    // reports this same flag as the playWhenReady state.
                    if (!player.playWhenReady) {
                        mediaPlayer.pause();
                    }
                    break;
                // Paused
                case 261:
                    if (player.playing) {
                        player.state = 3;
                    }
                    break;
                // Stopped
                case 262:
                    // Stopped drops to state 1 only after playback began, with no error set and
                    // not in state 4, so a stop after EndReached keeps state 4.
                    if (player.state != 4 && player.error == null && player.playing) {
                        player.state = 1;
                    }
                    break;
                // EndReached
                case 265:
                    player.state = 4;
                    player.playWhenReady = false;
                    break;
                // EncounteredError
                case 266:
                    {
                        player.error = new PlaybackException("VLC no pudo abrir o seguir leyendo el video del NAS", null,
                                PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
                        player.state = 1;
                        break;
                    }
                // TimeChanged
                case 267:
                    player.lastTime = event.getTimeChanged();
                    // Normally only the time is recorded. The one exception is when the player is
                    // running after Playing while still in state 2: then state becomes 3, and only
                    // that case falls through to publishState.
                    if (player.state == 2 && player.playing && mediaPlayer.isPlaying()) {
                        player.state = 3;
                        break;
                    }
                    return;
                // LengthChanged
                case 273:
                    // LengthChanged changes no field but still falls through to the publishState call.
                    break;
                // Vout
                case 274:
                    player.updateVideoSize();
                    break;
                // ESAdded, ESDeleted, ESSelected
                case 276:
                case 277:
                case 278:
                    player.updateTrackList();
                    player.updateVideoSize();
                    break;
                default:
                    return;
            }
            player.publishState();
        }
    }

    public final long get() {
        return VideoPlayer.currentTime(this.videoPlayer);
    }
}

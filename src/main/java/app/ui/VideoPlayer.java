/*
 * Drives a libVLC MediaPlayer and exposes its status through SimpleBasePlayer overrides. The
 * constructor fixes the LibVLC options and attaches the video layout. PlayerEventListener writes
 * VLC events into the public fields, and getState turns those fields into a State snapshot.
 * handlePrepare opens the current media over SMB, and handleSetTrackSelectionParameters pushes
 * audio and subtitle choices back to VLC.
 * updateTrackList and updateVideoSize refresh trackInfo and videoSize from VLC, and currentTime
 * picks the position to report.
 */
package app.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import mx.elvarix.ckastv.ReproductorActivity;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VideoPlayer extends SimpleBasePlayer {
    /**
     * Built once in the static block and given as the availableCommands of every getState snapshot.
     */
    public static final Player.Commands AVAILABLE_COMMANDS;
    public final Handler handler;
    public final SmbSource source;
    public final LibVLC libVlc;
    public final MediaPlayer mediaPlayer;
    public MediaItem media;
    public boolean released;
    /**
     * Starts at 1; handlePrepare sets it to 2, and events then move it among 1 to 4. While error is set, getState
     * reports 1 instead.
     */
    public int state;
    /**
     * Set true by the Playing event. Until then, Paused, Stopped and completed buffering leave
     * state unchanged, and currentTime returns startTime.
     */
    public boolean playing;
    /**
     * Holds playWhenReady: true means play.
     */
    public boolean playWhenReady;
    public PlaybackException error;
    /**
     * Start position in milliseconds, which handlePrepare passes to VLC as :start-time.
     */
    public long startTime;
    /**
     * Last non-negative position, kept so currentTime can still answer after release or when
     * getTime returns a negative value.
     */
    public long lastTime;
    public VideoSize videoSize;
    public Tracks trackInfo;
    public TrackSelectionParameters playbackParams;

    static {
        Player.Commands.Builder builder = new Player.Commands.Builder();
        int[] commands = {Player.COMMAND_PLAY_PAUSE, Player.COMMAND_PREPARE, Player.COMMAND_STOP,
                Player.COMMAND_RELEASE, Player.COMMAND_SEEK_TO_DEFAULT_POSITION,
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_BACK,
                Player.COMMAND_SEEK_FORWARD, Player.COMMAND_SET_MEDIA_ITEM,
                Player.COMMAND_CHANGE_MEDIA_ITEMS, Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
                Player.COMMAND_GET_TIMELINE, Player.COMMAND_GET_TRACKS,
                Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS, Player.COMMAND_GET_METADATA};
        for (int index = 0; index < commands.length; ++index) {
            builder.add(commands[index]);
        }

        AVAILABLE_COMMANDS = builder.build();
    }

    public VideoPlayer(ReproductorActivity context, SmbSource source, VLCVideoLayout videoLayout) {
        super(Looper.getMainLooper());
        this.handler = new Handler(Looper.getMainLooper());
        this.state = 1;
        this.videoSize = VideoSize.UNKNOWN;
        this.trackInfo = Tracks.EMPTY;
        this.playbackParams = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT;
        this.source = source;
        ArrayList<String> opts = new ArrayList<String>();
        // These options apply to every media of this LibVLC: a 4000 ms network cache, no stats,
        // audio time-stretch, and spa, es, esp as preferred subtitle and audio languages.
        opts.add("--network-caching=4000");
        opts.add("--no-stats");
        opts.add("--audio-time-stretch");
        opts.add("--sub-language=spa,es,esp");
        opts.add("--audio-language=spa,es,esp");
        LibVLC vlc = new LibVLC(context.getApplicationContext(), opts);
        MediaPlayer vlcPlayer = new MediaPlayer(vlc);
        vlcPlayer.attachViews(videoLayout, null, true, false);
        vlcPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        vlcPlayer.setEventListener(new PlayerEventListener(this));
        this.libVlc = vlc;
        this.mediaPlayer = vlcPlayer;
    }

    /**
     * Returns lastTime after release and startTime before the first Playing event. Otherwise it
     * returns getTime, which replaces lastTime only when non-negative. Example: getTime -1 with
     * lastTime 42000 returns 42000.
     */
    public static long currentTime(VideoPlayer p) {
        long playerTime;
        if (p.released) {
            playerTime = p.lastTime;
        } else if (!p.playing) {
            playerTime = p.startTime;
        } else {
            playerTime = p.mediaPlayer.getTime();
            if (playerTime >= 0) {
                p.lastTime = playerTime;
            }
            playerTime = p.lastTime;
        }
        return playerTime;
    }

    /**
     * Appends one Tracks.Group for each track with a non-negative id. Each wraps a one-format group
     * named group plus the id, such as a2 or t5, and is marked selected when the id equals track.
     * A null array adds nothing.
     */
    public static void addTrackOptions(ArrayList list, MediaPlayer.TrackDescription[] descriptions, int track, String mimeType, String group) {
        if (descriptions == null) {
            return;
        }
        int length = descriptions.length;
        int j = 0;
        for (int index = 0; index < length; index++) {
            MediaPlayer.TrackDescription description = descriptions[index];
            int id = (int) description.id;
            if (id >= 0) {
                String name = description.name;
                if (name == null) {
                    // Unnamed tracks get Pista plus the id, so the label is never null.
                    name = "Pista " + id;
                }
                Format.Builder formatBuilder = new Format.Builder();
                formatBuilder.setId(String.valueOf(id));
                formatBuilder.setSampleMimeType(mimeType);
                formatBuilder.setLabel(name);
                String lowerName = name.toLowerCase(Locale.ROOT);
                // Spanish keywords are tested before English ones and set the format language to es
                // or en; anything else leaves it null. Example: Audio Latino 5.1 gives es.
                if (lowerName.matches(".*(español|espanol|spanish|castellano|latino|\\[es\\]|\\[spa\\]).*")) {
                    lowerName = "es";
                } else if (lowerName.matches(".*(english|inglés|ingles|\\[en\\]|\\[eng\\]).*")) {
                    lowerName = "en";
                } else {
                    lowerName = null;
                }
                formatBuilder.setLanguage(lowerName);
                Format[] formats = new Format[]{formatBuilder.build()};
                String groupId = group + id;
                TrackGroup trackGroup = new TrackGroup(groupId, formats);
                int[] trackSupport = new int[]{C.FORMAT_HANDLED};
                boolean[] trackSelected = new boolean[1];
                trackSelected[j] = id == track;
                Tracks.Group tracksGroup = new Tracks.Group(trackGroup, false, trackSupport, trackSelected);
                list.add(tracksGroup);
            }
        }
    }

    @Override
    public final State getState() {
        State.Builder stateBuilder = new State.Builder()
                .setAvailableCommands(AVAILABLE_COMMANDS)
                .setPlayWhenReady(this.playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .setSeekBackIncrementMs(10000L)
                .setSeekForwardIncrementMs(30000L)
                .setTrackSelectionParameters(this.playbackParams)
                .setVideoSize(this.videoSize);
        MediaItem mediaItem = this.media;
        // Without media the snapshot has no item. It reports 4 only when state is 4 and there is
        // no error, and otherwise 1.
        if (mediaItem == null) {
            PlaybackException currentError = this.error;
            int playbackState;
            if (currentError != null || this.state != 4) {
                playbackState = 1;
            } else {
                playbackState = 4;
            }
            return stateBuilder.setPlaybackState(playbackState).setPlayerError(currentError).build();
        } else {
            // The VLC length in milliseconds is multiplied by 1000. A released player or a
            // non-positive length uses the -9223372036854775807 sentinel instead. Example: 5400000
            // becomes 5400000000.
            long length = this.released ? 0L : this.mediaPlayer.getLength();
            long durationUs;
            if (length > 0L) {
                durationUs = length * 1000L;
            } else {
                durationUs = C.TIME_UNSET;
            }
            MediaItemData itemData = new MediaItemData.Builder("castv")
                    .setMediaItem(mediaItem)
                    .setIsSeekable(true)
                    .setDurationUs(durationUs)
                    .setTracks(this.trackInfo)
                    .build();
            PlaybackException currentError = this.error;
            int state;
            // An error forces reported state 1, and loading is reported only while state is 2
            // with no error.
            if (currentError != null) {
                state = 1;
            } else {
                state = this.state;
            }
            PlayerEventListener positionSupplier = new PlayerEventListener(this);
            // Both position suppliers each get a fresh listener whose get returns currentTime.
            return stateBuilder.setPlaylist(ImmutableList.of(itemData))
                    .setCurrentMediaItemIndex(0)
                    .setPlaybackState(state)
                    .setPlayerError(currentError)
                    .setIsLoading(currentError == null && this.state == 2)
                    .setContentPositionMs(positionSupplier::get)
                    .setContentBufferedPositionMs(new PlayerEventListener(this)::get)
                    .build();
        }
    }

    /**
     * Returns at once when there is no media. Otherwise it clears error and builds a Media for the
     * rewritten URI with credentials, start time and subtitle slaves. It then hands the Media to
     * mediaPlayer, sets state 2 and calls play.
     */
    @Override
    public final ListenableFuture<?> handlePrepare() {
        MediaItem mediaItem = this.media;
        if (mediaItem == null) {
            return Futures.immediateVoidFuture();
        }
        this.error = null;
        long startMs = this.startTime;
        MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
        Uri uri = this.buildSmbUri(localConfiguration == null ? "" : localConfiguration.uri.toString());
        Media vlcMedia = new Media(this.libVlc, uri);
        vlcMedia.setHWDecoderEnabled(true, false);
        SmbSource config = this.source;
        // With a null or empty user, neither the URI userinfo nor the :smb-user and :smb-pwd
        // options are added.
        if (config.user != null && !config.user.isEmpty()) {
            vlcMedia.addOption(":smb-user=" + config.user);
            vlcMedia.addOption(":smb-pwd=" + config.password);
        }
        vlcMedia.addOption(":smb-domain=WORKGROUP");
        vlcMedia.addOption(":network-caching=4000");
        if (startMs > 0L) {
            // Milliseconds become seconds with three decimals, so startTime 90500 yields
            // :start-time=90.500. Zero skips the option.
            String startTimeString = String.format(Locale.ROOT, ":start-time=%.3f", startMs / 1000.0);
            vlcMedia.addOption(startTimeString);
        }
        if (localConfiguration != null) {
            for (MediaItem.SubtitleConfiguration subtitle : localConfiguration.subtitleConfigurations) {
                // Subtitle URIs also go through buildSmbUri, so they carry the same credentials.
                String subUrl = this.buildSmbUri(subtitle.uri.toString()).toString();
                IMedia.Slave slave = new IMedia.Slave(IMedia.Slave.Type.Subtitle, 4, subUrl);
                vlcMedia.addSlave(slave);
            }
        }
        this.mediaPlayer.setMedia(vlcMedia);
        vlcMedia.release();
        this.state = 2;
        this.mediaPlayer.play();
        return Futures.immediateVoidFuture();
    }

    /**
     * Keeps the item to play and its start position; handlePrepare opens it.
     */
    @Override
    public final ListenableFuture<?> handleSetMediaItems(List<MediaItem> items, int startIndex, long startMs) {
        this.media = items.isEmpty() ? null : items.get(startIndex == C.INDEX_UNSET ? 0 : startIndex);
        this.startTime = this.lastTime = startMs == C.TIME_UNSET ? 0L : startMs;
        this.state = 1;
        this.playing = false;
        this.error = null;
        return Futures.immediateVoidFuture();
    }

    /**
     * Stores playWhenReady, which PlayerEventListener checks at Playing, and plays or pauses VLC
     * once the media is prepared.
     */
    @Override
    public final ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (!this.released && this.media != null && this.state != 1) {
            if (playWhenReady) {
                this.mediaPlayer.play();
            } else {
                this.mediaPlayer.pause();
            }
        }
        return Futures.immediateVoidFuture();
    }

    /**
     * Seeks VLC while it plays; before the first Playing event the position becomes the start
     * time instead.
     */
    @Override
    public final ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
        long t = positionMs == C.TIME_UNSET ? 0L : positionMs;
        if (!this.released && this.playing) {
            this.mediaPlayer.setTime(t);
        } else {
            this.startTime = t;
        }
        this.lastTime = t;
        return Futures.immediateVoidFuture();
    }

    @Override
    public final ListenableFuture<?> handleStop() {
        if (!this.released) {
            this.mediaPlayer.stop();
        }
        this.state = 1;
        return Futures.immediateVoidFuture();
    }

    @Override
    public final ListenableFuture<?> handleRelease() {
        if (!this.released) {
            this.released = true;
            this.mediaPlayer.setEventListener(null);
            this.mediaPlayer.stop();
            this.mediaPlayer.detachViews();
            this.mediaPlayer.release();
            this.libVlc.release();
        }
        return Futures.immediateVoidFuture();
    }

    /**
     * Lets PlayerEventListener publish a new state after a VLC event.
     */
    public final void publishState() {
        invalidateState();
    }

    /**
     * Stores params, then, unless released, maps each override with a chosen track to VLC. The
     * first chosen format's id parses to the VLC track id; type 1 goes to setAudioTrack and type 3
     * to setSpuTrack. After that, trackInfo is rebuilt and publishState is called.
     */
    @Override
    public final ListenableFuture<?> handleSetTrackSelectionParameters(TrackSelectionParameters params) {
        this.playbackParams = params;
        if (!this.released) {
            // Primero aplicar seleccion explicita de audio/subtitulos
            boolean spuSelected = false;
            Iterator<TrackSelectionOverride> overrides = params.overrides.values().iterator();
            while (overrides.hasNext()) {
                TrackSelectionOverride override = overrides.next();
                if (override.trackIndices.isEmpty()) {
                    continue;
                }
                int firstTrack = override.trackIndices.get(0);
                Format element = override.mediaTrackGroup.getFormat(firstTrack);
                int vlcId;
                try {
                    // A format id that is not an integer skips that override.
                    vlcId = Integer.parseInt(element.id);
                } catch (Exception e) {
                    continue;
                }
                if (override.getType() == C.TRACK_TYPE_AUDIO) {
                    this.mediaPlayer.setAudioTrack(vlcId);
                } else if (override.getType() == C.TRACK_TYPE_TEXT) {
                    this.mediaPlayer.setSpuTrack(vlcId);
                    spuSelected = true;
                }
            }
            // Sin subtitulos: desactiva la pista SPU
            if (params.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) || (!spuSelected && (params.ignoredTextSelectionFlags & C.SELECTION_FLAG_DEFAULT) != 0)) {
                // Subtitles are turned off with -1 when text tracks are disabled, or when the
                // lowest bit of ignoredTextSelectionFlags (default tracks) is set and no subtitle
                // override was applied.
                this.mediaPlayer.setSpuTrack(-1);
            }
            this.updateTrackList();
            this.publishState();
        }
        return Futures.immediateVoidFuture();
    }

    /**
     * Audio tracks come first and subtitles second, with ids prefixed a and t; each list marks
     * VLC's active track as selected.
     */
    public final void updateTrackList() {
        ArrayList groups = new ArrayList();
        VideoPlayer.addTrackOptions(groups, this.mediaPlayer.getAudioTracks(), (int)this.mediaPlayer.getAudioTrack(), "audio/x-unknown", "a");
        VideoPlayer.addTrackOptions(groups, this.mediaPlayer.getSpuTracks(), (int)this.mediaPlayer.getSpuTrack(), "text/x-unknown", "t");
        this.trackInfo = new Tracks(groups);
    }

    /**
     * Keeps the old videoSize unless the current video track has positive width and height. The
     * aspect is sarNum/sarDen, or 1.0 when either is not positive. Example: 1440x1080 with 4/3
     * gives 1.333.
     */
    public final void updateVideoSize() {
        IMedia.VideoTrack track = this.mediaPlayer.getCurrentVideoTrack();
        if (track != null && track.width > 0 && track.height > 0) {
            int sarNum = track.sarNum;
            int sarDen;
            float aspect;
            if (sarNum > 0 && (sarDen = track.sarDen) > 0) {
                aspect = (float)sarNum / sarDen;
            } else {
                aspect = 1.0F;
            }
            this.videoSize = new VideoSize(track.width, track.height, 0, aspect);
        }
    }

    public final Uri buildSmbUri(String url) {
        if (!url.startsWith("smb://")) {
            return Uri.parse(url);
        }
        String[] segments = url.substring(6).split("/", -1);
        StringBuilder stringBuilder = new StringBuilder("smb://");
        SmbSource config = this.source;
        if (config.user != null && !config.user.isEmpty()) {
            stringBuilder.append(Uri.encode(config.user));
            if (config.password != null && !config.password.isEmpty()) {
                stringBuilder.append(':');
                stringBuilder.append(Uri.encode(config.password));
            }
            stringBuilder.append('@');
        }
        stringBuilder.append(segments[0]);
        for (int index = 1; index < segments.length; index++) {
            stringBuilder.append('/');
            stringBuilder.append(Uri.encode(segments[index]));
        }
        return Uri.parse(stringBuilder.toString());
    }


}

/*
 * Drives a libVLC MediaPlayer and exposes its status through the r.f0_2 methods g0, i0 and j0. The
 * constructor fixes the LibVLC options and attaches the video layout. PlayerEventListener writes
 * VLC events into the public fields, and g0 turns those fields into an r.e0_2 snapshot. i0 opens
 * the current media over SMB, and j0 pushes audio and subtitle choices back to VLC.
 * updateTrackList and updateVideoSize refresh trackInfo and videoSize from VLC, and currentTime
 * picks the position to report.
 */
package app.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import mx.elvarix.ckastv.ReproductorActivity;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VideoPlayer extends r.f0_2 {
    /**
     * Built once in the static block and copied into field a of every g0 snapshot.
     */
    public static final r.K_2 audioSubtitleTracks;
    public final Handler handler;
    public final SmbSource settings;
    public final LibVLC libVlc;
    public final MediaPlayer mediaPlayer;
    public r.A_2 media;
    public boolean released;
    /**
     * Starts at 1; i0 sets it to 2, and events then move it among 1 to 4. While error is set, g0
     * reports 1 instead.
     */
    public int state;
    /**
     * Set true by the Playing event. Until then, Paused, Stopped and completed buffering leave
     * state unchanged, and currentTime returns startTime.
     */
    public boolean playing;
    public boolean paused;
    public r.I_2 error;
    /**
     * Start position in milliseconds, which i0 passes to VLC as :start-time.
     */
    public long startTime;
    /**
     * Last non-negative position, kept so currentTime can still answer after release or when
     * getTime returns a negative value.
     */
    public long lastTime;
    public r.t0 videoSize;
    public r.q0_2 trackInfo;
    public r.o0_2 playbackParams;

    static {
        SparseBooleanArray array = new SparseBooleanArray();
        // Each value is appended as true, and the array is then wrapped by r.n_2 and r.K_2. The
        // loop bound 15 must match the array length.
        int[] iArr = {1, 2, 3, 32, 4, 5, 11, 12, 31, 20, 16, 17, 30, 29, 18};
        for (int index = 0; index < 15; ++index) {
            u.a_2.i(!false);
            array.append(iArr[index], true);
        }
        Object defaultCommands = r.K_2.b;
        u.a_2.i(!false);
        r.n_2 flagSet = new r.n_2(array);

        audioSubtitleTracks = new r.K_2(flagSet);
    }

    public VideoPlayer(ReproductorActivity context, SmbSource settings, VLCVideoLayout videoLayout) {
        super(Looper.getMainLooper());
        this.handler = new Handler(Looper.getMainLooper());
        this.state = 1;
        this.videoSize = r.t0.e;
        this.trackInfo = r.q0_2.b;
        this.playbackParams = r.o0_2.s;
        this.settings = settings;
        ArrayList<String> opts = new ArrayList<String>();
        // These options apply to every media of this LibVLC: a 4000 ms network cache, no stats,
        // audio time-stretch, and spa, es, esp as preferred subtitle and audio languages.
        opts.add("--network-caching=4000");
        opts.add("--no-stats");
        opts.add("--audio-time-stretch");
        opts.add("--sub-language=spa,es,esp");
        opts.add("--audio-language=spa,es,esp");
        LibVLC vlc = new LibVLC(context.getApplicationContext(), opts);
        MediaPlayer mediaplayer = new MediaPlayer(vlc);
        mediaplayer.attachViews(videoLayout, null, true, false);
        mediaplayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        mediaplayer.setEventListener(new PlayerEventListener(this));
        this.libVlc = vlc;
        this.mediaPlayer = mediaplayer;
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
     * Appends one r.p0_2 for each track with a non-negative id. Each wraps a one-format group
     * named group plus the id, such as a2 or t5, and is marked selected when the id equals track.
     * A null array adds nothing.
     */
    public static void addTrackOptions(ArrayList list, MediaPlayer.TrackDescription[] trackDescription, int track, String mimeType, String group) {
        if (trackDescription == null) {
            return;
        }
        int length = trackDescription.length;
        int j = 0;
        for (int i2 = 0; i2 < length; i2++) {
            MediaPlayer.TrackDescription trackDescription2 = trackDescription[i2];
            int i4 = (int) trackDescription2.id;
            if (i4 >= 0) {
                String name = trackDescription2.name;
                if (name == null) {
                    // Unnamed tracks get Pista plus the id, so the label is never null.
                    name = "Pista " + i4;
                }
                r.o_2 formatBuilder = new r.o_2();
                formatBuilder.a = String.valueOf(i4);
                String mimeType2 = r.G_2.k(mimeType);

                formatBuilder.l = mimeType2;
                formatBuilder.b = name;
                String lowerName = name.toLowerCase(Locale.ROOT);
                // Spanish keywords are tested before English ones and set language field d to es
                // or en; anything else leaves it null. Example: Audio Latino 5.1 gives es.
                if (lowerName.matches(".*(español|espanol|spanish|castellano|latino|\\[es\\]|\\[spa\\]).*")) {
                    lowerName = "es";
                } else if (lowerName.matches(".*(english|inglés|ingles|\\[en\\]|\\[eng\\]).*")) {
                    lowerName = "en";
                } else {
                    lowerName = null;
                }
                formatBuilder.d = lowerName;
                r.p_2[] trackgroup = new r.p_2[]{new r.p_2(formatBuilder)};
                String concat = group + i4;
                r.k0_2 groupInfo = new r.k0_2(concat, trackgroup);
                int[] trackTypeList = new int[]{4};
                boolean[] trackIsSelected = new boolean[1];
                trackIsSelected[j] = i4 == track;
                r.p0_2 tracks = new r.p0_2(groupInfo, false, trackTypeList, trackIsSelected);
                list.add(tracks);
            }
        }
    }

    @Override
    public final r.e0_2 g0() {
        r.d0_2 playerBuilder = new r.d0_2();
        playerBuilder.a = r.K_2.b;
        playerBuilder.b = false;
        playerBuilder.c = 1;
        playerBuilder.d = 1;
        playerBuilder.e = null;
        playerBuilder.f = false;
        playerBuilder.g = 5000L;
        playerBuilder.h = 15000L;
        playerBuilder.i = 3000L;
        r.J_2 parameters = r.J_2.d;
        playerBuilder.j = parameters;
        r.o0_2 selectionParams = r.o0_2.s;
        playerBuilder.k = selectionParams;
        r.e_2 attributes = r.e_2.b;
        playerBuilder.l = attributes;
        playerBuilder.m = 1.0f;
        r.t0 size = r.t0.e;
        playerBuilder.n = size;
        t.c_2 cueGroup = t.c_2.b;
        playerBuilder.o = cueGroup;
        r.j_2 info = r.j_2.c;
        playerBuilder.p = info;
        u.n_2 surfaceSize = u.n_2.c;
        playerBuilder.q = surfaceSize;
        r.F_2 deviceinfo = new r.F_2(-9223372036854775807L, new r.E_2[0]);
        playerBuilder.r = deviceinfo;
        z0.Y_2 ceaData = z0.Y_2.j;
        playerBuilder.s = ceaData;
        r.j0_2 trackInfo = r.j0_2.a;
        playerBuilder.t = trackInfo;
        r.D_2 trackInfo2 = r.D_2.y;
        playerBuilder.u_3 = trackInfo2;
        playerBuilder.v = -1;
        playerBuilder.w = -1;
        playerBuilder.x = -1;
        playerBuilder.y = null;
        r.b0_2 unsetPosition = new r.b0_2(-9223372036854775807L);
        playerBuilder.z = unsetPosition;
        r.b0_2 zeroPosition = r.c0_2.a;
        playerBuilder.A = zeroPosition;
        r.b0_2 unsetBuffered = new r.b0_2(-9223372036854775807L);
        playerBuilder.B = unsetBuffered;
        playerBuilder.C = zeroPosition;
        playerBuilder.D = zeroPosition;
        playerBuilder.E = 5;
        // These lines reassign a, b, c, g, h, k and n, so the earlier values for those fields are
        // only defaults.
        r.K_2 value = audioSubtitleTracks;
        playerBuilder.a = value;
        boolean pausedFlag = this.paused;
        playerBuilder.b = pausedFlag;
        playerBuilder.c = 1;
        playerBuilder.g = 10000L;
        playerBuilder.h = 30000L;
        r.o0_2 value2 = this.playbackParams;
        playerBuilder.k = value2;
        r.t0 value3 = this.videoSize;
        playerBuilder.n = value3;
        r.A_2 mAmedia = this.media;
        // Without media the snapshot has no item. It reports 4 only when state is 4 and there is
        // no error, and otherwise 1.
        if (mAmedia == null) {
            r.I_2 currentError = this.error;
            int i3;
            if (currentError != null || this.state != 4) {
                i3 = 1;
            } else {
                i3 = 4;
            }
            playerBuilder.d = i3;
            playerBuilder.e = currentError;
            r.e0_2 idleState = new r.e0_2(playerBuilder);
            return idleState;
        } else {
            // The VLC length in milliseconds is multiplied by 1000. A released player or a
            // non-positive length uses the -9223372036854775807 sentinel instead. Example: 5400000
            // becomes 5400000000.
            long length = this.released ? 0L : this.mediaPlayer.getLength();
            r.W_2 mediaBuilder = new r.W_2("castv");
            mediaBuilder.c = mAmedia;
            mediaBuilder.g = true;
            long durationUs;
            if (length > 0L) {
                durationUs = length * 1000L;
            } else {
                durationUs = -9223372036854775807L;
            }
            u.a_2.e(durationUs == -9223372036854775807L || durationUs >= 0L);
            mediaBuilder.i = durationUs;
            mediaBuilder.b = this.trackInfo;
            r.X_2 mediaitem = new r.X_2(mediaBuilder);
            playerBuilder.e(z0.G_2.o(mediaitem));
            playerBuilder.v = 0;
            r.I_2 currentError = this.error;
            int state;
            // An error forces reported state 1, and field f is true only while state is 2.
            if (currentError != null) {
                state = 1;
            } else {
                state = this.state;
            }
            playerBuilder.d = state;
            playerBuilder.e = currentError;
            playerBuilder.f = this.state == 2;
            playerBuilder.y = null;
            PlayerEventListener position = new PlayerEventListener(this);
            // z and B each get a fresh listener whose get returns currentTime.
            playerBuilder.z = position;
            playerBuilder.B = new PlayerEventListener(this);
            return new r.e0_2(playerBuilder);
        }
    }

    /**
     * Returns at once when there is no media. Otherwise it clears error and builds a Media for the
     * rewritten URI with credentials, start time and subtitle slaves. It then hands the Media to
     * mediaPlayer, sets state 2 and calls play.
     */
    @Override
    public final D0.b_2 i0() {
        r.A_2 mAmedia = this.media;
        if (mAmedia == null) {
            return D0.b_2.a;
        }
        this.error = null;
        long m = this.startTime;
        r.w_2 mItem = mAmedia.b;
        Uri mUri = this.buildSmbUri(mItem == null ? "" : mItem.a.toString());
        Media vlcmedia = new Media(this.libVlc, mUri);
        vlcmedia.setHWDecoderEnabled(true, false);
        SmbSource config = this.settings;
        // With a null or empty user, neither the URI userinfo nor the :smb-user and :smb-pwd
        // options are added.
        if (config.user != null && !config.user.isEmpty()) {
            vlcmedia.addOption(":smb-user=" + config.user);
            vlcmedia.addOption(":smb-pwd=" + config.password);
        }
        vlcmedia.addOption(":smb-domain=WORKGROUP");
        vlcmedia.addOption(":network-caching=4000");
        if (m > 0L) {
            // Milliseconds become seconds with three decimals, so startTime 90500 yields
            // :start-time=90.500. Zero skips the option.
            String startTimeString = String.format(Locale.ROOT, ":start-time=%.3f", m / 1000.0);
            vlcmedia.addOption(startTimeString);
        }
        if (mItem != null) {
            z0.E_2 subtitles = mItem.d.listIterator(0);
            while (subtitles.hasNext()) {
                r.z_2 subItem = (r.z_2) subtitles.next();
                // Subtitle URIs also go through buildSmbUri, so they carry the same credentials.
                String subUrl = this.buildSmbUri(subItem.a.toString()).toString();
                IMedia.Slave isVlc = new IMedia.Slave(0, 4, subUrl);
                vlcmedia.addSlave(isVlc);
            }
        }
        this.mediaPlayer.setMedia(vlcmedia);
        vlcmedia.release();
        this.state = 2;
        this.mediaPlayer.play();
        return D0.b_2.a;
    }

    /**
     * Stores params, then, unless released, maps each override with a chosen track to VLC. The
     * first chosen format's id parses to the VLC track id; type 1 goes to setAudioTrack and type 3
     * to setSpuTrack. After that, trackInfo is rebuilt and k0 is called.
     */
    @Override
    public final void j0(r.o0_2 params) {
        this.playbackParams = params;
        if (!this.released) {
            // Primero aplicar seleccion explicita de audio/subtitulos
            boolean spuSelected = false;
            Iterator overrides = params.q.values().g_4();
            while (overrides.hasNext()) {
                r.l0_2 override = (r.l0_2) overrides.next();
                if (override.b.isEmpty()) {
                    continue;
                }
                int firstTrack = (Integer) override.b.get(0);
                r.p_2 element = override.a.d[firstTrack];
                int vlcId;
                try {
                    // A format id that is not an integer skips that override.
                    vlcId = Integer.parseInt(element.a);
                } catch (Exception e) {
                    continue;
                }
                if (override.a() == 1) {
                    this.mediaPlayer.setAudioTrack(vlcId);
                } else if (override.a() == 3) {
                    this.mediaPlayer.setSpuTrack(vlcId);
                    spuSelected = true;
                }
            }
            // Sin subtitulos: desactiva la pista SPU
            if (params.r.contains(3) || (!spuSelected && (params.p & 1) != 0)) {
                // Subtitles are turned off with -1 when 3 is in params.r, or when the lowest bit
                // of params.p is set and no subtitle override was applied.
                this.mediaPlayer.setSpuTrack(-1);
            }
            this.updateTrackList();
            this.k0();
        }
        D0.b_2 immediate = D0.b_2.a;
        D0.b_2 immediateCopy = D0.b_2.a;
    }

    /**
     * Audio tracks come first and subtitles second, with ids prefixed a and t; each list marks
     * VLC's active track as selected.
     */
    public final void updateTrackList() {
        ArrayList arraylist = new ArrayList();
        VideoPlayer.addTrackOptions(arraylist, this.mediaPlayer.getAudioTracks(), (int)this.mediaPlayer.getAudioTrack(), "audio/x-unknown", "a");
        VideoPlayer.addTrackOptions(arraylist, this.mediaPlayer.getSpuTracks(), (int)this.mediaPlayer.getSpuTrack(), "text/x-unknown", "t");
        this.trackInfo = new r.q0_2(arraylist);
    }

    /**
     * Keeps the old videoSize unless the current video track has positive width and height. The
     * aspect is sarNum/sarDen, or 1.0 when either is not positive. Example: 1440x1080 with 4/3
     * gives 1.333.
     */
    public final void updateVideoSize() {
        IMedia.VideoTrack mTrack = this.mediaPlayer.getCurrentVideoTrack();
        if (mTrack != null && mTrack.width > 0 && mTrack.height > 0) {
            int sarNum = mTrack.sarNum;
            int sarDen;
            float aspect;
            if (sarNum > 0 && (sarDen = mTrack.sarDen) > 0) {
                aspect = (float)sarNum / sarDen;
            } else {
                aspect = 1.0F;
            }
            this.videoSize = new r.t0(aspect, mTrack.width, mTrack.height, 0);
        }
    }

    public final Uri buildSmbUri(String source) {
        if (!source.startsWith("smb://")) {
            return Uri.parse(source);
        }
        String[] smbPath = source.substring(6).split("/", -1);
        StringBuilder stringBuilder = new StringBuilder("smb://");
        SmbSource config = this.settings;
        if (config.user != null && !config.user.isEmpty()) {
            stringBuilder.append(Uri.encode(config.user));
            if (config.password != null && !config.password.isEmpty()) {
                stringBuilder.append(':');
                stringBuilder.append(Uri.encode(config.password));
            }
            stringBuilder.append('@');
        }
        stringBuilder.append(smbPath[0]);
        for (int i2 = 1; i2 < smbPath.length; i2++) {
            stringBuilder.append('/');
            stringBuilder.append(Uri.encode(smbPath[i2]));
        }
        return Uri.parse(stringBuilder.toString());
    }


}

/*
 * Stand-in for LibVLC's native player (org.videolan.libvlc), which cannot run on a JVM. It decodes
 * nothing: play() opens the media over SMB (jcifs-ng) on a thread, reads its length (a WAV file's
 * duration from its header; an MP4's from moov/mvhd, with its video track's size from that trak's
 * tkhd and its codec from the stsd entry; other files have an unknown length and no video track),
 * and then plays on a clock: the
 * time advances with the main looper's uptime while playing, with TimeChanged every 250 ms and
 * EndReached at the end. A file that cannot be opened gives EncounteredError. The audio track and
 * the subtitle slaves are listed as track descriptions. Events reach the listener on the main
 * looper, as libVLC delivers them on the thread that set the listener.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jcifs.CIFSContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Mimics libVLC's player on the JVM: play() hands the probe to a daemon thread, and opened() takes
 * its result on the main looper only if no setMedia, stop or release has bumped the generation
 * since. tick() then reports the clock until the length is reached. Unlike libVLC, no sound or
 * picture ever comes out, and a file whose length stays 0 plays without end and never sends
 * EndReached.
 */
public class MediaPlayer {
    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3, SURFACE_ORIGINAL }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int LengthChanged = 273;
        public static final int Vout = 274;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;
        public static final int ESSelected = 278;

        private final long time;
        private final float buffering;

        public Event(int type, long time, float buffering) {
            super(type);
            this.time = time;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }

        public long getTimeChanged() {
            return time;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    private final LibVLC libVlc;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = this::tick;
    private EventListener listener;
    private Media media;
    /** Bumped by setMedia/stop, so a late result of an older open is dropped. */
    private int generation;
    private boolean opening, opened, wantPlay, playing, released;
    private long length, time, playingSince;
    private IMedia.VideoTrack videoTrack;
    private final List<TrackDescription> audioTracks = new ArrayList<>();
    private final List<TrackDescription> spuTracks = new ArrayList<>();
    private int audioTrack = -1, spuTrack = -1;
    private String aspectRatio;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    /**
     * Does nothing here, so no video or subtitles are drawn, unlike libVLC, which renders into the
     * given layout.
     */
    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    /**
     * Only stored, and nothing in this class reads it back, whereas libVLC rescales its video
     * output.
     */
    public void setVideoScale(ScaleType type) {
        scale = type;
    }

    /**
     * Only stored, like the scale, while libVLC applies the ratio to its video output.
     */
    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(IMedia media) {
        reset();
        this.media = (Media) media;
    }

    public void play() {
        if (released || media == null) {
            return;
        }
        wantPlay = true;
        if (!opened) {
            if (!opening) {
                opening = true;
                post(Event.Opening, 0L);
                int gen = generation;
                Media m = media;
                Thread open = new Thread(() -> open(gen, m), "vlc-stand-in-open");
                open.setDaemon(true);
                open.start();
            }
            return;
        }
        if (!playing) {
            if (length > 0 && time >= length) {
                time = 0L;
            }
            playing = true;
            playingSince = SystemClock.uptimeMillis();
            post(Event.Playing, time);
            handler.removeCallbacks(ticker);
            handler.postDelayed(ticker, 250L);
        }
    }

    public void pause() {
        wantPlay = false;
        if (playing) {
            time = getTime();
            playing = false;
            handler.removeCallbacks(ticker);
            post(Event.Paused, time);
        }
    }

    public void stop() {
        if (media != null && (opening || opened)) {
            reset();
            post(Event.Stopped, 0L);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return playing ? Math.min(time + SystemClock.uptimeMillis() - playingSince, length > 0 ? length : Long.MAX_VALUE)
                : time;
    }

    public long setTime(long t) {
        if (!opened) {
            return -1L;
        }
        time = Math.max(0L, length > 0 ? Math.min(t, length) : t);
        playingSince = SystemClock.uptimeMillis();
        post(Event.TimeChanged, time);
        return time;
    }

    public long getLength() {
        return length;
    }

    public TrackDescription[] getAudioTracks() {
        return describe(audioTracks);
    }

    public TrackDescription[] getSpuTracks() {
        return describe(spuTracks);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setAudioTrack(int id) {
        if (!has(audioTracks, id)) {
            return false;
        }
        audioTrack = id;
        post(Event.ESSelected, time);
        return true;
    }

    public boolean setSpuTrack(int id) {
        if (id != -1 && !has(spuTracks, id)) {
            return false;
        }
        spuTrack = id;
        post(Event.ESSelected, time);
        return true;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return videoTrack;
    }

    public boolean addSlave(int type, Uri uri, boolean select) {
        // Only subtitle slaves are taken here; libVLC also accepts audio slaves, which this stub
        // rejects by returning false.
        if (released || media == null || type != IMedia.Slave.Type.Subtitle) {
            return false;
        }
        media.addSlave(new IMedia.Slave(type, 4, uri.toString()));
        if (opened) {
            int id = addSpu(uri);
            if (select) {
                spuTrack = id;
            }
            post(Event.ESAdded, time);
        }
        return true;
    }

    /**
     * Frees nothing native, unlike libVLC; it clears the state, stops the clock and drops the
     * listener, and later play() calls return at once.
     */
    public void release() {
        reset();
        released = true;
        listener = null;
    }

    public boolean isReleased() {
        return released;
    }

    private void reset() {
        generation++;
        handler.removeCallbacks(ticker);
        opening = opened = wantPlay = playing = false;
        time = length = 0L;
        videoTrack = null;
        audioTracks.clear();
        spuTracks.clear();
        audioTrack = spuTrack = -1;
    }

    /** Runs on a thread: opens the file over SMB and reads its length, then reports on the main looper. */
    private void open(int gen, Media m) {
        Probe probe = new Probe();
        Exception failure = null;
        try {
            SmbFile file = smbFile(m.uri, m);
            try (InputStream in = new BufferedInputStream(file.getInputStream())) {
                in.mark(4);
                boolean wav = "RIFF".equals(new String(in.readNBytes(4), "US-ASCII"));
                in.reset();
                if (wav) {
                    probe.lengthMs = wavDurationMs(in);
                } else {
                    readMp4(in, probe);
                }
            }
        } catch (Exception e) {
            failure = e;
        }
        boolean failed = failure != null;
        handler.post(() -> opened(gen, m, probe, failed));
    }

    private void opened(int gen, Media m, Probe probe, boolean failed) {
        if (released || gen != generation) {
            return;
        }
        opening = false;
        if (failed) {
            send(Event.EncounteredError, 0L, 0f);
            return;
        }
        opened = true;
        length = probe.lengthMs;
        videoTrack = probe.video;
        String start = m.option("start-time");
        time = start == null ? 0L : (long) (Double.parseDouble(start) * 1000);
        if (length > 0) {
            time = Math.min(time, length);
            send(Event.LengthChanged, time, 0f);
        }
        // Lists one audio track whatever the file holds, where libVLC would list each audio stream
        // it finds in the media.
        audioTracks.add(new TrackDescription(-1, "Disable"));
        audioTracks.add(new TrackDescription(1, "Track 1"));
        audioTrack = 1;
        for (IMedia.Slave slave : m.slaves) {
            int id = addSpu(Uri.parse(slave.uri));
            // --sub-language picks only among side-loaded slaves here, matched through the two
            // languages language() knows; with libVLC it also applies to embedded subtitle tracks.
            if (spuTrack == -1 && preferred(spuTracks.get(spuTracks.size() - 1).name)) {
                spuTrack = id;
            }
        }
        send(Event.ESAdded, time, 0f);
        send(Event.Buffering, time, 100f);
        if (wantPlay) {
            play();
        }
    }

    private int addSpu(Uri uri) {
        if (spuTracks.isEmpty()) {
            spuTracks.add(new TrackDescription(-1, "Disable"));
        }
        int id = audioTracks.size() + spuTracks.size();
        String name = "Track " + spuTracks.size();
        String lang = language(uri.getLastPathSegment());
        spuTracks.add(new TrackDescription(id, lang == null ? name : name + " - [" + lang + "]"));
        return id;
    }

    /** Language of a subtitle file from the tokens of its name, as VLC shows it. */
    private static String language(String fileName) {
        if (fileName == null) {
            return null;
        }
        String lang = null;
        for (String token : fileName.toLowerCase(Locale.ROOT).split("[._\\- ]")) {
            if (token.matches("es|spa|esp")) {
                lang = "Spanish";
            } else if (token.matches("en|eng")) {
                lang = "English";
            }
        }
        return lang;
    }

    /** Whether a subtitle track's language is one of the --sub-language codes of the LibVLC. */
    private boolean preferred(String name) {
        for (String code : libVlc.optionValues("--sub-language")) {
            String lang = language("x." + code);
            if (lang != null && name.endsWith("[" + lang + "]")) {
                return true;
            }
        }
        return false;
    }

    private SmbFile smbFile(Uri uri, Media m) throws Exception {
        CIFSContext context = libVlc.smbContext();
        String user = m.option("smb-user");
        if (user == null && uri.getUserInfo() != null) {
            user = uri.getUserInfo().split(":", 2)[0];
        }
        String password = m.option("smb-pwd");
        if (password == null && uri.getUserInfo() != null && uri.getUserInfo().contains(":")) {
            password = uri.getUserInfo().split(":", 2)[1];
        }
        context = user != null && !user.isEmpty()
                ? context.withCredentials(new NtlmPasswordAuthenticator(m.option("smb-domain"), user, password))
                : context.withGuestCrendentials();
        String authority = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        return new SmbFile("smb://" + authority + uri.getPath(), context);
    }

    /** Duration of a RIFF/WAVE stream from its fmt byte rate and data size; 0 when not a WAV. */
    private static long wavDurationMs(InputStream in) throws Exception {
        byte[] header = new byte[12];
        if (in.readNBytes(header, 0, 12) < 12 || !"RIFF".equals(new String(header, 0, 4, "US-ASCII"))
                || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
            return 0L;
        }
        long byteRate = 0L;
        byte[] chunk = new byte[8];
        while (in.readNBytes(chunk, 0, 8) == 8) {
            String id = new String(chunk, 0, 4, "US-ASCII");
            long size = (chunk[4] & 0xFFL) | (chunk[5] & 0xFFL) << 8 | (chunk[6] & 0xFFL) << 16 | (chunk[7] & 0xFFL) << 24;
            if ("data".equals(id)) {
                return byteRate > 0 ? size * 1000L / byteRate : 0L;
            }
            byte[] body = in.readNBytes((int) Math.min(size + (size & 1), 1 << 16));
            if ("fmt ".equals(id) && body.length >= 12) {
                byteRate = (body[8] & 0xFFL) | (body[9] & 0xFFL) << 8 | (body[10] & 0xFFL) << 16 | (body[11] & 0xFFL) << 24;
            }
        }
        return 0L;
    }

    /** What open() learns of a file; the trak fields hold the track being read. */
    private static final class Probe {
        long lengthMs;
        IMedia.VideoTrack video;
        String handler, codec;
        int width, height;
    }

    /** Reads an MP4's top-level boxes up to its moov (skipping the others) and walks the moov. */
    private static void readMp4(InputStream in, Probe probe) throws Exception {
        byte[] header = new byte[8];
        while (in.readNBytes(header, 0, 8) == 8) {
            long size = u32(header, 0), body = size - 8;
            if (size == 1) {
                byte[] large = in.readNBytes(8);
                body = large.length < 8 ? -1L : (u32(large, 0) << 32 | u32(large, 4)) - 16;
            }
            if (body < 0) {
                return;
            }
            if ("moov".equals(new String(header, 4, 4, "US-ASCII"))) {
                byte[] moov = in.readNBytes((int) Math.min(body, 1 << 24));
                walk(moov, 0, moov.length, probe);
                return;
            }
            in.skipNBytes(body);
        }
    }

    /**
     * Walks the boxes in d[from, to): mvhd gives the length (duration over timescale), and the first
     * trak whose hdlr is "vide" gives the video track, its size from tkhd (16.16 fixed, the box's last
     * 8 bytes) and its codec from the first stsd entry.
     */
    private static void walk(byte[] d, int from, int to, Probe probe) throws Exception {
        for (int at = from; at + 8 <= to; ) {
            int size = (int) u32(d, at);
            if (size < 8 || at + size > to) {
                return;
            }
            String type = new String(d, at + 4, 4, "US-ASCII");
            if (type.equals("mvhd") && size >= 32) {
                boolean v1 = d[at + 8] == 1;
                long scale = u32(d, at + (v1 ? 28 : 20));
                long duration = v1 ? u32(d, at + 32) << 32 | u32(d, at + 36) : u32(d, at + 24);
                probe.lengthMs = scale > 0 ? duration * 1000L / scale : 0L;
            } else if (type.equals("trak")) {
                probe.handler = probe.codec = null;
                probe.width = probe.height = 0;
                walk(d, at + 8, at + size, probe);
                if ("vide".equals(probe.handler) && probe.video == null) {
                    probe.video = new IMedia.VideoTrack(probe.codec, 0, probe.width, probe.height, 1, 1);
                }
            } else if (type.equals("mdia") || type.equals("minf") || type.equals("stbl")) {
                walk(d, at + 8, at + size, probe);
            } else if (type.equals("tkhd") && size >= 16) {
                probe.width = (int) (u32(d, at + size - 8) >> 16);
                probe.height = (int) (u32(d, at + size - 4) >> 16);
            } else if (type.equals("hdlr") && size >= 20) {
                probe.handler = new String(d, at + 16, 4, "US-ASCII");
            } else if (type.equals("stsd") && size >= 24) {
                probe.codec = new String(d, at + 20, 4, "US-ASCII");
            }
            at += size;
        }
    }

    private static long u32(byte[] b, int at) {
        return (b[at] & 0xFFL) << 24 | (b[at + 1] & 0xFFL) << 16 | (b[at + 2] & 0xFFL) << 8 | (b[at + 3] & 0xFFL);
    }

    private void tick() {
        if (!playing) {
            return;
        }
        long now = getTime();
        if (length > 0 && now >= length) {
            time = length;
            playing = false;
            send(Event.EndReached, time, 0f);
            return;
        }
        send(Event.TimeChanged, now, 0f);
        handler.postDelayed(ticker, 250L);
    }

    private void post(int type, long at) {
        handler.post(() -> send(type, at, 0f));
    }

    private void send(int type, long at, float buffering) {
        EventListener l = listener;
        if (l != null && !released) {
            l.onEvent(new Event(type, at, buffering));
        }
    }

    private static boolean has(List<TrackDescription> tracks, int id) {
        for (TrackDescription t : tracks) {
            if (t.id == id) {
                return true;
            }
        }
        return false;
    }

    private static TrackDescription[] describe(List<TrackDescription> tracks) {
        return tracks.isEmpty() ? null : tracks.toArray(new TrackDescription[0]);
    }
}

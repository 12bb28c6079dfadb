package mx.elvarix.ckastv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.Player;

import app.ui.CkastvDatabase;
import app.ui.SmbSource;

import java.io.OutputStream;
import java.util.Arrays;

import jcifs.context.SingletonContext;
import jcifs.smb.SmbFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The player (ExoPlayer engine) on media served by the Samba stand-in (stubs/up must have run). */
@RunWith(RobolectricTestRunner.class)
public class ReproductorActivityTest {
    /**
     * Base URL of the folder every test file lives in; start() and series() prefix bare names with
     * it, so progress is keyed by the full URL.
     */
    static final String DIR = "smb://127.0.0.1:4445/series/CastvPrueba/";
    final Context ctx = RuntimeEnvironment.getApplication();
    CkastvDatabase db;
    SmbSource source;

    /** Writes an 8 kHz A-law WAV of the given seconds on the NAS (no codec: the clock drives playback). */
    static void putWav(String name, int seconds) throws Exception {
        // One byte per sample at 8000 samples per second, so 180 s gives 1,440,000 data bytes
        // after the 44-byte header.
        int n = seconds * 8000;
        byte[] b = new byte[44 + n];
        // The header is written into b itself, little-endian as WAV requires, filling its first 44
        // bytes.
        java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file length minus 8 (36 + n); then comes a 16-byte fmt chunk: format 6,
        // one channel, 8000 Hz, 8000 bytes per second, block align 1, 8 bits per sample. A data
        // chunk of n bytes follows.
        h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 6)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        // Every sample gets the same byte; the tests depend only on the length.
        Arrays.fill(b, 44, b.length, (byte) 0xD5);
        put(name, b);
    }

    /**
     * Writes only when the name is absent, so a file left by an earlier test keeps its content and
     * length: e1.wav made as 130 s is reused as-is.
     */
    static void put(String name, byte[] bytes) throws Exception {
        SmbFile f = new SmbFile(DIR + name, SingletonContext.getInstance().withGuestCrendentials());
        if (!f.exists()) {
            try (OutputStream out = f.getOutputStream()) {
                out.write(bytes);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Creates the test folder, with any missing parents, before anything is written into it.
        new SmbFile(DIR, SingletonContext.getInstance().withGuestCrendentials()).mkdirs();
        // Clearing the static instance makes getInstance build a database object for this test's
        // application context.
        CkastvDatabase.instance = null;
        db = CkastvDatabase.getInstance(ctx);
        source = new SmbSource();
        source.host = "127.0.0.1:4445";
        source.share = "series";
        source.useSmb1 = false;
        // The saved source's id is what start() sends as the fuente extra and what series() stores
        // as fuente_id.
        db.saveSource(source);
        // commit writes synchronously, so the activity finds motor set to exo when it launches;
        // the VLC test overrides it with vlc.
        ctx.getSharedPreferences("ckastv", Context.MODE_PRIVATE).edit().putString("motor", "exo").commit();
    }

    ActivityController<ReproductorActivity> start(String file, long serie) {
        // A full smb: URL passes through unchanged; a bare name is put under DIR. A serie of 0
        // launches a file with no series.
        Intent i = new Intent(ctx, ReproductorActivity.class).putExtra("archivo", file.startsWith("smb:") ? file : DIR + file)
                .putExtra("fuente", source.id).putExtra("titulo", "Prueba").putExtra("serie", serie);
        ActivityController<ReproductorActivity> c = Robolectric.buildActivity(ReproductorActivity.class, i).setup();
        // The file is opened over SMB on background threads: wait (in real time) until it plays or fails.
        for (int n = 0; n < 500 && !settled(c.get().player); n++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Idling the paused main looper delivers the callbacks posted by the loading threads.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        return c;
    }

    static boolean settled(androidx.media3.common.Player p) {
        // Settled means READY or ENDED (the states at or above STATE_READY), or an error has been
        // reported.
        return p != null && (p.getPlaybackState() >= androidx.media3.common.Player.STATE_READY || p.getPlayerError() != null);
    }


    /** A series (titulo id) with its episodes, numbered from 1, as the library scan stores them. */
    void series(long id, String... files) {
        // Inserts the titulo row, then one episodio per file in season 1, numbered in argument
        // order. series(7, "e1.wav", "e2.wav") makes episodes 1 and 2 pointing at DIR + e1.wav and
        // DIR + e2.wav.
        ContentValues t = new ContentValues();
        t.put("id", id);
        t.put("clave", "serie" + id);
        t.put("tipo", "serie");
        t.put("fuente_id", source.id);
        t.put("nombre", "Serie " + id);
        db.getWritableDatabase().insert("titulo", null, t);
        for (int n = 0; n < files.length; n++) {
            ContentValues e = new ContentValues();
            e.put("serie_id", id);
            e.put("temporada", 1);
            e.put("numero", n + 1);
            e.put("nombre", "Episodio " + (n + 1));
            e.put("archivo", DIR + files[n]);
            db.getWritableDatabase().insert("episodio", null, e);
        }
    }

    static void key(ReproductorActivity a, int code) {
        // A full press, down then up, through the activity's own key dispatch.
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
    }

    /** Lets the playback thread and the main looper run for the given (virtual) time. */
    static void run(long ms) throws Exception {
        // Steps of 100 ms, each a 3 ms real sleep for the playback thread plus 100 ms of looper
        // time. ms is rounded up to a multiple of 100, so run(250) runs 300 ms and run(0) does
        // nothing.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(3);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    @Test
    public void playsAndResumesWhereItStopped() throws Exception {
        putWav("peli.wav", 180);
        ActivityController<ReproductorActivity> c = start("peli.wav", 0);
        ReproductorActivity a = c.get();
        run(12_000);
        assertEquals(Player.STATE_READY, a.player.getPlaybackState());
        assertEquals(180_000, a.player.getDuration());
        long pos = a.player.getCurrentPosition();
        assertTrue("position " + pos, pos >= 8_000 && pos <= 14_000);
        assertTrue(ReproductorActivity.isActive);
        // Tearing down must clear isActive and persist the position; getProgress(...)[0] is the
        // saved position in ms.
        c.pause().stop().destroy();
        assertFalse(ReproductorActivity.isActive);
        long saved = db.getProgress(DIR + "peli.wav")[0];
        assertTrue(saved >= pos);
        // A fresh launch on the same file must start at or after the saved point.
        ReproductorActivity b = start("peli.wav", 0).get();
        run(1_000);
        assertTrue(b.player.getCurrentPosition() >= saved);
    }

    @Test
    public void vlcEnginePlaysThroughTheStandInAndShowsTheErrorDialog() throws Exception {
        putWav("vlc.wav", 60);
        ctx.getSharedPreferences("ckastv", Context.MODE_PRIVATE).edit().putString("motor", "vlc").commit();
        // 20 s saved of 60 s; after 5 s of run the position must be 23–26 s, which shows the VLC
        // engine resumed from it.
        db.saveProgress(20_000, 60_000, DIR + "vlc.wav");
        ActivityController<ReproductorActivity> c = start("vlc.wav", 0);
        ReproductorActivity a = c.get();
        run(5_000);
        assertNotNull(a.vlcPlayer);
        assertEquals(Player.STATE_READY, a.player.getPlaybackState());
        assertEquals(60_000, a.player.getDuration());
        long pos = a.player.getCurrentPosition();
        assertTrue("position " + pos, pos >= 23_000 && pos <= 26_000);
        // With playWhenReady off, 2 s more may move the whole-second position by at most one.
        a.player.setPlayWhenReady(false);
        run(2_000);
        assertEquals(pos / 1000, a.player.getCurrentPosition() / 1000, 1);
        c.pause().stop().destroy();
        // A shipped 3 s MP4 (160x90 H.264): its length and video size come from the file (the stall
        // report names the size); it ends, is marked watched and the player closes.
        String coco = "smb://127.0.0.1:4445/peliculas/Coco (2017).mp4";
        // A full URL on the peliculas share, passed to start unchanged.
        ReproductorActivity m = start(coco, 0).get();
        assertEquals(3_000, m.player.getDuration());
        run(500);
        // Feeding BUFFERING then READY to a PlaybackListener writes a pause report to
        // repro_ultima_pausa that names the engine and video track.
        app.ui.PlaybackListener listener = new app.ui.PlaybackListener(m);
        listener.onPlaybackStateChanged(Player.STATE_BUFFERING);
        listener.onPlaybackStateChanged(Player.STATE_READY);
        assertTrue(ctx.getSharedPreferences("ckastv", Context.MODE_PRIVATE).getString("repro_ultima_pausa", "")
                .contains("motor VLC · video 160x90 avc1"));
        run(4_000);
        assertTrue(m.isFinishing());
        // getProgress(...)[2] is the watched flag, set once the file reached its end.
        assertEquals(1, db.getProgress(coco)[2]);
        // A missing file must end in player error 2000 and the NAS read-error dialog.
        ReproductorActivity b = start("no-existe.wav", 0).get();
        run(2_000);
        assertEquals(2000, b.player.getPlayerError().errorCode);
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).getMessage().toString().startsWith("No se pudo leer el video desde el NAS"));
    }

    @Test
    public void nextEpisodePanelCountsDownThenPlaysTheNextEpisode() throws Exception {
        putWav("e1.wav", 130);
        putWav("e2.wav", 60);
        series(7, "e1.wav", "e2.wav");
        // Resuming at 95 s of 130 s leaves 35 s, more than the 30 s at which the panel shows, so
        // it is still hidden after 3 s of play.
        db.saveProgress(95_000, 130_000, DIR + "e1.wav");
        ReproductorActivity a = start("e1.wav", 7).get();
        run(3_000);
        assertEquals(View.GONE, a.nextEpisodePanel.getVisibility());
        // The next episode is already resolved from the series rows while the panel is hidden.
        assertEquals(DIR + "e2.wav", a.nextEpisode.filePath);
        // The panel shows at 30 s left; its 15 s countdown (frames advance the clock here) then
        // starts the next episode well before the first one ends.
        run(3_000);
        assertEquals(DIR + "e2.wav", a.videoPath);
        assertTrue(a.player.getCurrentPosition() < 5_000);
        assertEquals(1, db.getProgress(DIR + "e1.wav")[2]);
        assertEquals(View.GONE, a.nextEpisodePanel.getVisibility());
    }

    @Test
    public void skipIntroSeeksAndTheSeekIsLearnedAsTheIntroEnd() throws Exception {
        putWav("e1.wav", 130);
        series(7, "e1.wav");
        ReproductorActivity a = start("e1.wav", 7).get();
        run(3_000);
        assertEquals(View.VISIBLE, a.skipIntroButton.getVisibility());
        long from = a.player.getCurrentPosition();
        // The click jumps 90 s ahead, and that landing point is stored as the intro end:
        // getIntroOffset equals the click position plus 90 s, within 200 ms.
        a.skipIntroButton.performClick();
        run(1_000);
        long intro = a.getIntroOffset();
        assertEquals(from + 90_000, intro, 200);
        assertEquals(View.GONE, a.skipIntroButton.getVisibility());
        // Seeking back before the learned end keeps the offset unchanged but shows the button
        // again; a second click lands on the stored offset within 600 ms.
        a.player.seekTo(20_000);
        run(1_000);
        assertEquals(intro, a.getIntroOffset());
        assertEquals(View.VISIBLE, a.skipIntroButton.getVisibility());
        a.skipIntroButton.performClick();
        run(500);
        assertEquals(intro, a.player.getCurrentPosition(), 600);
    }

    @Test
    public void sleepTimerStopsAtItsTimeOrAtTheEndOfTheChapter() throws Exception {
        putWav("e1.wav", 130);
        putWav("e2.wav", 60);
        series(7, "e1.wav", "e2.wav");
        ReproductorActivity a = start("e1.wav", 7).get();
        run(6_000);
        // One click selects the first option, 30 minutes, and sets sleepTimerEndMs in wall-clock
        // ms.
        a.sleepButton.performClick();
        assertEquals("Dormir: 30 min", a.sleepButton.getText().toString());
        assertTrue(a.sleepTimerEndMs > System.currentTimeMillis() + 29 * 60_000L);
        // Moving the deadline into the past makes the next check close the player, reset the
        // option to 0 and save the position (at least 5 s after 6 s of play).
        a.sleepTimerEndMs = System.currentTimeMillis() - 1;
        run(600);
        assertTrue(a.isFinishing());
        assertEquals(0, a.sleepTimerOption);
        assertTrue(db.getProgress(DIR + "e1.wav")[0] >= 5_000);
        ReproductorActivity b = start("e1.wav", 7).get();
        // Four clicks reach the end-of-chapter option, which has no clock deadline (-1).
        for (int i = 0; i < 4; i++) b.sleepButton.performClick();
        assertEquals(-1L, b.sleepTimerEndMs);
        // From 110 s of 130 s, 25 s reaches the end; the player then closes on the same episode
        // without showing the next-episode panel.
        b.player.seekTo(110_000);
        run(25_000);
        assertEquals(View.GONE, b.nextEpisodePanel.getVisibility());
        assertTrue(b.isFinishing());
        assertEquals(DIR + "e1.wav", b.videoPath);
    }

    @Test
    public void sideLoadedSubtitlesAndTrackMemoryPerSeries() throws Exception {
        putWav("sub.wav", 60);
        // A subtitle next to the video, named with the same base plus .es; one cue from 1 s to 50
        // s.
        put("sub.es.srt", "1\n00:00:01,000 --> 00:00:50,000\nHola\n".getBytes("UTF-8"));
        series(8, "sub.wav");
        ActivityController<ReproductorActivity> c = start("sub.wav", 8);
        ReproductorActivity a = c.get();
        run(6_000);
        String subs;
        // The player records the subtitle it found in the episode row's subs column.
        try (android.database.Cursor cu = db.getReadableDatabase().rawQuery("SELECT subs FROM episodio", null)) {
            cu.moveToFirst();
            subs = cu.getString(0);
        }
        assertEquals(DIR + "sub.es.srt", subs);
        String label = null;
        // Finds the label of the selected text track, which is built from the language and the
        // file origin.
        for (androidx.media3.common.Tracks.Group g : a.player.getCurrentTracks().getGroups()) {
            if (g.getType() == androidx.media3.common.C.TRACK_TYPE_TEXT && g.isSelected()) label = g.getTrackFormat(0).label;
        }
        assertEquals("Español · archivo", label);
        // Pausing saves the series' track choices under pistas_ plus the series id; the value seen
        // is a newline followed by the text label.
        c.pause();
        assertEquals("\nEspañol · archivo",
                ctx.getSharedPreferences("ckastv", Context.MODE_PRIVATE).getString("pistas_8", null));
        c.stop().destroy();
        // With the stored value set to a newline then -, the next launch of series 8 disables text
        // tracks.
        ctx.getSharedPreferences("ckastv", Context.MODE_PRIVATE).edit().putString("pistas_8", "\n-").commit();
        ReproductorActivity b = start("sub.wav", 8).get();
        run(3_000);
        assertTrue(b.player.getTrackSelectionParameters().disabledTrackTypes.contains(androidx.media3.common.C.TRACK_TYPE_TEXT));
    }

    @Test
    public void keysFormatAndRemoteCommands() throws Exception {
        putWav("peli.wav", 180);
        ReproductorActivity a = start("peli.wav", 0).get();
        run(3_000);
        // The arrows are tested with the controller hidden: right adds 30 s, and left then goes
        // back 10 s, ending at pos + 20 s.
        a.playerView.hideController();
        long pos = a.player.getCurrentPosition();
        key(a, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(pos + 30_000, a.player.getCurrentPosition(), 300);
        a.playerView.hideController();
        key(a, android.view.KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(pos + 20_000, a.player.getCurrentPosition(), 300);
        a.formatButton.performClick();
        assertEquals("ajustar", ctx.getSharedPreferences("ckastv", Context.MODE_PRIVATE).getString("formato_video", null));
        assertEquals("Formato: Ajustar", a.formatButton.getText().toString());
        run(1_000);
        // status is a JSON snapshot of the playing title and position in seconds, refreshed during
        // the 1 s run.
        org.json.JSONObject status = app.ui.PlaybackControl.status;
        assertEquals("Prueba", status.getString("titulo"));
        assertEquals(a.player.getCurrentPosition() / 1000, status.getLong("posicion_s"), 1);
        // Remote commands act on the active player. pausa clears playWhenReady, and adelantar
        // moves 30 s forward (about pos + 50 s). detener closes the activity, nulls the player and
        // saves progress.
        assertEquals("Listo: pausa", app.ui.PlaybackControl.execute(ctx, "pausa", null));
        assertFalse(a.player.getPlayWhenReady());
        app.ui.PlaybackControl.execute(ctx, "adelantar", null);
        assertEquals(pos + 50_000, a.player.getCurrentPosition(), 1_500);
        app.ui.PlaybackControl.execute(ctx, "detener", null);
        assertTrue(a.isFinishing());
        assertNull(a.player);
        assertTrue(db.getProgress(DIR + "peli.wav")[0] >= 50_000);
        // With nothing playing, reanudar answers with a message; reproducir with the unknown
        // source 99 returns text starting with No.
        assertEquals("No hay nada reproduciéndose.", app.ui.PlaybackControl.execute(ctx, "reanudar", null));
        assertTrue(app.ui.PlaybackControl.execute(ctx, "reproducir", new org.json.JSONObject().put("archivo", "x").put("fuente", 99))
                .startsWith("No"));
    }

    @Test
    public void stallIsLoggedAndSummarized() throws Exception {
        putWav("peli.wav", 180);
        ActivityController<ReproductorActivity> c = start("peli.wav", 0);
        ReproductorActivity a = c.get();
        run(2_000);
        app.ui.PlaybackListener listener = new app.ui.PlaybackListener(a);
        // One BUFFERING to READY pair counts one pause in repro_pausas, summarizes it in
        // repro_ultima_pausa and appends to castv-errores.txt in the external files dir.
        listener.onPlaybackStateChanged(Player.STATE_BUFFERING);
        Thread.sleep(20);
        listener.onPlaybackStateChanged(Player.STATE_READY);
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("ckastv", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("repro_pausas", 0));
        assertTrue(prefs.getString("repro_ultima_pausa", "").startsWith("pausa #1 de "));
        assertTrue(new java.io.File(ctx.getExternalFilesDir(null), "castv-errores.txt").length() > 0);
        // Destroying writes a per-file summary with the file name and pause count to repro_ultimo.
        c.pause().stop().destroy();
        assertTrue(prefs.getString("repro_ultimo", "").startsWith("peli.wav · 1 pausas"));
    }

    @Test
    public void resumeAndWatchedThresholds() throws Exception {
        putWav("peli.wav", 180);
        db.saveProgress(40_000, 180_000, DIR + "peli.wav");
        ActivityController<ReproductorActivity> c = start("peli.wav", 0);
        run(3_000);
        c.pause().stop().destroy();
        // Resuming at 40 s and playing 3 s saves about 43 s.
        assertEquals(43_000, db.getProgress(DIR + "peli.wav")[0], 600);
        // Saving 170 s of 180 s, 10 s from the end, already marks the file watched.
        db.saveProgress(170_000, 180_000, DIR + "peli.wav");
        assertEquals(1, db.getProgress(DIR + "peli.wav")[2]);
        c = start("peli.wav", 0);
        run(3_000);
        // A watched file starts from the beginning rather than at 170 s; after closing it stays
        // watched, with a position near 0.
        assertTrue(c.get().player.getCurrentPosition() < 4_000);
        c.pause().stop().destroy();
        assertEquals(1, db.getProgress(DIR + "peli.wav")[2]);
        assertEquals(0, db.getProgress(DIR + "peli.wav")[0], 3_000);
    }
}

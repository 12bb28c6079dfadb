/*
 * Robolectric tests that link the app to the connector server through ConnectorLink and then check
 * the jobs the server can trigger: library upload, playback commands sent to a playing
 * ReproductorActivity, frame upload, an APK update offered on the home screen, a scan pausing
 * during playback, and unlinking. setUp reuses ReproductorActivityTest's setup for its database,
 * source and player launcher, resets the server, links with a fresh code and waits for the first
 * report. command() queues a job through the admin endpoint and polls until the device's results
 * list grows. The static ReproductorActivity.isActive is shared across tests and is cleared in
 * tearDown.
 */
package mx.elvarix.ckastv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import app.ui.ConnectorLink;
import app.ui.Hosts;
import app.ui.SyncManager;
import app.ui.SettingsRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The conector's jobs on a linked TV (stubs/conector stand-in): uploads, commands, update, unlink. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConectorJobsTest {
    final Context c = RuntimeEnvironment.getApplication();
    /**
     * The player test supplies its database (db), its saved source and start(), which launches
     * ReproductorActivity on a file.
     */
    final ReproductorActivityTest player = new ReproductorActivityTest();

    @Before
    public void setUp() throws Exception {
        player.setUp();
        // Resetting the server before linking makes device lists such as resultados start empty
        // for every test.
        Hosts.admin("/admin/reiniciar", "{}");
        // Links using a code fetched from the admin endpoint. The test requires linkConnector to
        // return null here.
        assertNull(ConnectorLink.linkConnector(c, Hosts.CONECTOR, Hosts.admin("/admin/codigo", "{}").getString("codigo"), "TV"));
        // Waits for at least one report, so every test starts against a device the server already
        // knows.
        Hosts.waitFor(() -> Hosts.device(c).optInt("reportes") > 0);
    }

    @After
    public void tearDown() {
        // Some tests set this static flag. Clearing it keeps later tests from seeing a video as
        // playing.
        ReproductorActivity.isActive = false;
    }

    /** Runs the main looper (advancing its clock) until done holds. */
    static void until(BooleanSupplier done) throws Exception {
        // Gives up after about 600 rounds of a 20 ms sleep plus 100 ms of looper clock, roughly 12
        // s of wall time and 60 s of simulated time.
        for (int n = 0; !done.getAsBoolean(); n++) {
            if (n > 600) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** Queues a command; the player's ticker probe (or startProbe) fetches it: returns its result. */
    JSONObject command(String tipo, JSONObject args, boolean probe) throws Exception {
        // The new result is read at the old length. With two earlier results it reads index 2,
        // which assumes each command adds exactly one result.
        int before = Hosts.device(c).getJSONArray("resultados").length();
        Hosts.admin("/admin/comando", new JSONObject().put("tipo", tipo).putOpt("args", args).toString());
        // With probe false, nothing here asks the server for the command; the playing activity
        // must fetch it itself.
        if (probe) ConnectorLink.startProbe(c);
        until(() -> Hosts.device(c).optJSONArray("resultados").length() > before);
        // Idling after the result arrives lets the command's main-thread effects land before the
        // caller asserts on the player.
        shadowOf(Looper.getMainLooper()).idle();
        return Hosts.device(c).getJSONArray("resultados").getJSONObject(before);
    }

    /**
     * Inserts a movie under the player test's source, with its file under
     * ReproductorActivityTest.DIR, so it matches the file start() plays.
     */
    long movie(String file, String fondo) {
        ContentValues v = new ContentValues();
        v.put("clave", "pelicula:" + file);
        v.put("tipo", "pelicula");
        v.put("fuente_id", player.source.id);
        v.put("archivo", ReproductorActivityTest.DIR + file);
        v.put("nombre", "Peli " + file);
        v.put("nombre_orden", file);
        v.put("anio", 2020);
        v.put("fondo", fondo);
        return player.db.saveTitle(v);
    }

    @Test
    public void uploadsTheLibraryWhenTheConectorAsksForIt() throws Exception {
        Hosts.waitFor(() -> Hosts.device(c).optJSONObject("biblioteca") != null);
        // No titles exist yet, so the first upload reports a total of 0.
        assertEquals(0, Hosts.device(c).getJSONObject("biblioteca").getInt("total"));
        movie("peli.wav", "");
        // run() is called on the test thread, and the next lines read the server's copy at once,
        // so the upload must be finished when run() returns.
        new SettingsRunnable(Robolectric.buildActivity(AjustesActivity.class).setup().get(), 1).run(); // "Reportar ahora"
        JSONObject b = Hosts.device(c).getJSONObject("biblioteca");
        assertEquals(1, b.getInt("total"));
        // The uploaded sha must equal the value ConnectorLink keeps in librarySha.
        assertEquals(ConnectorLink.librarySha, b.getString("sha"));
        assertEquals(ReproductorActivityTest.DIR + "peli.wav", b.getJSONArray("items").getJSONObject(0).getString("a"));
    }

    @Test
    public void playbackCommandsReachThePlayingVideo() throws Exception {
        ReproductorActivityTest.putWav("peli.wav", 180);
        ReproductorActivity a = player.start("peli.wav", 0).get();
        // Two seconds of playback time pass before any command is queued.
        ReproductorActivityTest.run(2_000);
        // No probe by hand: the player's own ticker probes the conector every 5 s.
        assertEquals("Listo: pausa", command("pausa", null, false).getString("resultado"));
        assertFalse(a.player.getPlayWhenReady());
        assertTrue(command("reanudar", null, false).getBoolean("ok"));
        assertTrue(a.player.getPlayWhenReady());
        long pos = a.player.getCurrentPosition();
        command("adelantar", null, true);
        // Forward moves 30 s, and the rewind below moves back 10 s, for a net +20 s. The 1.5 s
        // tolerance absorbs playback during the waits.
        assertEquals(pos + 30_000, a.player.getCurrentPosition(), 1_500);
        command("atrasar", null, true);
        assertEquals(pos + 20_000, a.player.getCurrentPosition(), 1_500);
        command("detener", null, true);
        assertTrue(a.isFinishing());
        // After detener the activity is finishing, so a new pausa reports failure with ok false.
        JSONObject r = command("pausa", null, true);
        assertEquals("No hay nada reproduciéndose.", r.getString("resultado"));
        assertFalse(r.getBoolean("ok"));
        r = command("reproducir", new JSONObject().put("archivo", ReproductorActivityTest.DIR + "peli.wav")
                .put("fuente", player.source.id).put("titulo", "Peli"), true);
        assertEquals("Reproduciendo «Peli».", r.getString("resultado"));
        // reproducir starts a new activity whose "archivo" extra is the requested path.
        assertEquals(ReproductorActivityTest.DIR + "peli.wav", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getStringExtra("archivo"));
    }

    @Test
    public void uploadsAFrameWhilePlaying() throws Exception {
        Bitmap art = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        // Every pixel gets an opaque color from x*797 + y*6151 kept to 24 bits. The varied image
        // keeps the uploaded frame from compressing to a few bytes, so it can pass the 500-byte
        // check.
        for (int x = 0; x < 320; x++) for (int y = 0; y < 180; y++) art.setPixel(x, y, 0xff000000 | (x * 797 + y * 6151) & 0xffffff);
        File png = new File(c.getCacheDir(), "fondo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        movie("peli.wav", "file://" + png.getPath());
        ReproductorActivityTest.putWav("peli.wav", 180);
        ReproductorActivity a = player.start("peli.wav", 0).get();
        a.eventCode = 19;
        until(() -> Hosts.device(c).optJSONArray("capturas").length() > 0);
        JSONObject capture = Hosts.device(c).getJSONArray("capturas").getJSONObject(0);
        assertTrue(capture.getBoolean("jpeg"));
        assertTrue(capture.getInt("bytes") >= 500);
    }

    @Test
    public void updateFromTheConectorIsOfferedOnTheHomeOnceNothingPlays() throws Exception {
        // Builds an APK with version code 20500 and puts it on the server as castv-2.5.0.apk.
        byte[] apk = Files.readAllBytes(ActualizarActivityTest.buildApk(c, 20500).toPath());
        Hosts.admin("/admin/apk?nombre=castv-2.5.0.apk", apk);
        // Both pending paths already hold version-20500 archives. The download must still
        // overwrite the final one, which assertArrayEquals checks byte for byte below.
        for (String name : new String[]{"castv-pendiente.apk.tmp", "castv-pendiente.apk"})
            ActualizarActivityTest.archive(c, new File(c.getFilesDir(), name).getPath(), c.getPackageName(), 20500, "castv");
        // Lets the package manager report that install requests are allowed.
        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject r = command("actualizar", new JSONObject().put("archivo", "castv-2.5.0.apk")
                .put("version", "2.5.0").put("version_code", 20500), true);
        assertTrue(r.getString("resultado"), r.getBoolean("ok"));
        // Exactly one download is logged on the server for this update.
        assertEquals(1, Hosts.device(c).getJSONArray("descargas").length());
        assertArrayEquals(apk, Files.readAllBytes(new File(c.getFilesDir(), "castv-pendiente.apk").toPath()));

        // While a video plays the home does not offer it by itself; the card is there all the same.
        ReproductorActivity.isActive = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Catalog.settle();
        until(() -> Catalog.withText(main.getWindow().getDecorView(), "Actualización de CASTV 2.5.0 lista") != null);
        // While isActive is true, maybeInstallUpdate must not set the per-version flag
        // "enlace_auto_2.5.0". Once it is false, the same call sets it.
        ConnectorLink.maybeInstallUpdate(c);
        assertFalse(ConnectorLink.getPrefs(c).getBoolean("enlace_auto_2.5.0", false));
        ReproductorActivity.isActive = false;
        ConnectorLink.maybeInstallUpdate(c);
        assertTrue(ConnectorLink.getPrefs(c).getBoolean("enlace_auto_2.5.0", false));
        View install = Catalog.withText(main.getWindow().getDecorView(), "Instalar");
        while (!install.isClickable()) install = (View) install.getParent();
        install.performClick();
        until(() -> "Abriendo el instalador de Android…".equals(ShadowToast.getTextOfLatestToast()));
        // The click must have opened at least one PackageInstaller session.
        assertFalse(c.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void theScanWaitsWhileAVideoPlays() throws Exception {
        // Waits for any scan still running from setup to end, so this call actually starts a scan.
        Hosts.waitFor(() -> !SyncManager.scanning.get());
        ReproductorActivity.isActive = true;
        StringBuffer said = new StringBuffer();
        // The scan blocks while a video plays, so it runs on its own thread. StringBuffer is
        // synchronized, so appends from that thread are visible to the polling lambda.
        Thread scan = new Thread(() -> SyncManager.scan(c, false, said::append));
        scan.start();
        until(() -> said.toString().contains("En pausa mientras ves un video…"));
        assertTrue(scan.isAlive());
        ReproductorActivity.isActive = false;
        // Clearing the flag must let the scan finish within 60 s.
        scan.join(60_000);
        assertFalse(scan.isAlive());
    }

    @Test
    public void theConectorUnlinksTheTv() throws Exception {
        Hosts.admin("/admin/desvincular", "{}");
        ConnectorLink.startProbe(c);
        // Unlinking must cancel the scheduled job with id 2100. After that, isLinked is false and
        // the stored URL is empty.
        until(() -> c.getSystemService(android.app.job.JobScheduler.class).getPendingJob(2100) == null);
        assertFalse(ConnectorLink.isLinked(c));
        assertEquals("", ConnectorLink.getConnectorUrl(c));
    }
}

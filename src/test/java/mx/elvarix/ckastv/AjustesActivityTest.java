/*
 * Drives AjustesActivity through AjustesClickListener, whose number picks the settings row.
 * Dialogs are filled and pressed with Hosts, and the app's worker results are awaited with
 * Hosts.waitFor. Each test then checks what the row changed: database rows, the "ckastv"
 * preferences, toasts, dialogs, started intents, the scheduled job and the link state the conector
 * admin paths report. The tests cover NAS folders and the scheduled scan, appearance and profiles,
 * the profile photo and system rows, dock and video apps, the TMDB key and linking to the
 * conector.
 */
package mx.elvarix.ckastv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.database.DatabaseUtils;

import app.ui.AjustesClickListener;
import app.ui.AppSettings;
import app.ui.CkastvDatabase;
import app.ui.ConnectorLink;
import app.ui.Hosts;
import app.ui.SettingsClickListener;
import app.ui.SettingsRunnable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen's jobs against the stand-ins (stubs/up): NAS folders and scan, TMDB key, conector. */
@RunWith(RobolectricTestRunner.class)
public class AjustesActivityTest {

    @org.junit.Before
    public void setUp() {
        Hosts.fresh();
    }

    /**
     * Row 7 opens the add-folder dialog. fill skips fields 0 and 3 and sets field 1 to the server,
     * 2 to the share, 4 to the user and 5 to the password. The type radio group is the first child
     * of the first child of the dialog's view, and its second button marks the folder as series.
     */
    static AlertDialog addFolder(AjustesActivity a, boolean series, String share, String user, String password) {
        new AjustesClickListener(a, 7).onClick(null);
        AlertDialog d = Hosts.fill(null, Hosts.NAS, share, null, user, password);
        RadioGroup type = (RadioGroup) ((ViewGroup) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).getChildAt(0);
        if (series) type.check(type.getChildAt(1).getId());
        return d;
    }

    /**
     * Requiring a dialog other than before keeps an earlier "Biblioteca actualizada" summary from
     * ending the wait.
     */
    static void waitForSummary(Dialog before) throws InterruptedException {
        Hosts.waitFor(() -> ShadowDialog.getLatestDialog() != before && Hosts.latestDialogTitle().equals("Biblioteca actualizada"));
    }

    static long count(String sql) {
        return DatabaseUtils.longForQuery(CkastvDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), sql, null);
    }

    @Test
    public void nasFoldersAreAddedTestedScannedAndRescheduled() throws Exception {
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        new AjustesClickListener(a, 7).onClick(null);
        // An empty server is refused with a toast, and no new dialog appears over the add dialog.
        Hosts.press(Hosts.fill(null, "", "peliculas"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Escribe el servidor y la carpeta compartida", ShadowToast.getTextOfLatestToast());
        assertEquals("Agregar carpeta del NAS", Hosts.latestDialogTitle());

        Dialog before = ShadowDialog.getLatestDialog();
        Hosts.press(addFolder(a, false, "peliculas", "", ""), AlertDialog.BUTTON_POSITIVE);
        waitForSummary(before);
        before = ShadowDialog.getLatestDialog();
        Hosts.press(addFolder(a, true, "series", "", ""), AlertDialog.BUTTON_POSITIVE);
        waitForSummary(before);
        // After the movies and series folders are added and scanned, the library holds 4 movies, 2
        // shows and 5 episodes.
        assertEquals(4, count("SELECT COUNT(*) FROM titulo WHERE tipo='pelicula'"));
        assertEquals(2, count("SELECT COUNT(*) FROM titulo WHERE tipo='serie'"));
        assertEquals(5, count("SELECT COUNT(*) FROM episodio"));

        Hosts.press(addFolder(a, false, "privado", "castv", "mala"), AlertDialog.BUTTON_POSITIVE);
        Hosts.waitFor(() -> Hosts.latestDialogTitle().equals("No se pudo conectar"));
        // A wrong password ends in a "No se pudo conectar" dialog whose message starts with the
        // SMB login failure.
        assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("Usuario o contraseña incorrectos"));
        // A folder with a slash cleans its subfolder as one without does: share privado, path Pelis/HD.
        AlertDialog withSlash = addFolder(a, false, "privado/Pelis", "castv", "mala");
        // Field 3 is the path. "\HD\" is added to the same add dialog, so this press submits the
        // withSlash folder.
        Hosts.press(Hosts.fill(null, null, null, "\\HD\\"), AlertDialog.BUTTON_POSITIVE);
        // Backslashes become slashes and the part after the slash moves into the path: share
        // privado, path Pelis/HD. The row is counted right after the press, while the wrong
        // password has still to fail.
        assertEquals(1, count("SELECT COUNT(*) FROM fuente WHERE compartido='privado' AND ruta='Pelis/HD'"));
        Hosts.waitFor(() -> ShadowDialog.getLatestDialog() != withSlash && Hosts.latestDialogTitle().equals("No se pudo conectar"));

        // Escaneo automático: every 3 hours, then the job runs the scan.
        new AjustesClickListener(a, 14).onClick(null);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Item 1 schedules job 2000 every 3 hours, 10800000 ms.
        assertEquals(3 * 3600000L, a.getSystemService(JobScheduler.class).getPendingJob(2000).getIntervalMillis());
        // Resets the last-scan time to 0 so a later value proves the job ran a scan.
        a.getSharedPreferences("ckastv", 0).edit().putLong("ultimo_escaneo", 0).apply();
        EscaneoJob job = Robolectric.setupService(EscaneoJob.class);
        job.onStartJob(null);
        // onStartJob runs the scan on the thread hilo, so the test joins it for up to 90 s before
        // reading the result.
        job.hilo.join(90000);
        assertTrue(a.getSharedPreferences("ckastv", 0).getLong("ultimo_escaneo", 0) > 0);
    }

    /**
     * True when a view in the settings list has text containing the given text.
     */
    static boolean shown(AjustesActivity a, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        a.contentLayout.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Chooses an item in the latest list dialog and runs the main looper so the choice's posted
     * work finishes.
     */
    static void pick(int item) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void appearanceHomeAndProfileRowsShowTheirNewValues() throws Exception {
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        android.content.SharedPreferences p = a.getSharedPreferences("ckastv", 0);
        new AjustesClickListener(a, 18).onClick(null);
        new AjustesClickListener(a, 22).onClick(null);
        new AjustesClickListener(a, 3).onClick(null);
        // After clicks on rows 18, 22 and 3, these three labels show on the screen.
        assertTrue(shown(a, "Redondos (como Google TV)") && shown(a, "Media3 (el anterior)") && shown(a, "Imagen de la película destacada"));
        new AjustesClickListener(a, 21).onClick(null);
        pick(2);
        // Aspect choice 2 is stored as the first entry of ASPECT_MODES row 2.
        assertEquals(ReproductorActivity.ASPECT_MODES[2][0], p.getString("formato_video", ""));
        new AjustesClickListener(a, 1).onClick(null);
        android.widget.ListView shelves = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shelves.layout(0, 0, 600, 1200); // the list shows its rows (and their checks) once laid out
        // Unchecking the first shelf and pressing OK leaves 13 of the 14 shelves visible.
        shelves.performItemClick(null, 0, 0);
        Hosts.press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(a, "13 de 14 visibles"));

        // Perfiles: "+ Agregar perfil" adds one and makes it the active one; "Quitar perfil" removes it.
        new AjustesClickListener(a, 20).onClick(null);
        pick(1);
        // The name typed as "niños" is saved with a capital letter.
        Hosts.press(Hosts.fill("niños"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Niños", app.ui.CastvUi.loadProfiles(a).get(1).name);
        // The new profile becomes the active one through its categoryId.
        assertEquals(app.ui.CastvUi.loadProfiles(a).get(1).categoryId, app.ui.CastvUi.getActiveProfileId(a));
        assertTrue(shown(a, "2 perfil(es)"));
        new AjustesClickListener(a, 20).onClick(null);
        pick(3);
        // The second pick answers the list that "Quitar perfil" opens, leaving one profile.
        pick(0);
        assertEquals(1, app.ui.CastvUi.loadProfiles(a).size());

        new AjustesClickListener(a, 17).onClick(null);
        pick(2);
        // Accent and theme choices are stored as the array entries at the picked index.
        assertEquals(AjustesActivity.THEME_COLORS[2], p.getString("acento", ""));
        new AjustesClickListener(a, 16).onClick(null);
        pick(1);
        assertEquals(app.ui.CastvUi.themes[1][0], p.getString("tema", ""));
    }

    @Test
    public void profilePhotoAndSystemRows() throws Exception {
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        new AjustesClickListener(a, 19).onClick(null);
        // The neutral button of the name dialog opens the image picker.
        Hosts.press(Hosts.fill("ana lucía"), AlertDialog.BUTTON_NEUTRAL);
        android.content.Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        java.io.File image = new java.io.File(a.getCacheDir(), "foto.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(image)) {
            // Writes a 400×300 PNG to the cache for the picker to return.
            android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(image)));
        Hosts.waitFor(() -> "Foto de perfil guardada".equals(ShadowToast.getTextOfLatestToast()));
        // The row shows the name with each word capitalized and notes that a photo is saved.
        assertTrue(shown(a, "Ana Lucía · con foto"));

        new AjustesClickListener(a, 8).onClick(null);
        // Rows 8, 9 and 11 open system settings, the update screen and, through the dialog's
        // neutral button, the home-app settings.
        assertEquals("android.settings.SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        new AjustesClickListener(a, 9).onClick(null);
        assertEquals(ActualizarActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        new AjustesClickListener(a, 11).onClick(null);
        Hosts.press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());

        // Restablecer: appearance goes back to its defaults; the TMDB key stays.
        a.getSharedPreferences("ckastv", 0).edit().putString("tema", "oscuro").putString("tmdb", "x").apply();
        new AjustesClickListener(a, 10).onClick(null);
        Hosts.press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Reset removes the saved theme but keeps the stored TMDB key.
        assertFalse(a.getSharedPreferences("ckastv", 0).contains("tema"));
        assertEquals("x", a.getSharedPreferences("ckastv", 0).getString("tmdb", ""));
    }

    @Test
    public void dockAndVideoAppRows() throws Exception {
        android.content.ComponentName app = new android.content.ComponentName("com.ejemplo.video", "com.ejemplo.video.Inicio");
        android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity so the dock's app list has one app to offer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, launcher);
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        new AjustesClickListener(a, 0).onClick(null);
        pick(0); // "+ Agregar app"
        pick(0);
        // The first pick opens "+ Agregar app" and the second adds its first app, the only
        // launcher app registered.
        assertEquals("[com.ejemplo.video]", a.settings.getDockApps().toString());
        // The video-apps dialog starts from the saved video apps, not from the dock.
        new AjustesClickListener(a, 2).onClick(null);
        Hosts.press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming the video-apps dialog without changes keeps the video list empty, even though
        // the dock now holds an app.
        assertEquals("[]", a.settings.getVideoApps().toString());
    }

    @Test
    public void tmdbKeyIsCheckedAndStoredEncoded() throws Exception {
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        new AjustesClickListener(a, 15).onClick(null);
        // The leading space is removed before the key is checked.
        Hosts.press(Hosts.fill(" " + Hosts.TMDB_KEY), AlertDialog.BUTTON_POSITIVE);
        Hosts.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("TMDB conectado"));
        String stored = a.getSharedPreferences("ckastv", 0).getString("tmdb", "");
        // The stored value is encoded, not the plain key, yet it decodes back to the same key.
        assertNotEquals(Hosts.TMDB_KEY, stored);
        assertEquals(Hosts.TMDB_KEY, AppSettings.decodeSecret(stored));

        new AjustesClickListener(a, 15).onClick(null);
        Hosts.press(Hosts.fill("clave-que-tmdb-no-conoce"), AlertDialog.BUTTON_POSITIVE);
        Hosts.waitFor(() -> "TMDB rechazó la clave. Revísala.".equals(ShadowToast.getTextOfLatestToast()));
        new AjustesClickListener(a, 15).onClick(null);
        // The neutral button clears the key, so the stored value decodes to "".
        Hosts.press(((AlertDialog) ShadowDialog.getLatestDialog()), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", AppSettings.decodeSecret(a.getSharedPreferences("ckastv", 0).getString("tmdb", "")));
    }

    @Test
    public void linksWithACodeReportsRunsCommandsAndUnlinks() throws Exception {
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        new AjustesClickListener(a, 6).onClick(null);
        // An unknown code gives a toast, and the TV stays unlinked.
        Hosts.press(Hosts.fill("localhost:8443", "000000", "Sala"), AlertDialog.BUTTON_POSITIVE);
        Hosts.waitFor(() -> "Código incorrecto o ya usado.".equals(ShadowToast.getTextOfLatestToast()));

        // The conector's admin path issues a fresh code for linking.
        String code = Hosts.admin("/admin/codigo", "{}").getString("codigo");
        new AjustesClickListener(a, 6).onClick(null);
        // The URL carries a trailing /mcp/ path, and the code is typed with a dash after its third
        // digit. Both forms are accepted.
        Hosts.press(Hosts.fill(Hosts.CONECTOR + "/mcp/", code.substring(0, 3) + "-" + code.substring(3), "sala"), AlertDialog.BUTTON_POSITIVE);
        Hosts.waitFor(() -> "TV vinculada con el conector".equals(ShadowToast.getTextOfLatestToast()));
        // Only the base address is saved, without the /mcp/ path.
        assertEquals(Hosts.CONECTOR, ConnectorLink.getConnectorUrl(a));
        // Waits until the conector has received at least one report from this TV.
        Hosts.waitFor(() -> Hosts.device(a).optInt("reportes") > 0);
        // The name typed as "sala" is saved capitalized.
        assertEquals("Sala", a.getSharedPreferences("ckastv", 0).getString("enlace_nombre", ""));

        // A folder pushed by the conector and a queued scan: the probe finds the work, the sync applies both.
        Hosts.admin("/admin/fuentes", "[{\"nombre\":\"Series del conector\",\"tipo\":\"series\",\"servidor\":\"" + Hosts.NAS + "\",\"compartido\":\"series\",\"smb1\":0}]");
        // Queues a scan command addressed to this TV by its link key.
        Hosts.admin("/admin/comando", "{\"llave\":\"" + ConnectorLink.getLinkKey(a) + "\",\"tipo\":\"escanear\"}");
        ConnectorLink.startProbe(a);
        // Waits until the TV has sent back the command's result.
        Hosts.waitFor(() -> Hosts.device(a).optJSONArray("resultados").length() > 0);
        JSONObject result = Hosts.device(a).getJSONArray("resultados").getJSONObject(0);
        assertEquals("escanear", result.getString("tipo"));
        assertTrue(result.toString(), result.getBoolean("ok"));
        // The source pushed by the conector is saved in the local database.
        assertEquals(1, count("SELECT COUNT(*) FROM fuente WHERE nombre='Series del conector'"));

        // Lets the scan started by the command finish before reporting and unlinking.
        Hosts.waitFor(() -> !app.ui.SyncManager.scanning.get());
        new SettingsRunnable(a, 1).run(); // "Reportar ahora"
        new SettingsClickListener(a, 1).onClick(null, 0); // Desvincular
        // After Desvincular the TV no longer counts as linked.
        assertFalse(ConnectorLink.isLinked(a));
    }
}

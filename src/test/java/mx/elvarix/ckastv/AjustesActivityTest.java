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

    static AlertDialog addFolder(AjustesActivity a, boolean series, String share, String user, String password) {
        new AjustesClickListener(a, 7).onClick(null);
        AlertDialog d = Hosts.fill(null, Hosts.NAS, share, null, user, password);
        RadioGroup type = (RadioGroup) ((ViewGroup) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).getChildAt(0);
        if (series) type.check(type.getChildAt(1).getId());
        return d;
    }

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
        Hosts.press(Hosts.fill(null, "", "peliculas"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Escribe el servidor y la carpeta compartida", ShadowToast.getTextOfLatestToast());
        assertEquals("Agregar carpeta del NAS", Hosts.latestDialogTitle());

        Dialog before = ShadowDialog.getLatestDialog();
        Hosts.press(addFolder(a, false, "peliculas", "", ""), AlertDialog.BUTTON_POSITIVE);
        waitForSummary(before);
        before = ShadowDialog.getLatestDialog();
        Hosts.press(addFolder(a, true, "series", "", ""), AlertDialog.BUTTON_POSITIVE);
        waitForSummary(before);
        assertEquals(4, count("SELECT COUNT(*) FROM titulo WHERE tipo='pelicula'"));
        assertEquals(2, count("SELECT COUNT(*) FROM titulo WHERE tipo='serie'"));
        assertEquals(5, count("SELECT COUNT(*) FROM episodio"));

        Hosts.press(addFolder(a, false, "privado", "castv", "mala"), AlertDialog.BUTTON_POSITIVE);
        Hosts.waitFor(() -> Hosts.latestDialogTitle().equals("No se pudo conectar"));
        assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("Usuario o contraseña incorrectos"));

        // Escaneo automático: every 3 hours, then the job runs the scan.
        new AjustesClickListener(a, 14).onClick(null);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(3 * 3600000L, a.getSystemService(JobScheduler.class).getPendingJob(2000).getIntervalMillis());
        a.getSharedPreferences("ckastv", 0).edit().putLong("ultimo_escaneo", 0).apply();
        EscaneoJob job = Robolectric.setupService(EscaneoJob.class);
        job.onStartJob(null);
        job.hilo.join(90000);
        assertTrue(a.getSharedPreferences("ckastv", 0).getLong("ultimo_escaneo", 0) > 0);
    }

    @Test
    public void tmdbKeyIsCheckedAndStoredEncoded() throws Exception {
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        new AjustesClickListener(a, 15).onClick(null);
        Hosts.press(Hosts.fill(" " + Hosts.TMDB_KEY), AlertDialog.BUTTON_POSITIVE);
        Hosts.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("TMDB conectado"));
        String stored = a.getSharedPreferences("ckastv", 0).getString("tmdb", "");
        assertNotEquals(Hosts.TMDB_KEY, stored);
        assertEquals(Hosts.TMDB_KEY, AppSettings.decodeSecret(stored));

        new AjustesClickListener(a, 15).onClick(null);
        Hosts.press(Hosts.fill("clave-que-tmdb-no-conoce"), AlertDialog.BUTTON_POSITIVE);
        Hosts.waitFor(() -> "TMDB rechazó la clave. Revísala.".equals(ShadowToast.getTextOfLatestToast()));
        new AjustesClickListener(a, 15).onClick(null);
        Hosts.press(((AlertDialog) ShadowDialog.getLatestDialog()), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", AppSettings.decodeSecret(a.getSharedPreferences("ckastv", 0).getString("tmdb", "")));
    }

    @Test
    public void linksWithACodeReportsRunsCommandsAndUnlinks() throws Exception {
        AjustesActivity a = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        new AjustesClickListener(a, 6).onClick(null);
        Hosts.press(Hosts.fill("localhost:8443", "000000", "Sala"), AlertDialog.BUTTON_POSITIVE);
        Hosts.waitFor(() -> "Código incorrecto o ya usado.".equals(ShadowToast.getTextOfLatestToast()));

        String code = Hosts.admin("/admin/codigo", "{}").getString("codigo");
        new AjustesClickListener(a, 6).onClick(null);
        Hosts.press(Hosts.fill(Hosts.CONECTOR + "/mcp/", code.substring(0, 3) + "-" + code.substring(3), "sala"), AlertDialog.BUTTON_POSITIVE);
        Hosts.waitFor(() -> "TV vinculada con el conector".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Hosts.CONECTOR, ConnectorLink.getConnectorUrl(a));
        Hosts.waitFor(() -> Hosts.device(a).optInt("reportes") > 0);
        assertEquals("Sala", a.getSharedPreferences("ckastv", 0).getString("enlace_nombre", ""));

        // A folder pushed by the conector and a queued scan: the probe finds the work, the sync applies both.
        Hosts.admin("/admin/fuentes", "[{\"nombre\":\"Series del conector\",\"tipo\":\"series\",\"servidor\":\"" + Hosts.NAS + "\",\"compartido\":\"series\",\"smb1\":0}]");
        Hosts.admin("/admin/comando", "{\"llave\":\"" + ConnectorLink.getLinkKey(a) + "\",\"tipo\":\"escanear\"}");
        ConnectorLink.startProbe(a);
        Hosts.waitFor(() -> Hosts.device(a).optJSONArray("resultados").length() > 0);
        JSONObject result = Hosts.device(a).getJSONArray("resultados").getJSONObject(0);
        assertEquals("escanear", result.getString("tipo"));
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertEquals(1, count("SELECT COUNT(*) FROM fuente WHERE nombre='Series del conector'"));

        Hosts.waitFor(() -> !app.ui.SyncManager.scanning.get());
        new SettingsRunnable(a, 1).run(); // "Reportar ahora"
        new SettingsClickListener(a, 1).onClick(null, 0); // Desvincular
        assertFalse(ConnectorLink.isLinked(a));
    }
}

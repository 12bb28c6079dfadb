/*
 * Tests ConnectorLink against a local HTTPS server driven through Hosts: linking by address or
 * broadcast, command results, the update download's checks and the conector's settings.
 * Hosts.fresh resets the server's state before each test, and the helper reads the device's last
 * reported result.
 */
package app.ui;

import static org.junit.Assert.*;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import mx.elvarix.ckastv.ActualizarActivityTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The conector protocol's rules against its stand-in (stubs/conector, https://localhost:8443). */
@RunWith(RobolectricTestRunner.class)
public class ConnectorLinkTest {

    @org.junit.Before
    public void setUp() {
        Hosts.fresh();
    }

    static JSONObject lastResult(Context c) throws Exception {
        JSONArray r = Hosts.device(c).getJSONArray("resultados");
        // The newest result is the last entry of the device's resultados array.
        return r.getJSONObject(r.length() - 1);
    }

    @Test
    public void addressesCommandResultsAndTheUpdateDownloadChecks() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // An http address is refused with a message instead of being linked.
        assertEquals("La dirección debe ser https://", ConnectorLink.linkConnector(c, "http://localhost:8443", "123456", "TV"));
        try {
            // Lower-level requests throw SecurityException on http, so no plain request goes out.
            ConnectorLink.sendRequest("http://localhost:8443/tv/pendientes", "GET", null, null, null);
            fail();
        } catch (SecurityException e) {
            assertEquals("Solo HTTPS", e.getMessage());
        }
        // A null return means linked; surrounding spaces, a missing scheme and a trailing path are
        // all accepted and reduced to the CONECTOR address.
        assertNull(ConnectorLink.linkConnector(c, " localhost:8443/mcp/ ", Hosts.admin("/admin/codigo", "{}").getString("codigo"), "TV"));
        assertEquals(Hosts.CONECTOR, ConnectorLink.getConnectorUrl(c));
        assertTrue(ConnectorLink.getLinkKey(c).startsWith("castv_dev_"));

        // An unknown command type still reports a result, with ok false.
        ConnectorLink.runCommand(c, new JSONObject().put("id", 0).put("tipo", "volar"));
        assertEquals("Comando desconocido: volar", lastResult(c).getString("resultado"));
        assertFalse(lastResult(c).getBoolean("ok"));
        ConnectorLink.runCommand(c, new JSONObject().put("id", 0).put("tipo", "diagnostico"));
        assertTrue(lastResult(c).getString("resultado").startsWith("CASTV 2.4.2 (20402)"));

        byte[] apk = Files.readAllBytes(ActualizarActivityTest.buildApk(c, 20500).toPath());
        Hosts.admin("/admin/apk?nombre=castv-2.5.0.apk", apk);
        JSONObject args = new JSONObject().put("version", "2.5.0").put("version_code", 20500)
                .put("url", Hosts.CONECTOR + "/tv/actualizacion/castv-2.5.0.apk").put("sha256", "00");
        // A wrong hash rejects the download.
        assertEquals("El SHA-256 no coincide: descarga dañada.", ConnectorLink.downloadUpdate(c, args));
        // Files already sitting at the temporary and final pending names don't stop the next
        // download from succeeding.
        for (String name : new String[]{"castv-pendiente.apk.tmp", "castv-pendiente.apk"})
            ActualizarActivityTest.archive(c, new File(c.getFilesDir(), name).getPath(), c.getPackageName(), 20500, "castv");
        // The server's hash is sent in upper case, so the comparison ignores case.
        args.put("sha256", Hosts.admin("/admin/apk?nombre=castv-2.5.0.apk", apk).getString("sha256").toUpperCase());
        assertEquals("Lista para instalar 2.5.0: la TV muestra el aviso en el inicio para confirmar.", ConnectorLink.downloadUpdate(c, args));
        assertEquals("2.5.0", ConnectorLink.getPendingUpdate(c)[0]);
        // args is changed in place, so this url persists into the next call.
        assertEquals("La dirección de descarga no es del conector.", ConnectorLink.downloadUpdate(c, args.put("url", "https://localhost:8444/castv.apk")));
        // The url is still the refused one, yet the version message comes back, so the version
        // check runs before the url check.
        assertEquals("Esta TV ya tiene 2.4.2 (igual o más nueva).", ConnectorLink.downloadUpdate(c, args.put("version_code", 20402)));
    }

    @Test
    public void linksByTheVincularBroadcastAndEnlaceJobReports() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String token = Hosts.admin("/admin/codigo", "{\"inscripcion\":true}").getString("inscripcion");
        // Linking can start from a VINCULAR broadcast carrying url, enrollment token and device
        // name, handled in the background.
        c.sendBroadcast(new android.content.Intent("mx.elvarix.ckastv.VINCULAR").setClassName(c, "mx.elvarix.ckastv.Enlace$Receptor")
                .putExtra("url", Hosts.CONECTOR).putExtra("inscripcion", token).putExtra("nombre", "Cuarto"));
        Hosts.waitFor(() -> "ok".equals(ConnectorLink.getPrefs(c).getString("enlace_auto", "")));
        assertEquals("Cuarto", ConnectorLink.getPrefs(c).getString("enlace_nombre", ""));
        // Reporting is scheduled as job 2100 every 15 minutes, 900000 ms.
        assertEquals(15 * 60000L, c.getSystemService(JobScheduler.class).getPendingJob(2100).getIntervalMillis());
        Hosts.waitFor(() -> Hosts.device(c).optInt("reportes") > 0);
        int before = Hosts.device(c).getInt("reportes");
        // Running the job by hand must send one more report than the count seen before.
        org.robolectric.Robolectric.setupService(mx.elvarix.ckastv.EnlaceJob.class).onStartJob(null);
        Hosts.waitFor(() -> Hosts.device(c).optInt("reportes") > before);
    }

    @Test
    public void settingsFromTheConectorAreCheckedHashedAndApplyOnce() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences p = c.getSharedPreferences("ckastv", 0);
        JSONObject ajustes = new JSONObject().put("tema", "oscuro").put("motor", "Exo").put("escaneo_horas", 12);
        // The tema key is stored, the motor key is ignored, and escaneo_horas 12 reschedules job
        // 2000 to 43200000 ms.
        ConnectorLink.applySettings(c, "h1", ajustes);
        int rev = p.getInt("rev", 0);
        assertEquals("oscuro", p.getString("tema", ""));
        assertFalse(p.contains("motor"));
        assertEquals(12 * 3600000L, c.getSystemService(JobScheduler.class).getPendingJob(2000).getIntervalMillis());
        // The same values under a new hash leave rev unchanged but record h2 as the applied hash.
        ConnectorLink.applySettings(c, "h2", ajustes);
        assertEquals(rev, p.getInt("rev", 0));
        assertEquals("h2", p.getString("enlace_ajustes_sha", ""));
        // sha256Hex must give lowercase hex, 64 characters for any input.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ConnectorLink.sha256Hex("abc"));
    }
}

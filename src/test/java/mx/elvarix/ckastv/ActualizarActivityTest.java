/*
 * Tests ActualizarActivity, the app's update screen. Its NAS search and its file picker both copy
 * a package to actualizacion.apk in the cache and hand it to the package installer. validateUpdate
 * decides which packages are accepted. buildApk makes real packages with aapt. Because Robolectric
 * does not parse them, archive registers what the package manager should report for a path, along
 * with the installed app's signer.
 */
package mx.elvarix.ckastv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import app.ui.CkastvDatabase;
import app.ui.Hosts;
import app.ui.NasClient;
import app.ui.SmbSource;
import app.ui.UpdateClickListener;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import jcifs.smb.SmbFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The update screen: NAS search and file picker to the system installer, and validateUpdate's rules. */
@RunWith(RobolectricTestRunner.class)
public class ActualizarActivityTest {

    @org.junit.Before
    public void setUp() {
        // Clears the static database and NAS sessions so the source saved in a test starts new.
        Hosts.fresh();
    }

    /** A package of this app with the given version, made by aapt from the app's manifest. */
    public static File buildApk(Context c, int code) throws Exception {
        File dir = Files.createTempDirectory("castv-apk").toFile();
        // Puts the requested version code in place of 20402. It drops the icon and banner
        // attributes, because aapt gets only the manifest and the framework resources and could
        // not resolve them.
        String manifest = new String(Files.readAllBytes(new File("src/main/AndroidManifest.xml").toPath()), "UTF-8")
                .replace("20402", String.valueOf(code)).replaceAll("android:(icon|banner)=\"[^\"]*\"", "");
        Files.write(new File(dir, "AndroidManifest.xml").toPath(), manifest.getBytes("UTF-8"));
        File apk = new File(dir, "castv-" + code + ".apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A nonzero exit fails the test. aapt must be on the PATH and framework-res.apk must be at
        // that path.
        assertEquals(0, p.waitFor());
        return apk;
    }

    /** Robolectric does not parse packages: what the package manager reads from an archive at a path. */
    public static void archive(Context c, String path, String pkg, long code, String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(code);
        info.signingInfo = signing(signer);
        ShadowPackageManager pm = shadowOf(c.getPackageManager());
        pm.setPackageArchiveInfo(path, info);
        // The installed app is always given the signer "castv", so a package matches only when it
        // is registered with the same signer text.
        pm.getInternalMutablePackageInfo(c.getPackageName()).signingInfo = signing("castv");
    }

    static SigningInfo signing(String cert) {
        SigningInfo s = new SigningInfo();
        shadowOf(s).setSignatures(new Signature[]{new Signature(cert.getBytes())});
        return s;
    }

    /**
     * Returns once the status text differs from before. before must be the text shown right after
     * the click, or this returns at once with a stale status.
     */
    static String waitStatus(ActualizarActivity a, String before) throws InterruptedException {
        Hosts.waitFor(() -> !a.statusText.getText().toString().equals(before));
        return a.statusText.getText().toString();
    }

    @Test
    public void nasSearchAndFilePickerStartTheInstallerForANewerPackage() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File newer = buildApk(c, 20500), older = buildApk(c, 20400);
        SmbSource movies = Hosts.source("peliculas", "peliculas", "", "");
        CkastvDatabase.getInstance(c).saveSource(movies);
        // Makes sure the CASTV folder exists on the movies share before the packages are written
        // there.
        SmbFile dir = NasClient.openFile(movies, movies.buildSmbUrl() + "CASTV/");
        if (!dir.exists()) dir.mkdirs();
        SmbFile nasNewer = new SmbFile(dir, "castv-2.5.0.apk"), nasOlder = new SmbFile(dir, "castv-2.4.0.apk");
        try (OutputStream o = nasNewer.getOutputStream()) { o.write(Files.readAllBytes(newer.toPath())); }
        try (OutputStream o = nasOlder.getOutputStream()) { o.write(Files.readAllBytes(older.toPath())); }
        // The activity copies the chosen package here, so archive registers this path, not the
        // source file, as the package to check.
        File copy = new File(c.getCacheDir(), "actualizacion.apk");
        try {
            ActualizarActivity a = Robolectric.buildActivity(ActualizarActivity.class).setup().get();
            new UpdateClickListener(a, 0).onClick(null);
            // Without permission to install packages the search stops with this message.
            assertEquals("Permite que CASTV instale apps y vuelve a intentarlo.", a.statusText.getText().toString());
            shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);

            archive(c, copy.getPath(), c.getPackageName(), 20500, "castv");
            new UpdateClickListener(a, 0).onClick(null);
            // Passes only when the search reports the installer being opened, not a rejection.
            assertEquals("Abriendo el instalador de Android…", waitStatus(a, "Buscando en el NAS…"));
            // The copy holds the 2.5.0 package byte for byte, so the newer of the two files was
            // chosen.
            assertArrayEquals(Files.readAllBytes(newer.toPath()), Files.readAllBytes(copy.toPath()));
            assertEquals(1, c.getPackageManager().getPackageInstaller().getAllSessions().size());

            nasNewer.delete();
            archive(c, copy.getPath(), c.getPackageName(), 20400, "castv");
            new UpdateClickListener(a, 0).onClick(null);
            // With only 2.4.0 left, the copy reports 20400, which is not newer than the installed
            // 2.4.2.
            assertEquals("Esta TV ya tiene 2.4.2 (igual o más nueva).", waitStatus(a, "Buscando en el NAS…"));
            nasOlder.delete();
            new UpdateClickListener(a, 0).onClick(null);
            // An empty folder gives the not-found message.
            assertEquals("No encontré ningún castv-x.y.z.apk en el NAS.", waitStatus(a, "Buscando en el NAS…"));

            // "Elegir archivo": the document picker's answer is copied and installed the same way.
            archive(c, copy.getPath(), c.getPackageName(), 20500, "castv");
            // Button 1 opens the document picker, filtered to package archives.
            new UpdateClickListener(a, 1).onClick(null);
            Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals("application/vnd.android.package-archive", picker.getType());
            // Answers the picker with the newer file's URI; the same copy and validation follow.
            shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(newer)));
            assertEquals("Abriendo el instalador de Android…", waitStatus(a, "Leyendo el archivo…"));
        } finally {
            // The files stay on the share between runs, so they are removed even when an assertion
            // fails.
            if (nasNewer.exists()) nasNewer.delete();
            if (nasOlder.exists()) nasOlder.delete();
        }
    }

    @Test
    public void validateUpdateAcceptsOnlyANewerPackageOfThisAppWithItsSigner() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File f = buildApk(c, 20500);
        String pkg = c.getPackageName();
        // Nothing is registered for this path yet, so the package manager finds no package and the
        // file counts as invalid.
        assertEquals("El archivo no es un paquete de Android válido.", ActualizarActivity.validateUpdate(c, f));
        archive(c, f.getPath(), "com.otra.app", 20500, "castv");
        assertEquals("El paquete no es CASTV (com.otra.app).", ActualizarActivity.validateUpdate(c, f));
        // 20402 equals the installed version, so an equal version is refused as well as an older
        // one.
        archive(c, f.getPath(), pkg, 20402, "castv");
        assertEquals("Esta TV ya tiene 2.4.2 (igual o más nueva).", ActualizarActivity.validateUpdate(c, f));
        archive(c, f.getPath(), pkg, 20500, "otra firma");
        assertEquals("La firma no coincide con la de CASTV.", ActualizarActivity.validateUpdate(c, f));
        archive(c, f.getPath(), pkg, 20500, "castv");
        // Only the correct package, a higher version and the matching signer together return null.
        assertNull(ActualizarActivity.validateUpdate(c, f));
        // A file that does not exist also gives a message.
        assertNotNull(ActualizarActivity.validateUpdate(c, new File(c.getCacheDir(), "no-existe.apk")));
    }
}

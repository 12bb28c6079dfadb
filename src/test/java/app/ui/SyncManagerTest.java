/*
 * Runs SyncManager.scan against the shares at Hosts.NAS and the TMDB host, then reads the rows it
 * wrote to the app's database. Each test starts from a fresh database that holds the movies source
 * and one title of another source. The tests cover what a scan takes from nfo files and TMDB, how
 * it skips and cleans up, how it stops, and how NasClient words SMB failures.
 */
package app.ui;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scan's rules against the Samba and TMDB stand-ins (stubs/up). */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    Context c;
    SQLiteDatabase db;
    /**
     * Built when the test object is created; saveSource in setUp gives it the id that the inserted
     * "Borrada" row uses.
     */
    SmbSource movies = Hosts.source("peliculas", "peliculas", "", "");

    @Before
    public void setUp() {
        c = RuntimeEnvironment.getApplication();
        // Must come before getInstance so that the database and its source are new for this test.
        Hosts.fresh();
        CkastvDatabase.getInstance(c).saveSource(movies);
        db = CkastvDatabase.getInstance(c).getWritableDatabase();
        // One title of another source: the NAS copy of an earlier install is only imported into an empty library.
        db.execSQL("INSERT INTO titulo(clave, tipo, fuente_id, nombre) VALUES('otra', 'pelicula', 0, 'Otra')");
    }

    /**
     * Dumps the first row as "column=value" text, so assertions can match substrings. It returns
     * "" when nothing matches, which is how a deleted row is checked.
     */
    String row(String sql) {
        try (Cursor k = db.rawQuery(sql, null)) {
            return k.moveToFirst() ? DatabaseUtils.dumpCurrentRowToString(k) : "";
        }
    }

    @Test
    public void nfoFieldsEpisodeNumbersFingerprintsAndCleanup() {
        CkastvDatabase.getInstance(c).saveSource(Hosts.source("series", "series", "", ""));
        ScanSummary first = SyncManager.scan(c, false, null);
        // The warnings go into the failure message so a failing run shows what the scan reported.
        assertTrue(first.warnings.toString(), first.warnings.isEmpty());
        String fauno = row("SELECT nombre, anio, sinopsis, generos, rating, duracion, coleccion, tmdb_id FROM titulo WHERE clave LIKE '%Fauno (2006).mp4'");
        for (String s : new String[]{"nombre=El Laberinto Del Fauno", "anio=2006", "sinopsis=En la posguerra española", "rating=7.8", "duracion=118", "coleccion=Guillermo del Toro", "tmdb_id=1417"})
            assertTrue(fauno, fauno.contains(s));
        assertTrue(row("SELECT poster, fondo FROM titulo WHERE clave LIKE '%Roma.2018%'").contains("poster=file://"));
        // group_concat over the ordered subquery lists each of Dark's episodes as season x number,
        // so "1x1,1x2,2x1,2x2" proves both the numbers and that no episode is missing or doubled.
        assertEquals("1x1,1x2,2x1,2x2", DatabaseUtils.stringForQuery(db, "SELECT group_concat(temporada || 'x' || numero) FROM (SELECT temporada, numero "
                + "FROM episodio WHERE serie_id = (SELECT id FROM titulo WHERE nombre = 'Dark') ORDER BY temporada, numero)", null));

        // Unchanged folders are skipped by their fingerprint; a title whose file is gone is cleaned up.
        db.execSQL("INSERT INTO titulo(clave, tipo, fuente_id, nombre) VALUES(?, 'pelicula', ?, 'Borrada')",
                new Object[]{"smb://" + Hosts.NAS + "/peliculas/Borrada (2001).mp4", movies.id});
        ScanSummary second = SyncManager.scan(c, false, null);
        assertEquals(0, second.newCount);
        assertEquals(1, second.removedCount);
        // Shows how summary() words a scan that added nothing but removed one title.
        assertEquals("Tu biblioteca ya estaba al día · quitados: 1", second.summary());
        assertEquals("", row("SELECT id FROM titulo WHERE nombre = 'Borrada'"));
    }

    @Test
    public void tmdbFillsOnlyWhatIsEmptyAndARejectedKeyWarns() {
        // The key is stored encoded under "tmdb" in the "ckastv" preferences.
        c.getSharedPreferences("ckastv", 0).edit().putString("tmdb", AppSettings.encodeSecret("clave-rechazada")).apply();
        ScanSummary rejected = SyncManager.scan(c, false, null);
        // A rejected key shows up as a warning instead of failing the scan.
        assertTrue(rejected.warnings.toString(), rejected.warnings.contains("La clave de TMDB no es válida"));

        c.getSharedPreferences("ckastv", 0).edit().putString("tmdb", AppSettings.encodeSecret(Hosts.TMDB_KEY)).apply();
        assertTrue(SyncManager.scan(c, true, null).warnings.isEmpty());
        String coco = row("SELECT sinopsis, generos, poster, tmdb_id FROM titulo WHERE clave LIKE '%Coco (2017).mp4'");
        // Coco's synopsis, genres, poster and TMDB id all come from TMDB.
        assertTrue(coco, coco.contains("sinopsis=Miguel sueña") && coco.contains("Animación") && coco.contains("poster=file://") && coco.contains("tmdb_id=354912"));
        // Fauno's synopsis from its nfo is still there after the TMDB pass.
        assertTrue(row("SELECT sinopsis FROM titulo WHERE clave LIKE '%Fauno (2006).mp4'").contains("En la posguerra española"));
    }

    @Test
    public void anInterruptedScanStopsAndSmbProblemsReadAsMessages() throws Exception {
        // EscaneoJob.onStopJob interrupts the scan's thread: the scan ends with a warning instead of going on.
        CkastvDatabase.getInstance(c).saveSource(Hosts.source("series", "series", "", ""));
        mx.elvarix.ckastv.EscaneoJob job = org.robolectric.Robolectric.setupService(mx.elvarix.ckastv.EscaneoJob.class);
        // Pointing hilo at this thread makes onStopJob interrupt the test's own thread, which is
        // the one running scan.
        job.hilo = Thread.currentThread();
        // The first progress callback stops the job, so the scan is interrupted early.
        ScanSummary stopped = SyncManager.scan(c, true, text -> job.onStopJob(null));
        assertTrue(stopped.warnings.toString(), stopped.warnings.contains("Escaneo detenido"));
        // No series row is written once the scan has been stopped.
        assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM titulo WHERE tipo = 'serie'", null));
        // Clears the interrupt flag so the SMB calls below are not cut short.
        Thread.interrupted();

        // checkAccess returns null when the share can be opened, and a readable message otherwise.
        assertNull(NasClient.checkAccess(movies));
        assertNull(NasClient.checkAccess(Hosts.source("peliculas", "privado", "castv", "castv123")));
        assertEquals("Usuario o contraseña incorrectos", NasClient.checkAccess(Hosts.source("peliculas", "privado", "castv", "mala")));
        assertEquals("The network name cannot be found.", NasClient.checkAccess(Hosts.source("peliculas", "no-existe", "", "")));
        SmbSource off = Hosts.source("peliculas", "peliculas", "", "");
        // Nothing answers on port 1, so the connect failure names the host and port.
        off.host = "127.0.0.1:1";
        assertEquals("No se pudo conectar al NAS (127.0.0.1:1)", NasClient.checkAccess(off));
    }
}

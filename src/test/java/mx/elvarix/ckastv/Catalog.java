/*
 * Test data for the home, list and series tests: catalog rows written into the app's own database
 * through CkastvDatabase, as a scan leaves them, and small helpers to run the screens' background work.
 */
package mx.elvarix.ckastv;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.ui.CkastvDatabase;
import app.ui.SmbSource;
import org.robolectric.shadows.ShadowLooper;

final class Catalog {
    /**
     * One day in milliseconds (86,400,000). title() multiplies it by ageDays in long arithmetic,
     * so 40 days gives 3,456,000,000 ms, which is beyond int range, without overflow.
     */
    static final long DAY = 24L * 3600 * 1000;
    final CkastvDatabase db;

    Catalog(Context context) {
        // Clearing the static singleton first means the next getInstance call cannot hand back an
        // instance left over from an earlier test.
        CkastvDatabase.instance = null;
        db = CkastvDatabase.getInstance(context);
        // Writes the current time under "ultimo_escaneo", as a finished scan would. commit()
        // writes synchronously, so a screen started right after reads it.
        context.getSharedPreferences("ckastv", 0).edit().putLong("ultimo_escaneo", System.currentTimeMillis()).commit();
    }

    /**
     * Saves one SMB source at a local port. Rows from title() carry fuente_id 1 whether or not
     * this ran.
     */
    void source() {
        SmbSource source = new SmbSource();
        source.host = "127.0.0.1:4445";
        source.share = "peliculas";
        db.saveSource(source);
    }

    /**
     * Inserts one title row and returns what saveTitle returns, which the tests use as the title's
     * id. For ("pelicula", "Coco", …, ageDays 1) it writes clave "pelicula:Coco" and archivo
     * "/peliculas/Coco.mp4", the path that progress() calls use. A series gets the folder
     * "/series/Coco" instead. agregado is now minus ageDays days, so the ages passed in set the
     * newest-first order.
     */
    long title(String tipo, String name, int year, double rating, String genres, String collection, long ageDays) {
        ContentValues v = new ContentValues();
        v.put("clave", tipo + ":" + name);
        v.put("tipo", tipo);
        v.put("fuente_id", 1);
        v.put("archivo", tipo.equals("pelicula") ? "/peliculas/" + name + ".mp4" : "/series/" + name);
        v.put("nombre", name);
        v.put("nombre_orden", name.toLowerCase());
        v.put("anio", year);
        v.put("rating", rating);
        v.put("duracion", 100);
        v.put("sinopsis", "Sinopsis de " + name);
        v.put("generos", genres);
        v.put("coleccion", collection);
        v.put("fondo", "file:///fondo/" + name + ".jpg");
        v.put("poster", "");
        v.put("tmdb_id", 0);
        v.put("agregado", System.currentTimeMillis() - ageDays * DAY);
        return db.saveTitle(v);
    }

    /**
     * Builds the file path from the series id, so series 4, season 2, number 1 gives
     * "/series/4/S2E1.mkv". The row goes straight into the episodio table, and the path is
     * returned so progress() can mark it.
     */
    String episode(long series, int season, int number) {
        String file = "/series/" + series + "/S" + season + "E" + number + ".mkv";
        ContentValues v = new ContentValues();
        v.put("serie_id", series);
        v.put("temporada", season);
        v.put("numero", number);
        v.put("nombre", "Episodio " + number);
        v.put("archivo", file);
        v.put("agregado", System.currentTimeMillis());
        db.getWritableDatabase().insert("episodio", null, v);
        return file;
    }

    /**
     * Writes one progress row for the current profile and file. Conflict algorithm 5 is
     * SQLiteDatabase.CONFLICT_REPLACE, so a row colliding on a unique key is replaced, not
     * duplicated. The raw insert bypasses CkastvDatabase's own writes, so the static dataVersion
     * is bumped by hand afterwards.
     */
    void progress(String file, long position, long duration, boolean watched, long last) {
        ContentValues v = new ContentValues();
        v.put("perfil", db.getProfile());
        v.put("archivo", file);
        v.put("posicion", position);
        v.put("duracion", duration);
        v.put("visto", watched ? 1 : 0);
        v.put("ultima", last);
        db.getWritableDatabase().insertWithOnConflict("progreso_todos", null, v, 5);
        CkastvDatabase.dataVersion++;
    }

    /** Runs the main looper while the screens' executors finish. */
    static void settle() {
        // Twelve rounds, each idling 100 ms of looper time and sleeping 40 ms of real time. That
        // comes to about 1.2 s of looper clock and 0.5 s of wall time for executor threads to post
        // their results. An interrupt ends the wait early.
        for (int i = 0; i < 12; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Visible texts under a view, in drawing order. */
    static ArrayList<String> texts(View view) {
        ArrayList<String> out = new ArrayList<>();
        // A hidden view drops its whole subtree. Otherwise the walk is depth-first, with a view's
        // own text before its children's.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly. Unlike
     * texts(), it ignores visibility. Returns null when nothing matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

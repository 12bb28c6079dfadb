/*
 * Shares the local library through one NAS folder: a gzipped JSON dump of the titulo, episodio and
 * firma tables, plus the image files in arte/. Export writes the dump only when local titles exist
 * and, unless forced, only when none is on the NAS yet. It swaps each title's fuente_id for a
 * portable host|share|path key, uploads missing art and writes the JSON last. Import runs only
 * into an empty titulo table: it maps keys back to local source ids, inserts all rows in one
 * transaction with episodes re-pointed to the new title ids, and then downloads art. cursorToJson
 * and toContentValues carry typed values between rows and JSON.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jcifs.CIFSException;
import jcifs.smb.SmbFile;

import mx.elvarix.ckastv.ReproductorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Biblioteca compartida por NAS: una sola copia comprimida ({@code .castv/biblioteca.json.gz}) junto a
 * la carpeta {@code arte/}. La exportación vuelca las tablas {@code titulo}/{@code episodio}/{@code firma}
 * y copia los arts al NAS; la importación hace lo inverso cuando aquí todavía no hay biblioteca.
 */
public abstract class NasLibrarySync {

    public static final AtomicBoolean syncing = new AtomicBoolean();

    /**
     * La carpeta {@code .castv/} del NAS asociada a la biblioteca, o null si aún no hay ninguna fuente.
     * Elige la primera fuente de películas y, si no hay, la primera que exista.
     */
    public static SmbFile findRemoteFolder(CkastvDatabase db) throws InterruptedException, CIFSException {
        SmbSource chosen = null;
        // The first source wins and is replaced only by the first later source of type peliculas.
        // For example, with sources [series, peliculas, peliculas], the choice becomes the middle
        // one and stays there.
        for (SmbSource source : db.getSources())
            if (chosen == null || ("peliculas".equals(source.type) && !"peliculas".equals(chosen.type)))
                chosen = source;
        if (chosen == null) return null;
        // The trailing slash makes the URL name a directory, so the file names appended later by
        // the SmbFile(parent, name) calls resolve inside .castv.
        return NasClient.openFile(chosen, chosen.buildSmbUrl() + ".castv/");
    }

    /** Exporta la biblioteca al NAS: metadatos comprimidos y los arts que falten en {@code arte/}. */
    public static void exportLibrary(Context context, boolean force)
            throws IOException, InterruptedException, JSONException {
        CkastvDatabase db = CkastvDatabase.getInstance(context);
        SQLiteDatabase rdb = db.getReadableDatabase();
        boolean hasTitles;
        // A LIMIT 1 probe only tests whether any title exists, without reading the table.
        try (Cursor any = rdb.rawQuery("SELECT 1 FROM titulo LIMIT 1", null)) {
            hasTitles = any.moveToFirst();
        }
        if (!hasTitles) return; // nada que compartir todavía
        SmbFile folder = findRemoteFolder(db);
        if (folder == null) return; // ninguna fuente: no hay dónde escribir
        SmbFile remoteFile = new SmbFile(folder, "biblioteca.json.gz");
        // Without force, a true mode-0 query on the remote file is taken as an existing export,
        // and nothing is overwritten. With force, the export always runs and the old file is
        // replaced further down.
        if (!force && (Boolean) NasClient.retryCall(new SmbFileProbe(remoteFile, 0))) return; // ya está compartida

        if (!(Boolean) NasClient.retryCall(new SmbFileProbe(folder, 0))) folder.mkdirs();

        // Las fuentes se localizan por su clave (host + share + ruta), que es portable entre dispositivos.
        Map<Long, String> sourceKeyById = new HashMap<>();
        for (SmbSource source : db.getSources())
            sourceKeyById.put(source.id, sourceKey(source.host, source.share, source.path));

        JSONObject library = new JSONObject()
                .put("version", 1).put("creado", System.currentTimeMillis()).put("castv", "2.4.2");

        // Nombres de los arts referenciados: el mismo nombre de archivo los identifica en cualquier dispositivo.
        HashSet<String> artFilesToCopy = new HashSet<>();
        JSONArray titles = new JSONArray();
        try (Cursor c = rdb.rawQuery("SELECT * FROM titulo", null)) {
            while (c.moveToNext()) {
                JSONObject row = cursorToJson(c);
                // The column is read from the cursor rather than from the JSON row, because the
                // JSON key is removed two lines below.
                long sourceId = c.getLong(c.getColumnIndexOrThrow("fuente_id"));
                // A fuente_id with no current source gives a null key here, and such a title
                // cannot match any source when imported.
                row.put("_fuente", sourceKeyById.get(sourceId));
                row.remove("fuente_id"); // la clave de fuente portable lo va a reemplazar al importar
                titles.put(row);
                collectFileNames(row, artFilesToCopy, "poster", "fondo");
            }
        }
        JSONArray episodes = new JSONArray();
        try (Cursor c = rdb.rawQuery("SELECT * FROM episodio", null)) {
            while (c.moveToNext()) {
                JSONObject row = cursorToJson(c);
                episodes.put(row);
                collectFileNames(row, artFilesToCopy, "miniatura");
            }
        }
        JSONArray signatures = new JSONArray();
        // Each firma row is stored as a two-element array [carpeta, valor], which import reads by
        // position and passes to saveSignature.
        try (Cursor c = rdb.rawQuery("SELECT carpeta, valor FROM firma", null)) {
            while (c.moveToNext()) signatures.put(new JSONArray().put(c.getString(0)).put(c.getString(1)));
        }
        library.put("titulos", titles).put("episodios", episodes).put("firmas", signatures);

        // Las imágenes primero y el .json.gz al final, escrito vía un temporal renombrado.
        SmbFile artDir = new SmbFile(folder, "arte/");
        if (!(Boolean) NasClient.retryCall(new SmbFileProbe(artDir, 0))) artDir.mkdirs();
        Set<String> existingArt = new HashSet<>();
        String[] remoteArt = (String[]) NasClient.retryCall(new SmbFileProbe(artDir, 1));
        // Listing entries have their slashes stripped so that they compare equal to the bare file
        // names gathered by collectFileNames.
        if (remoteArt != null) for (String name : remoteArt) existingArt.add(name.replace("/", ""));
        File localArtDir = new File(context.getFilesDir(), "arte");
        for (String art : artFilesToCopy) {
            if (existingArt.contains(art)) continue;
            while (ReproductorActivity.isActive) Thread.sleep(5_000); // reproducir tiene prioridad
            File localFile = new File(localArtDir, art);
            // Names whose image no longer exists locally are skipped, so the JSON may still
            // reference art that was never uploaded.
            if (!localFile.exists()) continue;
            try (InputStream in = new FileInputStream(localFile);
                 OutputStream out = new SmbFile(artDir, art).getOutputStream()) {
                byte[] buffer = new byte[256 * 1024];
                for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
            }
        }
        SmbFile temporalFile = new SmbFile(folder, "biblioteca.json.gz.tmp");
        try (OutputStream out = new GZIPOutputStream(temporalFile.getOutputStream())) {
            out.write(library.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An existing copy is deleted before the temporary file is renamed onto its name. Until
        // the rename completes, a reader finds no library file, and import then does nothing.
        if ((Boolean) NasClient.retryCall(new SmbFileProbe(remoteFile, 0))) remoteFile.delete();
        temporalFile.renameTo(remoteFile);

        // The stored value equals the creado field inside the exported JSON, so this export can be
        // told apart from the one later recorded by import.
        context.getSharedPreferences("ckastv", Context.MODE_PRIVATE).edit()
                .putLong("compartida_exportada", library.getLong("creado")).apply();
    }

    /**
     * Añade al conjunto los nombres de archivo de arte de una fila ({@code poster}, {@code fondo} o
     * {@code miniatura}): solo los valores que empiezan por {@code file://}, tomando lo que sigue a la
     * última barra.
     */
    public static void collectFileNames(JSONObject row, HashSet<String> into, String... columns) {
        for (String column : columns) {
            String uri = row.optString(column, "");
            int slash = uri.lastIndexOf('/');
            if (uri.startsWith("file://") && slash > 0) into.add(uri.substring(slash + 1));
        }
    }

    /**
     * Si la biblioteca se compartió con el NAS desde otro dispositivo y aquí no hay nada todavía,
     * la copia toda. Devuelve cuántos títulos se importaron.
     */
    public static int importLibrary(Context context, StringCallback status) {
        CkastvDatabase db = CkastvDatabase.getInstance(context);
        SQLiteDatabase wdb = db.getWritableDatabase();
        // Import never merges into an existing library; any single local title makes it return 0
        // without touching the NAS.
        try (Cursor any = wdb.rawQuery("SELECT 1 FROM titulo LIMIT 1", null)) {
            if (any.moveToFirst()) return 0; // ya hay biblioteca aquí
        }
        try {
            SmbFile folder = findRemoteFolder(db);
            if (folder == null) return 0;
            SmbFile remoteFile = new SmbFile(folder, "biblioteca.json.gz");
            if (!(Boolean) NasClient.retryCall(new SmbFileProbe(remoteFile, 0))) return 0;

            if (status != null) status.onResult("Copiando la biblioteca que ya está en el NAS…");
            JSONObject library;
            try (InputStream in = new GZIPInputStream(remoteFile.getInputStream())) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[65536];
                // The whole decompressed document is held in memory before parsing. Reading stops
                // when read returns 0 or -1.
                for (int n; (n = in.read(chunk)) > 0; ) bytes.write(chunk, 0, n);
                library = new JSONObject(bytes.toString("UTF-8"));
            }

            // Mapear cada fuente del JSON (por su clave portable) a una fuente existente aquí; los
            // títulos de fuentes que esta instalación no tiene se omiten.
            Map<String, Long> localSourceIdByKey = new HashMap<>();
            for (SmbSource source : db.getSources())
                localSourceIdByKey.put(sourceKey(source.host, source.share, source.path), source.id);

            HashSet<String> artFilesToCopy = new HashSet<>();
            Map<Long, Long> localTitleIdByOldId = new HashMap<>(); // id-en-la-exportación → nuestro id
            int imported = 0;
            wdb.beginTransaction();
            try {
                JSONArray titles = library.getJSONArray("titulos");
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject row = titles.getJSONObject(i);
                    // A title without _fuente yields "" from optString, finds no mapping, and is
                    // skipped together with its episodes.
                    Long localSourceId = localSourceIdByKey.get(row.optString("_fuente"));
                    if (localSourceId == null) continue;
                    // id is left out so that SQLite assigns a fresh local id. _fuente is also left
                    // out because it is not a column and is replaced by fuente_id.
                    ContentValues values = toContentValues(row, "id", "_fuente");
                    values.put("fuente_id", localSourceId);
                    long newId = wdb.insertWithOnConflict("titulo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    // With CONFLICT_IGNORE a conflicting row is not inserted and no positive id
                    // comes back. The title is then not counted, not mapped, and its episodes and
                    // art are skipped.
                    if (newId > 0) {
                        localTitleIdByOldId.put(row.getLong("id"), newId);
                        imported++;
                        collectFileNames(row, artFilesToCopy, "poster", "fondo");
                    }
                }
                JSONArray episodes = library.getJSONArray("episodios");
                for (int i = 0; i < episodes.length(); i++) {
                    JSONObject row = episodes.getJSONObject(i);
                    // Episodes refer to titles by their ids at export time, so only those whose
                    // serie_id was inserted above are kept. optLong gives 0 when the key is
                    // absent, and 0 was never recorded as an exported id.
                    Long localTitleId = localTitleIdByOldId.get(row.optLong("serie_id"));
                    if (localTitleId == null) continue;
                    // serie_id is not excluded because it is overwritten with the new local id on
                    // the next line.
                    ContentValues values = toContentValues(row, "id");
                    values.put("serie_id", localTitleId);
                    wdb.insertWithOnConflict("episodio", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    collectFileNames(row, artFilesToCopy, "miniatura");
                }
                // optJSONArray makes firmas optional, so a document without that key still imports
                // its titles and episodes.
                JSONArray signatures = library.optJSONArray("firmas");
                for (int i = 0; signatures != null && i < signatures.length(); i++) {
                    JSONArray sig = signatures.getJSONArray(i);
                    db.saveSignature(sig.getString(0), sig.getString(1));
                }
                // Without this call endTransaction rolls back, so a JSONException on any row
                // discards every title, episode and signature of the import.
                wdb.setTransactionSuccessful();
            } finally {
                wdb.endTransaction();
            }

            // Copia los arts que falten aquí; un fallo en uno no detiene los demás.
            if (status != null) status.onResult("Copiando pósters y fondos desde el NAS…");
            SmbFile artDir = new SmbFile(folder, "arte/");
            File localArtDir = new File(context.getFilesDir(), "arte");
            localArtDir.mkdirs();
            int copied = 0;
            // Art is fetched after the commit, so the imported rows stay even if the network fails
            // while images are being copied.
            for (String art : artFilesToCopy) {
                File localFile = new File(localArtDir, art);
                if (localFile.exists()) continue;
                try {
                    SmbFile source = new SmbFile(artDir, art);
                    File temporal = new File(localArtDir, art + ".tmp");
                    try (InputStream in = source.getInputStream(); OutputStream out = new FileOutputStream(temporal)) {
                        byte[] buffer = new byte[256 * 1024];
                        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                    }
                    temporal.renameTo(localFile); // renombrado al final: nunca hay archivos a medias
                } catch (Exception ignored) {}
                // The counter advances for every attempted download, whether or not it succeeded.
                // Files already present are not counted, so the "of" total can exceed the final
                // count.
                if (status != null && ++copied % 100 == 0)
                    status.onResult("Copiando pósters y fondos desde el NAS… " + copied + " de " + artFilesToCopy.size());
            }
            // The increment runs only after the rows are committed and the art loop has ended.
            CkastvDatabase.dataVersion++;
            context.getSharedPreferences("ckastv", Context.MODE_PRIVATE).edit()
                    .putLong("compartida_importada", library.optLong("creado")).apply();
            return imported;
        } catch (Exception e) {
            CastvUi.logError(context, "copiar la biblioteca del NAS", e);
            return 0;
        }
    }

    /** Identidad portable de una fuente: host + share + ruta, en minúsculas. */
    public static String sourceKey(String host, String share, String path) {
        // Example: host "NAS", share "Media", path "\Peliculas\" gives "/Peliculas/" after the
        // replace, then "Peliculas" once the regex strips the outer slashes. The result is
        // "nas|media|peliculas". A null path gives "nas|media|".
        String relative = path == null ? "" : path.replace('\\', '/').replaceAll("^/+|/+$", "");
        return (host + "|" + share + "|" + relative).toLowerCase(Locale.ROOT);
    }

    /** Convierte una fila JSON en valores para un INSERT, omitiendo las claves indicadas. */
    public static ContentValues toContentValues(JSONObject row, String... exclude) {
        ContentValues values = new ContentValues();
        // Exclusions are matched exactly against JSON keys, case-sensitively.
        Set<String> skip = new HashSet<>(Arrays.asList(exclude));
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (skip.contains(key)) continue;
            Object value = row.opt(key);
            // JSON nulls, which cursorToJson writes for NULL columns, become SQL NULL rather than
            // the string "null".
            if (value == null || value == JSONObject.NULL) values.putNull(key);
            else if (value instanceof Integer || value instanceof Long) values.put(key, ((Number) value).longValue());
            else if (value instanceof Double || value instanceof Float) values.put(key, ((Number) value).doubleValue());
            else values.put(key, String.valueOf(value));
        }
        return values;
    }

    /** Vuelca todas las columnas de una fila tipada. */
    public static JSONObject cursorToJson(Cursor c) throws JSONException {
        JSONObject row = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            String column = c.getColumnName(i);
            // SQLite storage classes map to JSON types, so integers stay numbers and round-trip
            // through toContentValues as longs. A NULL column is written as JSONObject.NULL so
            // that its key is still present. Every other type, including text, goes through
            // getString.
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_NULL: row.put(column, JSONObject.NULL); break;
                case Cursor.FIELD_TYPE_INTEGER: row.put(column, c.getLong(i)); break;
                case Cursor.FIELD_TYPE_FLOAT: row.put(column, c.getDouble(i)); break;
                default: row.put(column, c.getString(i)); break;
            }
        }
        return row;
    }
}

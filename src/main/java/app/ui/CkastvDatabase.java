/*
 * Owns the app's SQLite store: SMB sources (fuente), library titles (titulo), episodes (episodio),
 * per-folder signatures (firma) and per-profile watch progress. Callers share one helper through
 * getInstance. Changes to titles, episodes and progress increment the static dataVersion counter.
 * Progress writes go to progreso_todos, keyed by (perfil, archivo). Reads go through the progreso
 * view, which filters to the profile stored in ajuste, so both sides refer to whichever profile
 * ajuste currently holds.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;

public final class CkastvDatabase extends SQLiteOpenHelper {
	/**
	 * Volatile, so a write on one thread is visible to readers on others. It is incremented after
	 * title, episode, source deletion and progress changes here and in MultiClickListener.
	 */
	public static volatile long dataVersion = 1L;
    public static CkastvDatabase instance;

	/**
	 * Synchronized, so concurrent first calls build only one helper. It holds the application
	 * context rather than the caller's. The name and version 3 drive onCreate and onUpgrade, and
	 * write-ahead logging lets reads run while a write is in progress.
	 */
	public static synchronized CkastvDatabase getInstance(Context context) {
	    if (instance == null) {
	        CkastvDatabase db = new CkastvDatabase(context.getApplicationContext(), "ckastv.db", null, 3);
	        db.setWriteAheadLoggingEnabled(true);
	        instance = db;
	    }
	    return instance;
	}
	
	// Progress is stored per profile; the "progreso" view shows only the active profile's rows.
	public static void createSchema(SQLiteDatabase db, boolean migrating) {
	    // There is no IF NOT EXISTS here, so this runs once per database: from onCreate, or from
	    // onUpgrade when coming from below version 3.
	    db.execSQL("CREATE TABLE progreso_todos (perfil INTEGER NOT NULL DEFAULT 0, archivo TEXT, posicion INTEGER, duracion INTEGER, visto INTEGER, ultima INTEGER, PRIMARY KEY (perfil, archivo))");
	    // When migrating, the old progreso rows are copied into profile 0 and the table is dropped
	    // before the view is created. The order matters because the view reuses the name progreso,
	    // and creating it first would clash with the table.
	    if (migrating) {
	        db.execSQL("INSERT INTO progreso_todos (perfil, archivo, posicion, duracion, visto, ultima) SELECT 0, archivo, posicion, duracion, visto, ultima FROM progreso");
	        db.execSQL("DROP TABLE progreso");
	    }
	    db.execSQL("CREATE TABLE IF NOT EXISTS ajuste (clave TEXT PRIMARY KEY, valor TEXT)");
	    // OR IGNORE keeps an already chosen profile; on a new store the active profile starts at
	    // 0.
	    db.execSQL("INSERT OR IGNORE INTO ajuste (clave, valor) VALUES ('perfil', '0')");
	    db.execSQL("CREATE VIEW progreso AS SELECT archivo, posicion, duracion, visto, ultima FROM progreso_todos WHERE perfil = (SELECT CAST(valor AS INTEGER) FROM ajuste WHERE clave = 'perfil')");
	}

    public CkastvDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Deletes in dependency order inside one transaction. Episodes go first, because their
     * subquery needs the source's title rows; then titles, then the source. If any step throws,
     * endTransaction rolls everything back and dataVersion is not bumped.
     */
    public final void deleteSource(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String idArg = String.valueOf(id);
            db.execSQL("DELETE FROM episodio WHERE serie_id IN (SELECT id FROM titulo WHERE fuente_id=?)", new String[]{idArg});
            db.delete("titulo", "fuente_id=?", new String[]{idArg});
            db.delete("fuente", "id=?", new String[]{idArg});
            db.setTransactionSuccessful();
            dataVersion++;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when at least one episode row has this exact file path; the cursor is closed on every
     * path.
     */
    public final boolean hasEpisode(String path) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM episodio WHERE archivo=?", new String[]{path});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public final boolean hasTitle(String key) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM titulo WHERE clave=?", new String[]{key});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the stored value for the folder, or null when none has been saved.
     */
    public final String getSignature(String folder) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT valor FROM firma WHERE carpeta=?", new String[]{folder});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Loads every source and scans them in order; returns null for an unknown id.
     */
    public final SmbSource getSource(long id) {
        Iterator it = getSources().iterator();
        while (it.hasNext()) {
            SmbSource source = (SmbSource) it.next();
            if (source.id == id) {
                return source;
            }
        }
        return null;
    }

    /**
     * Sources come back ordered by id. The stored password is passed through AppSettings.decodeSecret,
     * and smb1 is true only when the column holds 1.
     */
    public final ArrayList<SmbSource> getSources() {
        ArrayList<SmbSource> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, nombre, servidor, compartido, ruta, usuario, clave, tipo, smb1 FROM fuente ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                SmbSource source = new SmbSource();
                source.id = cursor.getLong(0);
                source.name = cursor.getString(1);
                source.host = cursor.getString(2);
                source.share = cursor.getString(3);
                source.path = cursor.getString(4);
                source.user = cursor.getString(5);
                source.password = AppSettings.decodeSecret(cursor.getString(6));
                source.type = cursor.getString(7);
                source.useSmb1 = cursor.getInt(8) == 1;
                list.add(source);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public final void saveSignature(String folder, String value) {
        ContentValues values = new ContentValues();
        values.put("carpeta", folder);
        values.put("valor", value);
        // With CONFLICT_REPLACE, saving the same folder again overwrites its
        // earlier value.
        getWritableDatabase().insertWithOnConflict("firma", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public final void saveSource(SmbSource source) {
        ContentValues values = new ContentValues();
        values.put("nombre", source.name);
        values.put("servidor", source.host);
        values.put("compartido", source.share);
        values.put("ruta", source.path);
        values.put("usuario", source.user);
        values.put("clave", AppSettings.encodeSecret(source.password));
        values.put("tipo", source.type);
        values.put("smb1", source.useSmb1 ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        // An id of 0 or less means the source is not yet stored. The row is inserted and the new
        // row id is written back into the source, so a second save updates it instead of
        // duplicating it. This method does not bump dataVersion.
        if (source.id > 0) {
            db.update("fuente", values, "id=?", new String[]{String.valueOf(source.id)});
        } else {
            source.id = db.insert("fuente", null, values);
        }
    }

    public final void saveProgress(long position, long duration, String key) {
        // Watched means at least 92% of a known duration. With duration 3600000 the threshold is
        // 3312000, so position 3400000 counts as watched and its stored position is reset to 0. A
        // zero duration never counts.
        boolean watched = duration > 0 && ((double) position) >= ((double) duration) * 0.92d;
        ContentValues values = new ContentValues();
        values.put("archivo", key);
        values.put("posicion", Long.valueOf(watched ? 0L : position));
        values.put("duracion", Long.valueOf(duration));
        values.put("ultima", Long.valueOf(System.currentTimeMillis()));
        long[] current = getProgress(key);
        // The watched flag is sticky: once the active profile's row has visto 1, later saves keep
        // it even below the threshold.
        values.put("visto", (watched || current[2] == 1) ? 1 : 0);
        values.put("perfil", getProfile());
        // Replace on the (perfil, archivo) key overwrites only the active profile's row for this
        // file.
        getWritableDatabase().insertWithOnConflict("progreso_todos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        dataVersion++;
    }

    /**
     * Upserts by clave and returns the row id. For an existing key, agregado is removed from the
     * caller's ContentValues, so the original added time is kept; note that the passed object
     * itself is changed. Otherwise the row is inserted, and the returned id is -1 if the insert
     * fails.
     */
    public final long saveTitle(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        String key = values.getAsString("clave");
        Cursor cursor = db.rawQuery("SELECT id, agregado FROM titulo WHERE clave=?", new String[]{key});
        try {
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                values.remove("agregado");
                db.update("titulo", values, "id=?", new String[]{String.valueOf(id)});
                dataVersion++;
                return id;
            }
            cursor.close();
            dataVersion++;
            return db.insert("titulo", null, values);
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Reads the active profile from ajuste and falls back to 0 when the row is missing.
     */
    public final int getProfile() {
        int profile = 0;
        Cursor cursor = getReadableDatabase()
            .rawQuery("SELECT CAST(valor AS INTEGER) FROM ajuste WHERE clave='perfil'", null);
        try {
            if (cursor.moveToFirst()) {
                profile = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return profile;
    }
    
    /**
     * Returns {posicion, duracion, visto} for the active profile through the progreso view. When
     * there is no row it returns three zeros, so callers can index it without a null check.
     */
    public final long[] getProgress(String key) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT posicion, duracion, visto FROM progreso WHERE archivo=?", new String[]{key});
        try {
            return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)} : new long[]{0, 0, 0};
        } finally {
            cursor.close();
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Builds the version-3 layout directly with the subs columns included, so onUpgrade's
        // first step is only for older stores.
        db.execSQL("CREATE TABLE fuente (id INTEGER PRIMARY KEY, nombre TEXT, servidor TEXT, compartido TEXT, ruta TEXT, usuario TEXT, clave TEXT, tipo TEXT, smb1 INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE titulo (id INTEGER PRIMARY KEY, clave TEXT UNIQUE, tipo TEXT, fuente_id INTEGER, archivo TEXT, nombre TEXT, nombre_orden TEXT, anio INTEGER, sinopsis TEXT, generos TEXT, rating REAL, duracion INTEGER, poster TEXT, fondo TEXT, coleccion TEXT, tmdb_id INTEGER, agregado INTEGER, actualizado INTEGER, subs TEXT)");
        db.execSQL("CREATE TABLE episodio (id INTEGER PRIMARY KEY, serie_id INTEGER, temporada INTEGER, numero INTEGER, nombre TEXT, sinopsis TEXT, miniatura TEXT, archivo TEXT UNIQUE, agregado INTEGER, subs TEXT)");
	    createSchema(db, false);
        db.execSQL("CREATE TABLE firma (carpeta TEXT PRIMARY KEY, valor TEXT)");
        db.execSQL("CREATE INDEX i_titulo_tipo ON titulo(tipo, agregado)");
        db.execSQL("CREATE INDEX i_episodio_serie ON episodio(serie_id, temporada, numero)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: a version-1 database gets the subs columns and then the profile
        // schema, while a version-2 database gets only the profile schema.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE titulo ADD COLUMN subs TEXT");
            db.execSQL("ALTER TABLE episodio ADD COLUMN subs TEXT");
        }
        if (oldVersion < 3) {
            createSchema(db, true);
        }
    }    
}

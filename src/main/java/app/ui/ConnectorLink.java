/*
 * Keeps a TV paired with a remote connector over outgoing HTTPS and holds the pairing in the
 * private "ckastv" preferences. linkConnector posts a code or enrollment token and stores the base
 * URL and device key that isLinked and every later call read back. syncIfDue and startProbe start
 * background threads, and syncWithConnector runs one report cycle under a shared lock. That cycle
 * sends buildStatus and the error log, then applies the folders, settings, library request and
 * queued commands in the reply. runCommand posts each result back, downloadUpdate stores a
 * hash-checked package as pending, and maybeInstallUpdate offers it once. Every request goes
 * through sendRequest, which turns HTTP errors and non-JSON bodies into an "error" key.
 */
package app.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;

import app.audio.TaskRunnable2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import mx.elvarix.ckastv.ActualizarActivity;
import mx.elvarix.ckastv.EnlaceJob;
import mx.elvarix.ckastv.MainActivity;
import mx.elvarix.ckastv.ReproductorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente del enlace con la central: la TV se vincula a un conector con un
 * código o una inscripción, le lleva su estado (espacio, memoria,
 * reproducción, red, errores) y ejecuta los comandos que le lleguen. Todo el
 * tráfico es HTTPS saliente desde la TV. Las actualizaciones se descargan solo
 * del conector, con un SHA-256 que debe coincidir, y se validan antes de
 * quedar pendientes de confirmación en la TV.
 */
public abstract class ConnectorLink {

    /**
     * Guards startProbe: compareAndSet(false, true) lets only the first caller start a probe
     * thread, and every later caller is turned away until the flag is set back to false.
     */
    public static final java.util.concurrent.atomic.AtomicBoolean probeRunning = new java.util.concurrent.atomic.AtomicBoolean();

    public static SharedPreferences getPrefs(Context context) {
        // All link state lives in this one private file: URL, encoded key, name, last error,
        // sources map, hashes and pending update. unlink and clearPendingUpdate remove entries
        // from this same file.
        return context.getSharedPreferences("ckastv", Context.MODE_PRIVATE);
    }

    public static String getConnectorUrl(Context context) {
        // Returns an empty string when the TV was never linked, and isLinked treats that as
        // unlinked. The stored base has no trailing slash or "/mcp", so callers append paths such
        // as "/tv/reporte" directly.
        return getPrefs(context).getString("enlace_url", "");
    }

    public static String getLinkKey(Context context) {
        // The key is stored through AppSettings.encodeSecret in linkConnector and decoded again on
        // every read. The decoded value is what goes out as the Bearer token.
        return AppSettings.decodeSecret(getPrefs(context).getString("enlace_llave", ""));
    }

    public static boolean isLinked(Context context) {
        // Both the key and the URL must be non-empty. unlink removes both, so after it every cycle
        // entry point returns early.
        return !getLinkKey(context).isEmpty() && !getConnectorUrl(context).isEmpty();
    }

    /** Se presenta al conector con su código/inscripción y guarda la llave de dispositivo; null si salió bien. */
    public static String linkConnector(Context context, String url, String codigo, String nombre) {
        try {
            String base = url.trim();
            if (!base.startsWith("https://") && !base.startsWith("http://")) {
                base = "https://" + base;
            }
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            if (base.endsWith("/mcp")) {
                base = base.substring(0, base.length() - 4);
            }
            if (!base.startsWith("https://")) {
                return "La dirección debe ser https://";
            }
            codigo = codigo.trim();
            // A una inscripción (castv_ins_...) no se le quitan los caracteres
            // que no son dígitos, como a un código numérico.
            if (!codigo.startsWith("castv_ins_")) {
                // Only digits are kept, so "123-456" becomes "123456". A code with no digits at
                // all becomes empty and is still posted, leaving the connector to refuse it.
                codigo = codigo.replaceAll("\\D", "");
            }

            StringBuilder body = new StringBuilder();
            // The code was trimmed before the prefix check, so a pasted token keeps its prefix.
            if (codigo.startsWith("castv_ins_")) {
                body.append("inscripcion=").append(java.net.URLEncoder.encode(codigo, "UTF-8"));
            } else {
                body.append("codigo=").append(java.net.URLEncoder.encode(codigo, "UTF-8"));
            }
            body.append("&equipo=");
            // The identity sent is the SHA-256 hex of "castv:" plus the ANDROID_ID, which gives
            // the connector a stable per-device value without the raw ID. A null ID hashes just
            // "castv:". If the lookup or the hashing throws, an empty identity is sent.
            String equipoIdentidad = "";
            try {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                equipoIdentidad = sha256Hex("castv:" + (androidId == null ? "" : androidId));
            } catch (Exception ignored) {
            }
            body.append(java.net.URLEncoder.encode(equipoIdentidad, "UTF-8"));
            body.append("&nombre=").append(java.net.URLEncoder.encode(nombre, "UTF-8"));
            body.append("&modelo=").append(java.net.URLEncoder.encode(getDeviceModel(), "UTF-8"));
            // These version values must agree with the ones reported by buildStatus and with the
            // 20402 threshold in downloadUpdate.
            body.append("&version=").append(java.net.URLEncoder.encode("2.4.2", "UTF-8"));
            body.append("&version_code=").append(20402);

            JSONObject respuesta = sendRequest(base + "/tv/vincular", "POST", "application/x-www-form-urlencoded",
                    body.toString().getBytes(StandardCharsets.UTF_8), null);
            // sendRequest folds both HTTP error bodies and unreadable replies into an "error" key,
            // so this single check covers both cases. Network exceptions go to the catch at the
            // end of the method instead.
            if (respuesta.has("error")) {
                return respuesta.optString("error");
            }
            String llave = respuesta.optString("llave");
            // Only a key with the castv_dev_ prefix is accepted. Any other reply returns before
            // the prefs are touched, so an existing link stays as it was.
            if (!llave.startsWith("castv_dev_")) {
                return "El conector no devolvió una llave válida.";
            }
            // URL, encoded key and name are written in one edit, with the connector's name
            // preferred over the local one. The previous error is cleared in the same edit.
            getPrefs(context).edit()
                    .putString("enlace_url", base)
                    .putString("enlace_llave", AppSettings.encodeSecret(llave))
                    .putString("enlace_nombre", respuesta.optString("nombre", nombre))
                    .putString("enlace_error", "")
                    .apply();
            // Called only after the new link is stored, so the reschedule sees the linked state.
            // unlink calls it again after the entries are removed.
            EnlaceJob.scheduleJob(context);
            // Primer reporte inmediato.
            new Thread(new BackgroundTask(context, 3), "castv-enlace").start();
            return null;
        } catch (Exception e) {
            return "No se pudo conectar con el conector: " + e.getMessage();
        }
    }

    /**
     * Shared between syncIfDue callers and the sync thread, hence volatile. It is set both when a
     * cycle is scheduled and after a successful report. It starts at 0, so the first syncIfDue
     * after start always runs.
     */
    public static volatile long lastSyncMillis;

    /** Dispara un ciclo de enlace si hay vínculo y pasaron al menos 55 s desde el último. */
    public static void syncIfDue(Context context) {
        // Example: with the last sync at 100000 ms, a call at 150000 gives 50000 < 55000 and is
        // skipped. A call at 156000 gives 56000 and starts a cycle.
        if (!isLinked(context) || System.currentTimeMillis() - lastSyncMillis < 55_000) {
            return;
        }
        // Set before the thread starts, so repeated calls within the window start no extra threads
        // even while the cycle is still running.
        lastSyncMillis = System.currentTimeMillis();
        // The application context is passed so the background thread never holds an Activity
        // alive.
        final Context app = context.getApplicationContext();
        new Thread(new BackgroundTask(app, 2), "castv-enlace").start();
    }

    /** Arranca el sondeo del conector si hay vínculo y no está ya corriendo. */
    public static void startProbe(Context context) {
        if (isLinked(context) && probeRunning.compareAndSet(false, true)) {
            final Context app = context.getApplicationContext();
            new Thread(new BackgroundTask(app, 0), "castv-sondeo").start();
        }
    }

    /** Un ciclo: confirma vínculo, lleva el estado y procesa las órdenes que vengan. */
    public static void syncWithConnector(Context context, boolean forzarErrores) {
        if (!isLinked(context)) {
            return;
        }
        // Cycles from different threads run one at a time on this lock. This keeps their prefs
        // updates, such as enlace_errores_tam, from interleaving, and runCommand's follow-up
        // reports run while it is still held.
        synchronized (lock) {
            try {
                JSONObject payload = new JSONObject();
                // Los errores solo viajan cuando la bitácora cambió de tamaño
                // o cuando se fuerza su envío.
                payload.put("estado", buildStatus(context));
                // The stored size defaults to -1, so the first cycle always sends the log. A
                // missing file has length 0: after borrar_errores deletes the log, the size
                // differs once and an empty log is sent, since readErrorLog returns "" for a
                // missing file.
                if (forzarErrores || getPrefs(context).getLong("enlace_errores_tam", -1)
                        != errorLogFile(context).length()) {
                    payload.put("errores", readErrorLog(context));
                    // The size stored here is the one used for the comparison in the next cycle.
                    getPrefs(context).edit().putLong("enlace_errores_tam",
                            errorLogFile(context).length()).apply();
                }
                JSONObject r = sendRequest(getConnectorUrl(context) + "/tv/reporte", "POST",
                        "application/json", payload.toString().getBytes(StandardCharsets.UTF_8), getLinkKey(context));
                // A reply flagged as unlinked clears the link and stops, so nothing else in that
                // reply is applied.
                if (r.optBoolean("desvinculada")) {
                    unlink(context);
                    return;
                }
                // The connector's error is kept for display and the rest of the reply is ignored.
                // lastSyncMillis is not refreshed on this path.
                if (r.has("error")) {
                    getPrefs(context).edit().putString("enlace_error", r.optString("error")).apply();
                    return;
                }
                lastSyncMillis = System.currentTimeMillis();
                getPrefs(context).edit()
                        .putLong("enlace_ultimo", System.currentTimeMillis())
                        .putString("enlace_error", "")
                        .putString("enlace_nombre", r.optString("nombre", getPrefs(context).getString("enlace_nombre", "")))
                        .apply();
                // The TMDB key is overwritten only when the reply carries a non-empty value. A
                // missing or empty field keeps the local key.
                String tmdbGestionado = r.optString("tmdb", "");
                if (!tmdbGestionado.isEmpty()) {
                    getPrefs(context).edit().putString("tmdb", AppSettings.encodeSecret(tmdbGestionado.trim())).apply();
                }
                // Las CARPETAS las decide la central: si trajo su lista se
                // aplica (crear/actualizar por id, borrar las retiradas) y se
                // relanza el escaneo. Sin lista no se toca nada.
                if (r.has("fuentes")) {
                    // The hash passed here is stored by applySources and reported back as
                    // fuentes_sha, so the connector can tell which list the TV last applied.
                    applySources(context, r.optJSONArray("fuentes"), r.optString("fuentes_sha", ""));
                }
                // Los AJUSTES también los decide la central.
                if (r.has("ajustes")) {
                    applySettings(context, r.optString("ajustes_sha", ""), r.optJSONObject("ajustes"));
                }
                // El conector pidió la biblioteca: se sube en este mismo ciclo.
                if (r.optBoolean("pedir_biblioteca")) {
                    // Runs synchronously inside the lock, before any command in the same reply.
                    uploadLibrary(context);
                }
                // Commands run in the order received. Each one posts its own result, and most also
                // post a fresh status, all while the lock is held, so a long scan delays every
                // other cycle.
                JSONArray comandos = r.optJSONArray("comandos");
                for (int i = 0; comandos != null && i < comandos.length(); i++) {
                    runCommand(context, comandos.getJSONObject(i));
                }
            } catch (Exception e) {
                // Network, JSON and status-building failures all end here. String.valueOf stores a
                // null message as the text "null".
                getPrefs(context).edit().putString("enlace_error", String.valueOf(e.getMessage())).apply();
            }
        }
    }

    public static final Object lock = new Object();

    // --- Biblioteca subida a la central ---
    public static long libraryVersion = -1L;
    public static String librarySha = "";
    public static String libraryJson = "";

    /** Caché del sha/JSON de la biblioteca: se recalcula solo al cambiar la BD. */
    public static synchronized void refreshLibraryCache(Context context) throws java.security.NoSuchAlgorithmException, JSONException {
        // The cache is reused only when the version matches and JSON exists. An empty library
        // serialises to "[]", which is not empty, so it is cached too.
        if (libraryVersion == CkastvDatabase.dataVersion && !libraryJson.isEmpty()) {
            return;
        }
        android.database.sqlite.SQLiteDatabase db = CkastvDatabase.getInstance(context).getReadableDatabase();
        JSONArray items = new JSONArray();
        // Only movies with a non-empty file are listed. Short keys: k "p", t name, y year, a file,
        // f source id, g genres (an empty string when NULL).
        try (android.database.Cursor c = db.rawQuery(
                "SELECT nombre, anio, archivo, fuente_id, generos FROM titulo WHERE tipo='pelicula' AND IFNULL(archivo,'')<>'' ORDER BY nombre_orden", null)) {
            while (c.moveToNext()) {
                items.put(new JSONObject().put("k", "p").put("t", c.getString(0)).put("y", c.getInt(1))
                        .put("a", c.getString(2)).put("f", c.getLong(3)).put("g", c.isNull(4) ? "" : c.getString(4)));
            }
        }
        // Episodes are listed with k "e", s season, n number, e episode name, a file, f the
        // series' source and sid the series id. The fixed ORDER BY keeps the JSON deterministic,
        // so the hash changes only when the content does.
        try (android.database.Cursor c = db.rawQuery(
                "SELECT t.nombre, e.temporada, e.numero, e.nombre, e.archivo, t.fuente_id, t.id FROM episodio e JOIN titulo t ON t.id=e.serie_id ORDER BY t.nombre_orden, e.temporada, e.numero", null)) {
            while (c.moveToNext()) {
                items.put(new JSONObject().put("k", "e").put("t", c.getString(0)).put("s", c.getInt(1))
                        .put("n", c.getInt(2)).put("e", c.isNull(3) ? "" : c.getString(3))
                        .put("a", c.getString(4)).put("f", c.getLong(5)).put("sid", c.getLong(6)));
            }
        }
        libraryJson = items.toString();
        // The hash is taken over exactly the string that uploadLibrary sends, so the connector can
        // compare it with biblioteca_sha.
        librarySha = sha256Hex(libraryJson);
        // The version is recorded last: if a query or put throws above, the old version stays and
        // the next call rebuilds.
        libraryVersion = CkastvDatabase.dataVersion;
    }

    public static void uploadLibrary(Context context) {
        try {
            refreshLibraryCache(context);
            // The cached string is parsed back into an array so the payload embeds the items as a
            // JSON array, not as one quoted string.
            org.json.JSONArray enviados = new org.json.JSONArray(libraryJson);
            JSONObject payload = new JSONObject().put("sha", librarySha).put("items", enviados);
            sendRequest(getConnectorUrl(context) + "/tv/biblioteca", "POST", "application/json",
                    payload.toString().getBytes(StandardCharsets.UTF_8), getLinkKey(context));
        } catch (Exception e) {
            // Failures are logged rather than thrown, so the sync cycle that asked for the upload
            // goes on to its commands.
            CastvUi.logError(context, "subir biblioteca al conector", e);
        }
    }

    // --- Captura de pantalla ---

    /** Sube la captura al conector en segundo plano, sin bloquear la UI. */
    public static void uploadCapture(Context context, final byte[] png) {
        // Captures under 500 bytes or over 300000 bytes are dropped without notice, as they are
        // when the TV is not linked.
        if (!isLinked(context) || png == null || png.length < 500 || png.length > 300000) {
            return;
        }
        final Context app = context.getApplicationContext();
        new Thread(new TaskRunnable2(app, png, 14), "castv-captura").start();
    }

    public static File errorLogFile(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and the log then
        // falls back to internal storage.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, "castv-errores.txt");
    }

    public static String readErrorLog(Context context) {
        File file = errorLogFile(context);
        if (!file.exists()) {
            return "";
        }
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r")) {
            // Example: a 100000-byte log is read from offset 60000, giving 40000 bytes, while a
            // 1000-byte log is read whole from offset 0.
            long from = Math.max(0, raf.length() - 40000); // los últimos ~40 KB bastan
            raf.seek(from);
            // The int cast cannot overflow because at most 40000 bytes remain after the seek.
            byte[] data = new byte[(int) (raf.length() - from)];
            raf.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** Estado de la TV para el panel de la central. */
    public static JSONObject buildStatus(Context context) throws java.security.NoSuchAlgorithmException, JSONException {
        AppSettings settings = new AppSettings(context, 0);
        JSONObject state = new JSONObject();
        state.put("version", "2.4.2").put("version_code", 20402)
                .put("modelo", getDeviceModel()).put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");

        // Memory is reported in MiB by integer division, so 2147483648 bytes becomes 2048.
        ActivityManager am = context.getSystemService(ActivityManager.class);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            state.put("memoria_mb", new JSONObject()
                    .put("total", mi.totalMem / 1048576).put("libre", mi.availMem / 1048576)
                    .put("baja", mi.lowMemory));
        }
        // Free space is measured on the volume that holds internal files, which is also where
        // downloadUpdate stores packages.
        StatFs stat = new StatFs(context.getFilesDir().getPath());
        state.put("espacio_libre_mb", stat.getAvailableBytes() / 1048576);

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // No manager, no active network or no capabilities all report "sin red". Ethernet is
        // checked before Wi-Fi, so a network with both transports reports "ethernet".
        Network net = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities nc = net == null ? null : cm.getNetworkCapabilities(net);
        state.put("red", nc == null ? "sin red"
                : nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                : nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : "otra");

        JSONArray sources = new JSONArray();
        for (SmbSource s : CkastvDatabase.getInstance(context).getSources()) {
            // Passwords are never included; only whether a user name is set goes out, as
            // con_usuario. Protocol and SMB1 reason come from NasClient's maps by source id, or
            // are "" when no entry exists.
            sources.put(new JSONObject().put("id", s.id).put("nombre", s.name).put("servidor", s.host)
                    .put("compartido", s.share).put("ruta", s.path).put("tipo", s.type)
                    .put("smb1_permitido", s.useSmb1).put("con_usuario", !s.user.isEmpty())
                    .put("protocolo", NasClient.dialects.containsKey(s.id) ? NasClient.dialects.get(s.id) : "")
                    .put("motivo_smb1", NasClient.errorReasons.containsKey(s.id)
                            ? NasClient.errorReasons.get(s.id) : ""));
        }
        // Protocolos SMB en uso, sin repetir y en orden.
        state.put("nas", new JSONObject().put("fuentes", sources)
                .put("velocidad_mbs", Math.round(NasClient.throughput * 10.0) / 10.0)
                .put("protocolo", String.join(" y ", new java.util.TreeSet<>(NasClient.dialects.values()))));

        long now = System.currentTimeMillis();
        SQLiteDatabase db = CkastvDatabase.getInstance(context).getReadableDatabase();
        JSONObject library = new JSONObject();
        // The active profile is matched on categoryId, with the first profile as fallback. get(0)
        // throws on an empty list, and the caller's catch records that as the link error.
        int profile = CastvUi.getPrefs(context).getInt("perfil_activo", 0);
        Category activeProfile = null;
        for (Category p : CastvUi.loadProfiles(context)) {
            if (p.categoryId == profile) {
                activeProfile = p;
                break;
            }
        }
        if (activeProfile == null) {
            activeProfile = CastvUi.loadProfiles(context).get(0);
        }
        boolean familyFilter = activeProfile.familyFilter;
        int movies, series, episodes;
        // Three subqueries give all totals in one row. Unlike the library cache, these counts
        // include movies without a file.
        try (android.database.Cursor c = db.rawQuery(
                "SELECT (SELECT COUNT(*) FROM titulo WHERE tipo='pelicula'), (SELECT COUNT(*) FROM titulo WHERE tipo='serie'), (SELECT COUNT(*) FROM episodio)", null)) {
            c.moveToFirst();
            movies = c.getInt(0);
            series = c.getInt(1);
            episodes = c.getInt(2);
        }
        library.put("peliculas", movies).put("series", series).put("episodios", episodes);
        state.put("biblioteca", library);
        SharedPreferences settingsPrefs = settings.prefs;
        state.put("escaneo", new JSONObject()
                .put("ultimo", settingsPrefs.getLong("ultimo_escaneo", 0))
                .put("cada_horas", settingsPrefs.getInt("escaneo_horas", 6))
                .put("resultado", getPrefs(context).getString("ultimo_escaneo_resumen", ""))
                .put("corriendo", SyncManager.scanning.get()));
        // Each setting reports its default when unset, so the panel always gets a value.
        JSONObject preferences = new JSONObject()
                .put("tema", settingsPrefs.getString("tema", "elvarix_claro"))
                .put("acento", settings.getAccentColor())
                .put("iconos", settingsPrefs.getString("estilo_apps", "banner"))
                .put("vista_listas", settingsPrefs.getString("lista_vista", "portadas"))
                .put("orden_listas", settingsPrefs.getString("lista_orden", "titulo"))
                .put("formato_video", settingsPrefs.getString("formato_video", "auto"))
                .put("fondo", settingsPrefs.getString("fondo", "mosaico"))
                .put("motor", settingsPrefs.getString("motor", "vlc"))
                .put("perfil", settings.getProfileName())
                .put("perfiles", CastvUi.loadProfiles(context).size())
                .put("dock", String.join(",", settings.getDockApps()));
        java.util.List<String> shelves = new java.util.ArrayList<>();
        for (String id : settings.getShelves()) {
            // Shelf order is kept and hidden shelves get a "-" prefix, so shelves a and b with b
            // hidden give "a,-b".
            shelves.add(settings.isShelfVisible(id) ? id : "-" + id);
        }
        state.put("ajustes", preferences.put("cintas", String.join(",", shelves)));
        // The key is decoded only to test whether it is present and to hash it; only its SHA-256
        // is sent.
        String tmdb = AppSettings.decodeSecret(settingsPrefs.getString("tmdb", ""));
        state.put("tmdb_configurado", !tmdb.isEmpty());
        // Huellas SHA-256 en lugar de los valores mismos.
        state.put("tmdb_sha256", tmdb.isEmpty() ? "" : sha256Hex(tmdb));
        // Both hashes are read from the same file that getPrefs uses, where applySources and
        // applySettings write them.
        state.put("fuentes_sha", context.getSharedPreferences("ckastv", Context.MODE_PRIVATE)
                .getString("enlace_fuentes_sha", ""));
        state.put("ajustes_sha", context.getSharedPreferences("ckastv", Context.MODE_PRIVATE)
                .getString("enlace_ajustes_sha", ""));
        // SHA de la biblioteca local; vacío si no se pudo calcular.
        String librarySha = "";
        // If the cache cannot be rebuilt, the hash stays "" and the report still goes out.
        try {
            refreshLibraryCache(context);
            // The class name is needed here because the local variable of the same name hides the
            // static field.
            librarySha = ConnectorLink.librarySha;
        } catch (Exception ignored) {
        }
        state.put("biblioteca_sha", librarySha);
        // Lo que se está viendo y las estadísticas de reproducción.
        state.put("viendo", PlaybackControl.status);
        state.put("reproduccion", new JSONObject()
                .put("pausas_total", getPrefs(context).getInt("repro_pausas", 0))
                .put("ultima_pausa", getPrefs(context).getString("repro_ultima_pausa", ""))
                .put("ultima_pausa_fecha", getPrefs(context).getLong("repro_ultima_pausa_fecha", 0))
                .put("ultimo_video", getPrefs(context).getString("repro_ultimo", ""))
                .put("velocidad_nas_mbs", Math.round(NasClient.throughput * 10.0) / 10.0));

        // getPendingUpdate revalidates the package on every call and may clear an invalid pending
        // update as a side effect of building the status.
        String[] pend = getPendingUpdate(context);
        state.put("actualizacion_pendiente", pend == null ? "" : pend[0]);
        return state;
    }

    /** Ajustes de texto que la central puede fijar; cada valor se valida con un patrón. */
    public static final String[] AJUSTES_ENTEROS = new String[]{"tema", "formato_video", "motor",
            "estilo_apps", "lista_vista", "lista_orden", "fondo"};

    public static void applySettings(Context context, String sha, JSONObject ajustes) {
        if (ajustes == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("ckastv", Context.MODE_PRIVATE);
        for (String clave : AJUSTES_ENTEROS) {
            String valor = ajustes.optString(clave, "");
            // An unchanged value is skipped, so a repeated list does not bump "rev" again.
            if (valor.equals(prefs.getString(clave, null))) continue;
            // Example: "elvarix_claro" is accepted, while "Oscuro" is rejected for its capital
            // letter, and so is any value over 30 characters.
            if (!valor.isEmpty() && valor.matches("[a-z0-9_:]{1,30}")) {
                prefs.edit().putString(clave, valor).apply();
                // Sube la revisión de los ajustes.
                prefs.edit().putInt("rev", prefs.getInt("rev", 0) + 1).apply();
            }
        }
        // Only 1 to 48 hours is applied. A missing value, 0, a negative number or anything over 48
        // leaves the interval unchanged.
        int horas = ajustes.optInt("escaneo_horas", 0);
        if (horas > 0 && horas <= 48) {
            prefs.edit().putInt("escaneo_horas", horas).apply();
            mx.elvarix.ckastv.EscaneoJob.scheduleScan(context);
        }
        // The hash is stored even when no key was accepted, so the connector sees this list as
        // applied.
        context.getSharedPreferences("ckastv", Context.MODE_PRIVATE).edit()
                .putString("enlace_ajustes_sha", sha).apply();
    }

    public static void applySources(Context context, JSONArray fuentes, String sha) {
        if (fuentes == null) {
            return;
        }
        try {
            CkastvDatabase db = CkastvDatabase.getInstance(context);
            // Maps each central id, as a string, to a local source id. Every local id already in
            // the map is reserved, so matching by location cannot adopt a row that belongs to
            // another central entry.
            JSONObject mapa = new JSONObject(getPrefs(context).getString("enlace_fuentes_mapa", "{}"));
            JSONObject nuevoMapa = new JSONObject();
            java.util.ArrayList<SmbSource> actuales = db.getSources();
            boolean cambio = false;
            java.util.Set<Long> reservadas = new java.util.HashSet<>();
            java.util.Iterator<String> asignadas = mapa.keys();
            while (asignadas.hasNext()) {
                reservadas.add(mapa.optLong(asignadas.next()));
            }
            for (int i = 0; i < fuentes.length(); i++) {
                JSONObject f = fuentes.getJSONObject(i);
                // A missing id reads as 0, so all entries without an id share the key "0".
                String idCentral = String.valueOf(f.optLong("id"));
                long idLocal = mapa.optLong(idCentral, 0);
                SmbSource actual = null;
                // The loop does not stop at a match; if several rows match, the last one wins.
                for (SmbSource s : actuales) {
                    if (s.id == idLocal) {
                        actual = s;
                    }
                }
                // Mapa perdido/reinstalación: la identidad real es servidor,
                // compartido y ruta normalizada. Un registro previamente
                // adoptado se excluye para que dos carpetas con el mismo nombre
                // apunten a filas distintas.
                String ruta = f.optString("ruta", "").replace('\\', '/').replaceAll("^/+|/+$", "");
                if (actual == null) {
                    for (SmbSource s : actuales) {
                        String rutaActual = s.path == null ? "" : s.path.replace('\\', '/').replaceAll("^/+|/+$", "");
                        // Host, share and path are compared ignoring case. Reserved rows are
                        // skipped, and the last unreserved match wins.
                        if (s.host.equalsIgnoreCase(f.optString("servidor"))
                                && s.share.equalsIgnoreCase(f.optString("compartido"))
                                && rutaActual.equalsIgnoreCase(ruta)
                                && !reservadas.contains(s.id)) {
                            actual = s;
                        }
                    }
                }
                SmbSource s = new SmbSource();
                // An id of 0 marks a row that matched nothing locally.
                s.id = actual == null ? 0 : actual.id;
                s.name = f.optString("nombre");
                s.type = "series".equals(f.optString("tipo")) ? "series" : "peliculas";
                s.host = f.optString("servidor");
                s.share = f.optString("compartido");
                s.path = ruta;
                s.user = f.optString("usuario", "");
                s.password = f.optString("clave", "");
                // smb1 defaults to 1, so SMB1 is allowed when the connector omits the field.
                s.useSmb1 = f.optInt("smb1", 1) == 1;
                // Solo se guarda si es nueva o cambió algo.
                if (actual == null || !actual.name.equals(s.name) || !actual.type.equals(s.type)
                        || !actual.host.equals(s.host) || !actual.share.equals(s.share)
                        || !String.valueOf(actual.path).equals(s.path)
                        || !actual.user.equals(s.user) || !actual.password.equals(s.password)
                        || actual.useSmb1 != s.useSmb1) {
                    db.saveSource(s);
                    cambio = true;
                }
                // The row is reserved at once, so a later entry in the same list cannot adopt it
                // again.
                nuevoMapa.put(idCentral, s.id);
                reservadas.add(s.id);
            }
            // Old entries missing from the new list are deleted, but only if their row still
            // exists. Rows that were never mapped are never deleted here.
            java.util.Iterator<String> keys = mapa.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                if (!nuevoMapa.has(k) && db.getSource(mapa.optLong(k)) != null) {
                    db.deleteSource(mapa.optLong(k));
                    cambio = true;
                }
            }
            // The new map and hash are saved even when no row changed, replacing the old map
            // entirely.
            getPrefs(context).edit()
                    .putString("enlace_fuentes_mapa", nuevoMapa.toString())
                    .putString("enlace_fuentes_sha", sha)
                    .apply();
            // The NAS caches are cleared and a rescan started only when a row was saved or
            // deleted.
            if (cambio) {
                // Se limpian los cachés del NAS y se relanza el escaneo.
                NasClient.clearCaches();
                final Context app = context.getApplicationContext();
                new Thread(new BackgroundTask(app, 1), "castv-escaneo-central").start();
            }
        } catch (Exception e) {
            CastvUi.logError(context, "carpetas del conector", e);
        }
    }

    public static void runCommand(Context context, JSONObject cmd) {
        // The id is echoed in the result so the connector can match it to its command.
        long id = cmd.optLong("id");
        String tipo = cmd.optString("tipo");
        JSONObject args = cmd.optJSONObject("args");
        String resultado;
        boolean ok = false;
        try {
            switch (tipo) {
                case "escanear_completo":
                case "escanear": {
                    // scan returns null when a scan is already running, and that case counts as
                    // success.
                    ScanSummary s = SyncManager.scan(context, "escanear_completo".equals(tipo),
                            null);
                    if (s == null) {
                        resultado = "Ya había un escaneo en curso.";
                        ok = true;
                        break;
                    }
                    resultado = s.summary()
                            + (s.warnings.isEmpty() ? "" : " · " + String.join(" | ", s.warnings));
                    // El escaneo cuenta como exitoso solo si no dejó errores.
                    ok = s.warnings.isEmpty();
                    break;
                }
                case "diagnostico": {
                    // El informe se arma con la bandera activa y se apaga al terminar.
                    CastvUi.diagnosticsRunning = true;
                    try {
                        resultado = CastvUi.buildDiagnosticsReport(context);
                    } finally {
                        CastvUi.diagnosticsRunning = false;
                    }
                    ok = true;
                    break;
                }
                case "reportar": {
                    resultado = "Estado enviado.";
                    ok = true;
                    break;
                }
                case "borrar_errores": {
                    // delete returns false when the file is absent or cannot be removed, and both
                    // cases give the same message.
                    resultado = errorLogFile(context).delete() ? "Bitácora borrada." : "No había bitácora.";
                    ok = true;
                    break;
                }
                case "actualizar": {
                    resultado = downloadUpdate(context, args);
                    // Success is judged by the "Lista" prefix, which only the final return of
                    // downloadUpdate carries.
                    ok = resultado.startsWith("Lista");
                    break;
                }
                case "reproducir": case "pausa": case "reanudar":
                case "adelantar": case "atrasar": case "detener":
                    resultado = PlaybackControl.execute(context, tipo, args);
                    // Playback commands count as failed when their message starts with "No".
                    ok = !resultado.startsWith("No");
                    break;
                // An unknown type keeps ok false and reports the type back.
                default:
                    resultado = "Comando desconocido: " + tipo;
            }
        } catch (Throwable e) {
            resultado = "Error: " + e;
            CastvUi.logError(context, "comando " + tipo, e);
        }
        // Failures to post the result or the follow-up status are ignored, and the command is not
        // retried.
        try {
            JSONObject res = new JSONObject().put("id", id).put("ok", ok).put("resultado", resultado);
            sendRequest(getConnectorUrl(context) + "/tv/resultado", "POST", "application/json",
                    res.toString().getBytes(StandardCharsets.UTF_8), getLinkKey(context));
            // Tras cada comando (salvo "reportar") se manda también el estado actualizado.
            if (!"reportar".equals(tipo)) {
                JSONObject rep = new JSONObject().put("estado", buildStatus(context));
                sendRequest(getConnectorUrl(context) + "/tv/reporte", "POST", "application/json",
                        rep.toString().getBytes(StandardCharsets.UTF_8), getLinkKey(context));
            }
        } catch (Exception ignored) {
        }
    }

    // --- Actualización desde la central ---

    /** Descarga (fijada por versión + SHA-256), valida el paquete y deja la instalación en confirmación. */
    public static String downloadUpdate(Context context, JSONObject args) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        if (args == null) {
            return "Faltan datos.";
        }
        long codigo = args.optLong("version_code");
        // A version_code of 20402 or lower is refused, and a missing one reads as 0, so it is
        // refused too; 20500 would go ahead.
        if (codigo <= 20402L) {
            return "Esta TV ya tiene 2.4.2 (igual o más nueva).";
        }
        String url = args.optString("url");
        if (!url.startsWith(getConnectorUrl(context) + "/")) {
            return "La dirección de descarga no es del conector.";
        }
        // Downloads go to the .tmp file first, so a failed download never replaces a package that
        // is already pending.
        java.io.File pendiente = new java.io.File(context.getFilesDir(), "castv-pendiente.apk");
        java.io.File temporal = new java.io.File(context.getFilesDir(), "castv-pendiente.apk.tmp");
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(60000);
        con.setRequestProperty("Authorization", "Bearer " + getLinkKey(context));
        // The hash is computed while streaming, so the file is never read a second time.
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        try {
            if (con.getResponseCode() != 200) {
                return "El conector respondió " + con.getResponseCode() + " al descargar.";
            }
            try (java.io.InputStream in = con.getInputStream();
                 java.io.OutputStream out = new java.io.FileOutputStream(temporal)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                int leido;
                while ((leido = in.read(buffer)) > 0) {
                    out.write(buffer, 0, leido);
                    sha.update(buffer, 0, leido);
                    total += leido;
                    // The limit is 60 MiB, which is 62914560 bytes, counted as the data arrives.
                    if (total > 60L * 1048576) {
                        return "El archivo es demasiado grande.";
                    }
                }
            }
        } finally {
            con.disconnect();
        }
        // The hex is lowercase and compared ignoring case. A missing sha256 argument is "", which
        // never matches, so the download is refused.
        StringBuilder digest = new StringBuilder();
        for (byte b : sha.digest()) {
            digest.append(String.format(Locale.ROOT, "%02x", b));
        }
        if (!digest.toString().equalsIgnoreCase(args.optString("sha256"))) {
            temporal.delete();
            return "El SHA-256 no coincide: descarga dañada.";
        }
        // validateUpdate returns null when the package is accepted, and otherwise the reason that
        // is sent back to the connector.
        String rechazo = ActualizarActivity.validateUpdate(context, temporal);
        if (rechazo != null) {
            temporal.delete();
            return rechazo;
        }
        // Any previous package is deleted first so the rename can put the new one in its place.
        pendiente.delete();
        if (!temporal.renameTo(pendiente)) {
            return "No se pudo guardar la actualización.";
        }
        // getPendingUpdate needs both entries and an existing file before it reports anything.
        getPrefs(context).edit()
                .putString("enlace_pend_version", args.optString("version"))
                .putString("enlace_pend_archivo", pendiente.getPath())
                .apply();
        new AppSettings(context, 0).putString("enlace_aviso",
                String.valueOf(System.currentTimeMillis()));
        // Offers the update at once if the main screen is showing and nothing is playing;
        // otherwise a later call has to offer it.
        maybeInstallUpdate(context);
        return "Lista para instalar " + args.optString("version") + ": la TV muestra el aviso en el inicio para confirmar.";
    }

    /** Lanza la instalación de la actualización pendiente, si la hay y corresponde. */
    public static void maybeInstallUpdate(Context context) {
        // pend[0] is the version and pend[1] the file path.
        String[] pend = getPendingUpdate(context);
        if (pend == null) {
            return;
        }
        // No durante la reproducción ni con la pantalla principal en segundo
        // plano; cada versión se ofrece una sola vez.
        if (ReproductorActivity.isActive || !MainActivity.isResumed) {
            return;
        }
        // The flag is keyed by version and set before the thread starts, so two close calls cannot
        // both start an install. The code here never removes it.
        String visto = "enlace_auto_" + pend[0];
        if (getPrefs(context).getBoolean(visto, false)) {
            return;
        }
        getPrefs(context).edit().putBoolean(visto, true).apply();
        final Context app = context.getApplicationContext();
        new Thread(new TaskRunnable2(app, pend, 13), "castv-instalar").start();
    }

    public static String[] getPendingUpdate(Context context) {
        String version = getPrefs(context).getString("enlace_pend_version", "");
        String archivo = getPrefs(context).getString("enlace_pend_archivo", "");
        // Missing prefs entries or a file that no longer exists mean there is no pending update.
        if (version.isEmpty() || archivo.isEmpty() || !new java.io.File(archivo).exists()) {
            return null;
        }
        // The package is revalidated on every call, and an invalid one is deleted and its entries
        // cleared.
        if (ActualizarActivity.validateUpdate(context, new java.io.File(archivo)) != null) {
            clearPendingUpdate(context);
            return null;
        }
        return new String[]{version, archivo};
    }

    public static void clearPendingUpdate(Context context) {
        String archivo = getPrefs(context).getString("enlace_pend_archivo", "");
        if (!archivo.isEmpty()) {
            new java.io.File(archivo).delete();
        }
        getPrefs(context).edit().remove("enlace_pend_version").remove("enlace_pend_archivo").apply();
    }

    /** La central dejó de tener este aparato: olvidar el vínculo. */
    public static void unlink(Context context) {
        // URL, key, name and last-sync time are removed. The sources map and the stored hashes
        // remain.
        getPrefs(context).edit()
                .remove("enlace_url").remove("enlace_llave").remove("enlace_nombre").remove("enlace_ultimo")
                .apply();
        clearPendingUpdate(context);
        // Runs after the removal, so the reschedule sees the TV as unlinked.
        EnlaceJob.scheduleJob(context);
    }

    // --- HTTP desde la TV (solo HTTPS saliente) ---

    public static JSONObject sendRequest(String url, String method, String contentType, byte[] body, String authKey) throws java.io.IOException, JSONException {
        // The check happens before any connection opens. SecurityException is unchecked, so
        // callers' catch (Exception) blocks record it like any other failure.
        if (!url.startsWith("https://")) {
            throw new SecurityException("Solo HTTPS");
        }
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(12000);
        con.setReadTimeout(30000);
        con.setRequestMethod(method);
        con.setRequestProperty("Accept", "application/json");
        con.setRequestProperty("User-Agent", "CASTV/2.4.2");
        // Only linkConnector passes null here, because it runs before a key exists.
        if (authKey != null) {
            con.setRequestProperty("Authorization", "Bearer " + authKey);
        }
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body);
            }
        }
        try {
            // Con HTTP 400 o más el cuerpo llega por el flujo de error.
            boolean rechazo = con.getResponseCode() >= 400;
            InputStream in = rechazo ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream s = in) {
                    byte[] buffer = new byte[16384];
                    int n;
                    // Reading stops once 2,000,000 bytes are buffered. The last chunk can push the
                    // total past that by up to 16383 bytes.
                    while ((n = s.read(buffer)) > 0 && bytes.size() < 2_000_000) {
                        bytes.write(buffer, 0, n);
                    }
                }
            }
            // An empty or non-JSON body fails to parse and becomes an error that carries the
            // status code, such as "HTTP 502".
            String text = bytes.toString("UTF-8");
            try {
                JSONObject reply = new JSONObject(text);
                // A rejected request whose JSON body carries no "error" is still a failure.
                if (rechazo && !reply.has("error")) reply.put("error", "El conector respondió HTTP " + con.getResponseCode() + ".");
                return reply;
            } catch (Exception e) {
                return new JSONObject().put("error", "Respuesta inesperada del conector (HTTP " + con.getResponseCode() + ").");
            }
        } finally {
            con.disconnect();
        }
    }

    public static String getDeviceModel() {
        String modelo = Build.MANUFACTURER + " " + Build.MODEL;
        // The model string is capped at 120 characters.
        return modelo.length() > 120 ? modelo.substring(0, 120) : modelo;
    }

    public static String sha256Hex(String text) throws java.security.NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        // Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}

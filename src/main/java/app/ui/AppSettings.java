/*
 * The app's settings over the "ckastv" preferences (kind 0): accent, profile name, dock and
 * featured apps, the order and visibility of the 14 home shelves, and the reversible encoding of
 * stored keys. Every write through putString or refresh bumps the int "rev" the home screen
 * watches. Kind 1 is the artwork store: images copied from the NAS or downloaded into filesDir/arte.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import jcifs.smb.SmbFile;

public class AppSettings {

    /** The 14 home shelves in their default order. */
    public static final String[] SHELVES = {"continuar", "destacadas", "p_nuevas", "s_nuevas", "e_nuevos",
        "p_mejores", "p_sinver", "s_sinver", "p_azar", "s_azar", "colecciones", "p_generos", "s_generos", "apps"};

    private static final String[] SHELF_LABELS = {"Continuar viendo", "Tus apps de video",
        "Películas · Lo nuevo", "Series · Lo nuevo", "Series · Episodios nuevos", "Mejor calificadas",
        "Películas · Sin mirar", "Series · Sin empezar", "Películas · Al azar", "Series · Al azar",
        "Colecciones", "Géneros · Películas", "Géneros · Series", "Todas las apps"};

    /** Marks a stored value written by encodeSecret. */
    private static final String SECRET_PREFIX = "c1:";

    public final Context context;
    public final SharedPreferences prefs;
    /** Artwork store (kind 1). */
    public final File cacheDir;

    public AppSettings(Context context, int kind) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = context.getSharedPreferences("ckastv", Context.MODE_PRIVATE);
        this.cacheDir = new File(context.getFilesDir(), "arte");
    }

    /** Tells the home screen that settings changed. */
    public void refresh() {
        prefs.edit().putInt("rev", prefs.getInt("rev", 0) + 1).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
        refresh();
    }

    /** "" means the theme's own accent; the old preset accents also give "". */
    public String getAccentColor() {
        String accent = prefs.getString("acento", "");
        return accent.matches("(?i)#(FF4F81|3DD9EB|F2B33D|7C5CFF)") ? "" : accent;
    }

    public String getProfileName() {
        String name = prefs.getString("perfil_nombre", "");
        return name == null ? "" : name;
    }

    public ArrayList<String> getDockApps() {
        return split(prefs.getString("dock", ""));
    }

    /** The featured video apps ("destacadas"). */
    public ArrayList<String> getVideoApps() {
        return split(prefs.getString("destacadas", ""));
    }

    private static ArrayList<String> split(String joined) {
        ArrayList<String> out = new ArrayList<>();
        for (String s : (joined == null ? "" : joined).split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** All 14 shelves in the stored order; unknown keys are dropped and missing ones appended. */
    public ArrayList<String> getShelves() {
        ArrayList<String> order = new ArrayList<>();
        for (String key : split(prefs.getString("cintas", ""))) {
            String bare = key.startsWith("-") ? key.substring(1) : key;
            if (Arrays.asList(SHELVES).contains(bare) && !order.contains(bare)) {
                order.add(bare);
            }
        }
        for (String key : SHELVES) {
            if (!order.contains(key)) {
                order.add(key);
            }
        }
        return order;
    }

    public boolean isShelfVisible(String key) {
        return !split(prefs.getString("cintas", "")).contains("-" + key);
    }

    /** Stored as one list in order, hidden keys with a "-" prefix ("a,-b"). */
    public void saveShelfOrder(ArrayList<String> order, ArrayList<String> hidden) {
        ArrayList<String> out = new ArrayList<>();
        for (String key : order) {
            out.add(hidden.contains(key) ? "-" + key : key);
        }
        putString("cintas", String.join(",", out));
    }

    public static String shelfLabel(String key) {
        int i = Arrays.asList(SHELVES).indexOf(key);
        return i < 0 ? key : SHELF_LABELS[i];
    }

    public static String encodeSecret(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return SECRET_PREFIX + Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Reverses encodeSecret; a value not in encoded form comes back as is. */
    public static String decodeSecret(String stored) {
        if (stored == null) {
            return "";
        }
        if (stored.startsWith(SECRET_PREFIX)) {
            try {
                return new String(Base64.decode(stored.substring(SECRET_PREFIX.length()), Base64.NO_WRAP),
                        StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                return stored.trim();
            }
        }
        return stored.trim();
    }

    /** The stored TMDB key or token, decoded, without spaces or quotes around it. */
    public static String normalizeApiKey(String stored) {
        String key = decodeSecret(stored);
        while (key.length() > 1 && (key.startsWith("\"") || key.startsWith("'"))) {
            key = key.substring(1).trim();
        }
        while (key.length() > 0 && (key.endsWith("\"") || key.endsWith("'"))) {
            key = key.substring(0, key.length() - 1).trim();
        }
        return key;
    }

    /** Copies an image from the NAS into the store; "file://" path, or "" on failure. */
    public String artworkFromFile(SmbFile file, int maxPx) {
        try {
            File out = artworkFile(file.getCanonicalPath() + "@" + maxPx);
            if (!out.exists()) {
                byte[] data = NasClient.readBytes(file, 20 << 20);
                if (data == null || data.length == 0) {
                    return "";
                }
                write(out, data);
            }
            return "file://" + out.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    /** Downloads an image into the store; "file://" path, or "" on failure. */
    public String artworkFromUrl(int maxPx, String url) {
        if (url == null || !url.startsWith("http")) {
            return "";
        }
        try {
            File out = artworkFile(url + "@" + maxPx);
            if (!out.exists()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(15000);
                try {
                    if (conn.getResponseCode() != 200) {
                        return "";
                    }
                    try (InputStream in = conn.getInputStream()) {
                        write(out, in.readAllBytes());
                    }
                } finally {
                    conn.disconnect();
                }
            }
            return "file://" + out.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    private File artworkFile(String source) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(source.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte b : digest) {
            name.append(String.format("%02x", b));
        }
        cacheDir.mkdirs();
        return new File(cacheDir, name + ".jpg");
    }

    private static void write(File out, byte[] data) throws Exception {
        File tmp = new File(out.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tmp)) {
            stream.write(data);
        }
        if (!tmp.renameTo(out)) {
            tmp.delete();
            throw new java.io.IOException("no se pudo guardar " + out);
        }
    }
}

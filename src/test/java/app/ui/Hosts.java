package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers: the stand-in hosts (stubs/up), waiting for the app's threads, dialog fields. */
public final class Hosts {
    public static final String NAS = "127.0.0.1:4445";
    public static final String CONECTOR = "https://localhost:8443";
    public static final String TMDB_KEY = "828036bb3eca7e21b7c371138e961be9";

    /** Each test starts with a new database and no open NAS sessions (both are kept in statics). */
    public static void fresh() {
        CkastvDatabase.instance = null;
        NasClient.clearCaches();
    }

    /** Runs the main looper until done holds; the app's worker threads post their results to it. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static SmbSource source(String type, String share, String user, String password) {
        SmbSource s = new SmbSource();
        s.name = share;
        s.type = type;
        s.host = NAS;
        s.share = share;
        s.user = user;
        s.password = password;
        s.useSmb1 = false;
        return s;
    }

    /** The latest dialog's text fields, in order, after typing the given texts into them. */
    public static AlertDialog fill(String... texts) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<EditText> fields = new ArrayList<>();
        collect(d.getWindow().getDecorView(), fields);
        for (int i = 0; i < texts.length; i++) if (texts[i] != null) fields.get(i).setText(texts[i]);
        return d;
    }

    static void collect(View v, ArrayList<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Presses a dialog button; the dialog delivers the click through the main looper. */
    public static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String latestDialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : String.valueOf(shadowOf((AlertDialog) d).getTitle());
    }

    /** The conector stand-in's admin paths: POST with a body, GET without. */
    public static JSONObject admin(String path, byte[] body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(CONECTOR + path).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
        }
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return new JSONObject(b.toString("UTF-8"));
        }
    }

    /** What the conector stand-in knows of this TV (found by its device key), or null. */
    public static JSONObject device(android.content.Context c) {
        try {
            org.json.JSONArray devs = admin("/admin/estado", (String) null).getJSONArray("dispositivos");
            for (int i = 0; i < devs.length(); i++)
                if (devs.getJSONObject(i).getString("llave").equals(ConnectorLink.getLinkKey(c))) return devs.getJSONObject(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static JSONObject admin(String path, String json) throws Exception {
        return admin(path, json == null ? null : json.getBytes("UTF-8"));
    }
}

/*
 * Update screen: finds a newer CASTV package on the NAS (UpdateClickListener 0 -> TaskRunnable 4)
 * or through the document picker (UpdateClickListener 1 -> request 7 -> TaskRunnable2 8), checks it
 * with validateUpdate and hands it to the system installer through PackageInstaller. The home's
 * pending-update card and the connector's pushed update use the same installApk.
 */
package mx.elvarix.ckastv;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashSet;

import app.audio.TaskRunnable2;
import app.ui.CastvUi;
import app.ui.ConnectorLink;
import app.ui.UpdateClickListener;

/**
 * Each Context-taking static method here works off the screen, and installApk's callback intent
 * brings the installer's answer back to an ActualizarActivity.
 */
public class ActualizarActivity extends Activity {
    /** Status line; runnables from other threads set it through runOnUiThread. */
    public TextView statusText;

    /**
     * The view tree is built in code. statusText is assigned before the pending-update check and
     * showInstallStatus read it, so neither may move above its assignment.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CastvUi.applyTheme(this);
        CastvUi.installCrashHandler(this);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackground(CastvUi.getBackgroundDrawable());
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(CastvUi.dpToPx(this, 60), CastvUi.dpToPx(this, 26), CastvUi.dpToPx(this, 60), CastvUi.dpToPx(this, 36));
        scrollView.addView(column);
        column.addView(CastvUi.buildSectionHeader(this, "Actualizar CASTV", CastvUi.accentColor));
        // 2.4.2 also appears in validateUpdate, with code 20402 as its fallback, so a version
        // change must touch both places.
        column.addView(CastvUi.createTextView(this, "Versión instalada: 2.4.2", 16.0f, 500, CastvUi.textColor, false));
        column.addView(CastvUi.createTextView(this, "Copia castv-x.y.z.apk a la carpeta CASTV (o CKASTV) de tu NAS, o elígelo desde una USB", 14.0f, 400, CastvUi.textMutedColor, false));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setPadding(0, CastvUi.dpToPx(this, 18), 0, CastvUi.dpToPx(this, 18));
        TextView nas = CastvUi.createButton(this, "Buscar en el NAS", CastvUi.accentColor, true);
        nas.setOnClickListener(new UpdateClickListener(this, 0));
        buttons.addView(nas, CastvUi.buttonParams(this));
        TextView file = CastvUi.createButton(this, "Elegir archivo (USB)…", CastvUi.accentColor, false);
        file.setOnClickListener(new UpdateClickListener(this, 1));
        buttons.addView(file, CastvUi.buttonParams(this));
        column.addView(buttons);
        statusText = CastvUi.createTextView(this, "", 15.0f, 500, CastvUi.textColor, false);
        column.addView(statusText);
        setContentView(scrollView);
        // Focus is requested after setContentView, once the button is attached, so a remote's
        // D-pad starts on the NAS search.
        nas.requestFocus();
        // getPendingUpdate's first element is the pending version name; the connector test reads
        // 2.5.0 there after a download.
        String[] pending = ConnectorLink.getPendingUpdate(this);
        if (pending != null) statusText.setText("Hay una actualización del conector lista: " + pending[0]);
        // When the installer callback starts this screen fresh, its status replaces the
        // pending-update line set just above.
        showInstallStatus(getIntent());
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        // Status intents for an already existing instance arrive here instead of through onCreate.
        super.onNewIntent(intent);
        showInstallStatus(intent);
    }

    /** The installer session reports here: either it needs the user's confirmation or it is done. */
    private void showInstallStatus(Intent intent) {
        // Launches for any other action return here, such as opening the screen from the settings
        // panel.
        if (intent == null || !"mx.elvarix.ckastv.INSTALAR".equals(intent.getAction())) return;
        // A missing status extra counts as STATUS_FAILURE, so it shows the failure line with
        // whatever message is present.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // For PENDING_USER_ACTION the extra intent is the system confirmation dialog, which
            // must be started for the install to go on.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) startActivity(confirm);
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            statusText.setText(status == PackageInstaller.STATUS_SUCCESS ? "CASTV se actualizó." : "No se instaló: " + message);
        }
    }

    /**
     * Returns true before API 26, where no per-app install permission exists; on 26 and up the app
     * must be allowed to request installs.
     */
    public final boolean ensureInstallPermission() {
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            statusText.setText("Permite que CASTV instale apps y vuelve a intentarlo.");
            try {
                // Opens the unknown-sources page for this package. The user returns and tries
                // again, since false makes the caller stop; a failed launch leaves only the status
                // text.
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {
            }
            return false;
        }
        return true;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 7 is the picker launch; a cancel or an empty result leaves the status
        // unchanged.
        if (requestCode == 7 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            statusText.setText("Leyendo el archivo…");
            // The chosen file is read off the main thread; TaskRunnable2 with code 8 receives the
            // activity and uri.
            new Thread(new TaskRunnable2(this, data.getData(), 8)).start();
        }
    }

    /**
     * Null when the package may be offered: an Android package of this app, with a higher version
     * code than the installed one and the same signer; otherwise the reason. No side effects.
     */
    public static String validateUpdate(Context ctx, File apk) {
        // Covers a null file, a directory and a zero-byte file before PackageManager parses
        // anything.
        if (apk == null || !apk.isFile() || apk.length() == 0) return "No encontré el archivo de la actualización.";
        PackageManager pm = ctx.getPackageManager();
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        PackageInfo candidate = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (candidate == null) return "El archivo no es un paquete de Android válido.";
        if (!ctx.getPackageName().equals(candidate.packageName)) return "El paquete no es CASTV (" + candidate.packageName + ").";
        PackageInfo installed = null;
        try {
            installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        long installedCode = installed != null ? installed.getLongVersionCode() : 20402;
        // Equal codes are refused too: with 20402 installed, 20402 gives the message below while
        // 20500 passes on to the signature check.
        if (candidate.getLongVersionCode() <= installedCode) {
            return "Esta TV ya tiene " + (installed != null && installed.versionName != null ? installed.versionName : "2.4.2") + " (igual o más nueva).";
        }
        // Signers are compared as sets, so order and repeats don't matter; an empty set is refused
        // even if both sides are empty.
        if (installed == null || !signers(installed).equals(signers(candidate)) || signers(candidate).isEmpty()) {
            return "La firma no coincide con la de CASTV.";
        }
        return null;
    }

    /** SHA-256 of each signing certificate, in hex. */
    private static HashSet<String> signers(PackageInfo info) {
        HashSet<String> set = new HashSet<>();
        // Missing signing info gives an empty set, which validateUpdate treats as a mismatch.
        if (info.signingInfo == null || info.signingInfo.getApkContentsSigners() == null) return set;
        try {
            for (Signature signature : info.signingInfo.getApkContentsSigners()) {
                StringBuilder hex = new StringBuilder();
                // Each byte becomes two lowercase hex digits, so a 32-byte digest gives a
                // 64-character string. Any exception ends the loop and returns the hashes
                // collected so far.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) hex.append(String.format("%02x", b));
                set.add(hex.toString());
            }
        } catch (Exception ignored) {
        }
        return set;
    }

    /**
     * Hands the package to the system installer through a PackageInstaller session; the session
     * reports back to this screen (action INSTALAR). Runs on worker threads, with any Context.
     */
    public static String installApk(Context ctx, File apk, boolean validar) {
        // With validar false the file goes to the installer without these checks.
        if (validar) {
            String reason = validateUpdate(ctx, apk);
            if (reason != null) return reason;
        }
        try {
            PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
            // MODE_FULL_INSTALL replaces the whole package; the session id also serves as the
            // PendingIntent request code below.
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = installer.openSession(id);
            // The declared length is the file size; try-with-resources closes both streams before
            // commit, which needs the written data closed.
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("castv.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                // read returns -1 at end of file, ending the loop; fsync flushes the session's
                // bytes before commit.
                for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                session.fsync(out);
            }
            Intent callback = new Intent(ctx, ActualizarActivity.class).setAction("mx.elvarix.ckastv.INSTALAR").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_MUTABLE lets the installer add its status extras to the callback intent;
            // FLAG_UPDATE_CURRENT replaces extras of a matching earlier one.
            session.commit(PendingIntent.getActivity(ctx, id, callback, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            session.close();
            // This only means the install was handed off; the outcome arrives later through
            // showInstallStatus.
            return "Abriendo el instalador de Android…";
        } catch (Exception e) {
            // Any failure in creating, writing or committing the session returns this message with
            // the exception's text.
            return "No se pudo abrir el instalador: " + e.getMessage();
        }
    }
}

/*
 * The player as the connector sees it: the live ReproductorActivity (held weakly), the status
 * PlaybackTicker writes every 500 ms (sent as "viendo"), and the remote playback commands.
 * Failure texts start with "No", which the connector reports as not ok.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

import app.audio.TaskRunnable2;
import mx.elvarix.ckastv.ReproductorActivity;

import org.json.JSONObject;

public final class PlaybackControl {
    /** Set in ReproductorActivity.onCreate and cleared in its onDestroy. */
    public static volatile WeakReference<ReproductorActivity> activity = new WeakReference<>(null);
    public static volatile JSONObject status = new JSONObject();

    /**
     * Runs a command from the sync thread: "reproducir" starts the player on a file of the
     * library; "pausa", "reanudar", "adelantar", "atrasar" and "detener" go to the live player on
     * the main thread (TaskRunnable2 kind 12).
     */
    public static String execute(Context ctx, String tipo, JSONObject args) {
        if ("reproducir".equals(tipo)) {
            JSONObject a = args == null ? new JSONObject() : args;
            String archivo = a.optString("archivo", a.optString("a", ""));
            long fuente = a.optLong("fuente", a.optLong("f", 0L));
            String titulo = a.optString("titulo", a.optString("t", ""));
            if (archivo.isEmpty() || CkastvDatabase.getInstance(ctx).getSource(fuente) == null) {
                return "No encontré ese archivo en la biblioteca.";
            }
            ctx.startActivity(new Intent(ctx, ReproductorActivity.class)
                    .putExtra("archivo", archivo)
                    .putExtra("fuente", fuente)
                    .putExtra("titulo", titulo)
                    .putExtra("subtitulo", a.optString("subtitulo", ""))
                    .putExtra("serie", a.optLong("serie", a.optLong("sid", 0L)))
                    .putExtra("inicio", a.optBoolean("inicio", false))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return "Reproduciendo «" + titulo + "».";
        }
        ReproductorActivity a = activity.get();
        if (a == null || a.isFinishing() || a.player == null) {
            return "No hay nada reproduciéndose.";
        }
        a.runOnUiThread(new TaskRunnable2(a, tipo, 12));
        return "Listo: " + tipo;
    }
}

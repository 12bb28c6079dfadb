/*
 * Drives the player screen's periodic work by having run repost itself on the activity handler.
 * Mode 0 is a 500 ms loop that toggles the skip-intro button and publishes a NowPlaying status
 * snapshot. It also counts ticks in eventCode to pace connector probes, syncs and frame captures.
 * The same loop handles scheduled auto-next, the buffering message and the end-of-episode
 * countdown. Any other mode calls onSlowTick every 10 s. Both branches repost themselves, so a
 * single post starts an unending loop.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;

import java.util.Locale;

import app.playback.DispatchTask;
import mx.elvarix.ckastv.ReproductorActivity;

import org.json.JSONObject;

public final class PlaybackTicker implements Runnable {
    public final ReproductorActivity activity;
    public final int mode;

    public PlaybackTicker(ReproductorActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
        // Mostrar/ocultar el botón de saltar intro.
        if (this.activity.skipIntroButton != null) {
            ReproductorActivity reproductor = this.activity;
            boolean enIntro = false;
            // Only series playback with a ready player and the overlay panel not visible can count
            // as being in the intro; otherwise a shown button is hidden.
            if (reproductor.player != null && reproductor.seriesId > 0
                    && reproductor.player.getPlaybackState() == Player.STATE_READY
                    && reproductor.nextEpisodePanel.getVisibility() != View.VISIBLE) {
                long posicion = reproductor.player.getCurrentPosition();
                long finIntro = reproductor.getIntroOffset();
                // The window runs from 2 s to the stored intro end minus 3 s, or to 4 min when no
                // offset is known, and never past 6 min. Example: offset 90000 gives 2000 <
                // position < 87000; offset 400000 is capped at 360000.
                enIntro = posicion > 2000L
                        && posicion < Math.min(finIntro > 0L ? finIntro - 3000L : 240000L, 360000L);
            }
            if (enIntro && reproductor.skipIntroButton.getVisibility() != View.VISIBLE) {
                reproductor.skipIntroButton.setVisibility(View.VISIBLE);
                // Solo tomar el foco si el controlador del reproductor no está disponible.
                if (!reproductor.playerView.isControllerFullyVisible()) {
                    reproductor.skipIntroButton.requestFocus();
                }
            } else if (!enIntro && reproductor.skipIntroButton.getVisibility() == View.VISIBLE) {
                // Focus is read before hiding because a GONE view loses it; focus is then moved to
                // playerView so it does not drop out of the player.
                boolean conFoco = reproductor.skipIntroButton.hasFocus();
                reproductor.skipIntroButton.setVisibility(View.GONE);
                if (conFoco) {
                    reproductor.playerView.requestFocus();
                }
            }
        }
        if (this.activity.player != null) {
            ReproductorActivity reproductor = this.activity;
            // Estado actual de reproducción; una duración desconocida cuenta como 0.
            String titulo = String.valueOf(reproductor.titleView.getText());
            String detalle = String.valueOf(reproductor.subtitleView.getText());
            long posicion = reproductor.player.getCurrentPosition();
            // The unknown-duration sentinel becomes 0 so the status never reports a huge negative
            // length.
            long duracion = reproductor.player.getDuration() == C.TIME_UNSET
                    ? 0L : reproductor.player.getDuration();
            boolean pausado = !reproductor.player.isPlaying();
            try {
                // The snapshot is rebuilt every tick; a JSON error is swallowed so the rest of the
                // tick still runs.
                PlaybackControl.status = new JSONObject().put("titulo", titulo).put("detalle", detalle)
                        .put("posicion_s", posicion / 1000L)
                        .put("duracion_s", Math.max(0L, duracion / 1000L)).put("pausado", pausado)
                        .put("cuando", System.currentTimeMillis() / 1000L);
            } catch (Exception ignored) {
            }

            // Cada 10 ticks (~5 s) sondea el enlace con el conector.
            reproductor.eventCode++;
            // eventCode advances only on ticks that have a player, so these intervals count player
            // ticks, not wall-clock time.
            if (reproductor.eventCode % 10 == 0) {
                ConnectorLink.startProbe(reproductor);
            }
            // Cada 120 ticks (~1 min) sincroniza si corresponde.
            if (reproductor.eventCode % 120 == 0) {
                ConnectorLink.syncIfDue(reproductor);
            }
            // Desfasado (tick 20 de cada 120): captura el cuadro actual con
            // PixelCopy y lo entrega a FrameCaptureListener.
            if (reproductor.eventCode % 120 == 20
                    && reproductor.player.getPlaybackState() == Player.STATE_READY
                    && ConnectorLink.isLinked(reproductor)
                    && reproductor.videoPath != null) {
                // With vlcLayout present, the SurfaceView inside it is used. Otherwise the player
                // view's surface is used only if it is a SurfaceView, since this PixelCopy request
                // takes one.
                SurfaceView surfaceView = reproductor.vlcLayout != null
                        ? ReproductorActivity.findSurfaceView(reproductor.vlcLayout)
                        : (reproductor.playerView.getVideoSurfaceView()
                                instanceof SurfaceView
                                ? (SurfaceView) reproductor.playerView.getVideoSurfaceView() : null);
                String image = reproductor.videoPath;
                boolean requested = false;
                if (surfaceView != null && surfaceView.getHolder().getSurface() != null
                        && surfaceView.getHolder().getSurface().isValid()
                        && surfaceView.getWidth() > 0) {
                    // The frame is scaled into a fixed 480x270 bitmap. FrameCaptureListener
                    // recycles it after the copy; if the request throws, the catch recycles it
                    // here.
                    Bitmap bitmap = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
                    try {
                        // The result callback runs on the activity handler.
                        PixelCopy.request(surfaceView, bitmap, new FrameCaptureListener(reproductor, bitmap, image), reproductor.mainHandler);
                        requested = true;
                    } catch (Exception unused) {
                        bitmap.recycle();
                    }
                }
                // Si no se pudo pedir la copia, recurre a la tarea alterna.
                if (!requested) {
                    reproductor.ioExecutor.execute(new DispatchTask(reproductor, image, reproductor.getApplicationContext(), 5));
                }
            }
        }

        // Temporizador de apagado: al llegar la hora programada se detiene el video.
        if (activity.sleepTimerEndMs > 0 && System.currentTimeMillis() >= activity.sleepTimerEndMs) {
            activity.onSleepTimerExpired();
        }
        // Indicador de carga: solo se muestra si el buffering ya lleva más de 700 ms.
        if (activity.resumePositionMs > 0 && System.currentTimeMillis() - activity.resumePositionMs > 700) {
            TextView view = activity.hintView;
            // VLC playback shows no rate. Otherwise the transfer rate is printed with one decimal,
            // and Locale.ROOT keeps a decimal point whatever the device language.
            String text = activity.vlcPlayer != null
                    ? "Cargando del NAS…"
                    : String.format(Locale.ROOT,
                            "Cargando del NAS · %.1f MB/s", SmbDataSource.speedMbps);
            // Se añade la velocidad que necesita el video, si se conoce.
            if (activity.vlcPlayer == null) {
                double needMbs = activity.getRequiredMbps();
                if (needMbs > 0) {
                    text += String.format(Locale.ROOT,
                            " (este video necesita %.1f MB/s)", needMbs);
                }
            }
            view.setText(text);
            activity.hintView.setVisibility(View.VISIBLE);
        }
        // Cuenta atrás cerca del final: programas de más de 2 min, cuando
        // quedan entre 1,5 y 30 s.
        if (activity.player != null && activity.nextEpisode != null
                && activity.sleepTimerEndMs != -1 && !activity.userExited
                && activity.nextEpisodePanel.getVisibility() != View.VISIBLE) {
            long duration = activity.player.getDuration();
            long remaining = duration - activity.player.getCurrentPosition();
            // Example: a 45 min episode with 20 s left starts a countdown of min(15000, 19500) =
            // 15000 ms; with 10 s left it gets 9500 ms.
            if (duration > 0 && duration != C.TIME_UNSET && duration > 120000
                    && remaining <= 30000 && remaining > 1500 && activity.player.getPlaybackState() == Player.STATE_READY) {
                activity.showNextEpisode(Math.min(15000L, remaining - 500));
            }
        }
        // Reposting at the end means the next tick comes 500 ms after this one finishes, not on a
        // fixed clock.
        this.activity.mainHandler.postDelayed(this, 500);
        return;
        
            default:
        // This slow branch has its own 10 s cycle and shares none of the tick counting above.
        activity.onSlowTick();
        activity.mainHandler.postDelayed(this, 10000L);
        return;
        
        }
    }
}

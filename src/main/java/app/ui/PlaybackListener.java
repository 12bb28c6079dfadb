/*
 * Handles player callbacks for a ReproductorActivity, and uses that activity's public fields as
 * the shared state between calls. On track changes it reapplies, once per media, the audio and
 * subtitle choice saved for the series in the "ckastv" preferences. A forward seek near the start
 * is stored as the end of the series' intro, and video size changes recompute the aspect ratio.
 * State changes finish the progress at the end, time each stall from state 2 to state 3 and log
 * it, and show an error dialog when playback fails. Seeks set autoStart, which is read so that a
 * stall right after a seek is not timed.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import mx.elvarix.ckastv.ReproductorActivity;
import org.videolan.libvlc.interfaces.IMedia;

/**
 * Listener del reproductor: pistas guardadas por serie, cuenta atrás del
 * episodio siguiente, fin de la intro, proporción del video, errores y
 * registro de las pausas por falta de datos.
 */
public final class PlaybackListener implements Player.Listener {

    /**
     * Owning screen; every callback reads and writes its fields rather than keeping state here.
     */
    public final ReproductorActivity activity;

    public PlaybackListener(ReproductorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        // Una sola vez por media: reaplicar las pistas de audio y subtítulos
        // guardadas para la serie ("audio\nsubtítulos", "-" = subtítulos apagados).
        boolean tracksAvailable;
        // tracksSeen is what limits this to the first non-empty track list per media; later calls
        // fall to the else branch.
        if (!activity.tracksSeen && activity.player != null && !tracks.getGroups().isEmpty()) {
            activity.tracksSeen = true;
            // Without a positive seriesId nothing is looked up, so guardadas stays null and the
            // fallback block below can run.
            String guardadas = activity.seriesId > 0
                    ? activity.getSharedPreferences("ckastv", Context.MODE_PRIVATE)
                        .getString("pistas_" + activity.seriesId, null)
                    : null;
            if (guardadas == null) {
                tracksAvailable = false;
            } else {
                // The limit of -1 keeps trailing empty parts, so "es\n-" gives audio "es" with
                // subtitles off, and "es" alone leaves subElegido at "-".
                String[] partes = guardadas.split("\n", -1);
                String audioElegido = partes[0];
                String subElegido = partes.length > 1 ? partes[1] : "-";
                // The new selection starts from the player's current parameters, so anything not
                // overridden below is kept.
                TrackSelectionParameters.Builder builder = activity.player.getTrackSelectionParameters().buildUpon();
                ListIterator it = tracks.getGroups().listIterator(0);
                while (it.hasNext()) {
                    Tracks.Group group = (Tracks.Group) it.next();
                    for (int i = 0; i < group.length; i++) {
                        Format fmt = group.getTrackFormat(i);
                        // Tracks are matched on the label of the format, falling back to the language, then
                        // to ""; the comparison is exact and case-sensitive.
                        String nombre = fmt.label != null ? fmt.label
                                : fmt.language != null ? fmt.language : "";
                        // Type 1 groups are matched against the saved audio name and type 3 groups
                        // against the saved subtitle name; an empty audio name skips audio
                        // matching entirely.
                        if (group.getType() == C.TRACK_TYPE_AUDIO
                                && !audioElegido.isEmpty() && nombre.equals(audioElegido)) {
                            builder.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                        } else if (group.getType() == C.TRACK_TYPE_TEXT && nombre.equals(subElegido)) {
                            builder.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                            // Re-enables type 3 after a subtitle match, in case an earlier pass
                            // had turned it off.
                            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                        }
                    }
                }
                // Runs after the loop, so "-" turns type 3 off even if some subtitle group
                // happened to be named "-".
                if ("-".equals(subElegido)) {
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                }
                // The saved choice counts as applied even when no track matched any name.
                activity.player.setTrackSelectionParameters(builder.build());
                tracksAvailable = true;
            }
        } else {
            // Any later call reports true once the first call has run, which keeps the fallback
            // below from running again.
            tracksAvailable = activity.tracksSeen;
        }
        // Sin pistas guardadas (una sola vez por media): si el audio
        // seleccionado está en español, reiniciar la selección de pistas.
        if (!tracksAvailable && !activity.mediaLoaded && activity.player != null) {
            // Holds the language of the last selected type 1 track (trackSelected[i] true), so
            // with several selected audio tracks the last one wins.
            String idiomaEs = null;
            ListIterator it = tracks.getGroups().listIterator(0);
            while (it.hasNext()) {
                Tracks.Group group = (Tracks.Group) it.next();
                if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSelected(i)) continue;
                    Format fmt = group.getTrackFormat(i);
                    idiomaEs = fmt.language;
                }
            }
            // mediaLoaded is set as soon as any track groups exist, so this check happens once per
            // media even when no audio is selected.
            if (idiomaEs != null || !tracks.getGroups().isEmpty()) {
                activity.mediaLoaded = true;
                // Prefixes cover both two- and three-letter codes; any other value, or none at
                // all, leaves the selection as it is.
                if (idiomaEs != null
                        && (idiomaEs.startsWith("es") || idiomaEs.startsWith("spa"))) {
                    activity.player.setTrackSelectionParameters(activity.player.getTrackSelectionParameters()
                            .buildUpon().setPreferredTextLanguages().setIgnoredTextSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build());
                }
            }
        }
    }

    @Override
    public final void onIsPlayingChanged(boolean playing) {
        // la cuenta atrás sigue al play/pausa mientras la reproducción no haya terminado
        if (activity.countdownAnimator == null || activity.player == null
                || activity.player.getPlaybackState() == Player.STATE_ENDED) return;
        // Pauses only while the state is 3, so a drop into state 2 during the countdown leaves the
        // animator running.
        if (playing) {
            activity.countdownAnimator.resume();
        } else if (activity.player.getPlaybackState() == Player.STATE_READY) {
            activity.countdownAnimator.pause();
        }
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
            int reason) {
        // Only reason 1 (a seek) counts; autoStart makes onPlaybackStateChanged skip
        // timing the stall that follows a seek.
        if (reason != Player.DISCONTINUITY_REASON_SEEK) return;
        activity.autoStart = true;
        // un salto hacia adelante desde el inicio se guarda como fin de la intro de la serie
        if (activity.seriesId <= 0) return;
        long posA = newPosition.positionMs;
        long posDe = oldPosition.positionMs;
        // Stored only when the jump goes forward, starts no later than 6 min (360 000 ms) and
        // lands no later than 7 min (420 000 ms).
        if (posA <= posDe || posDe > 360_000L || posA > 7 * 60_000L) {
            return;
        }
        // Jumps shorter than 5 s are ignored; a seek from 30 000 to 95 000 ms is stored as 95 000
        // under "intro_" plus the series id.
        if (posA - posDe < 5_000L) return;
        activity.getSharedPreferences("ckastv", Context.MODE_PRIVATE)
                .edit().putLong("intro_" + activity.seriesId, posA).apply();
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        // proporción según el tamaño del video y la forma de sus píxeles
        if (videoSize.width <= 0 || videoSize.height <= 0) return;
        // Width and height must both be positive, which also keeps this division by the height from
        // dividing by zero.
        activity.aspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
        activity.applyAspectRatio();
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        // Logged before the message is chosen, so every error is recorded whether or not its code
        // has its own text.
        CastvUi.logError(activity, "reproducir " + activity.videoPath, error);
        // mensaje en español según el código de error del motor
        String motivo;
        switch (error.errorCode) {
            case 2005:
                motivo = "El archivo ya no está en el NAS. Vuelve a escanear la biblioteca en Ajustes.";
                break;
            case 2000:
            case 2001:
            case 2002:
                motivo = "No se pudo leer el video desde el NAS. Revisa que el NAS esté encendido y en la red.";
                break;
            case 4001:
            case 4004:
            case 4005:
                motivo = "Esta TV no puede decodificar el formato de este video (por ejemplo 4K HEVC 10 bits o audio DTS).";
                break;
            case 3001:
            case 3003:
                motivo = "El archivo está dañado o su formato no es compatible.";
                break;
            default:
                motivo = "No se pudo reproducir: " + errorCodeName(error.errorCode);
        }
        // The dialog is the only response here; what happens next is left to the positive-button
        // and cancel listeners, both built with the activity.
        new AlertDialog.Builder(activity, CastvUi.getAlertDialogTheme())
                .setTitle("CASTV")
                .setMessage(motivo)
                .setPositiveButton("Aceptar", new SettingsClickListener(activity, 10))
                .setOnCancelListener(new CancelFinishListener(activity))
                .show();
    }

    /**
     * Maps an error code to its constant name for the fallback message; codes without a case fall
     * to the default below.
     */
    private static String errorCodeName(int errorCode) {
        switch (errorCode) {
            case -110:
                return "ERROR_CODE_CONTENT_ALREADY_PLAYING";
            case -109:
                return "ERROR_CODE_END_OF_PLAYLIST";
            case -108:
                return "ERROR_CODE_SETUP_REQUIRED";
            case -107:
                return "ERROR_CODE_SKIP_LIMIT_REACHED";
            case -106:
                return "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
            case -105:
                return "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
            case -104:
                return "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
            case -103:
                return "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
            case -102:
                return "ERROR_CODE_AUTHENTICATION_EXPIRED";
            case -100:
                return "ERROR_CODE_DISCONNECTED";
            case -6:
                return "ERROR_CODE_NOT_SUPPORTED";
            case -4:
                return "ERROR_CODE_PERMISSION_DENIED";
            case -3:
                return "ERROR_CODE_BAD_VALUE";
            case -2:
                return "ERROR_CODE_INVALID_STATE";
            case 1000:
                return "ERROR_CODE_UNSPECIFIED";
            case 1001:
                return "ERROR_CODE_REMOTE_ERROR";
            case 1002:
                return "ERROR_CODE_BEHIND_LIVE_WINDOW";
            case 1003:
                return "ERROR_CODE_TIMEOUT";
            case 1004:
                return "ERROR_CODE_FAILED_RUNTIME_CHECK";
            case 2000:
                return "ERROR_CODE_IO_UNSPECIFIED";
            case 2001:
                return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case 2002:
                return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
            case 2003:
                return "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
            case 2004:
                return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case 2005:
                return "ERROR_CODE_IO_FILE_NOT_FOUND";
            case 2006:
                return "ERROR_CODE_IO_NO_PERMISSION";
            case 2007:
                return "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
            case 2008:
                return "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
            case 3001:
                return "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
            case 3002:
                return "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
            case 3003:
                return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            case 3004:
                return "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
            case 4001:
                return "ERROR_CODE_DECODER_INIT_FAILED";
            case 4002:
                return "ERROR_CODE_DECODER_QUERY_FAILED";
            case 4003:
                return "ERROR_CODE_DECODING_FAILED";
            case 4004:
                return "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
            case 4005:
                return "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
            case 4006:
                return "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
            case 5001:
                return "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
            case 5002:
                return "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
            case 5003:
                return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";
            case 5004:
                return "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
            case 6000:
                return "ERROR_CODE_DRM_UNSPECIFIED";
            case 6001:
                return "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
            case 6002:
                return "ERROR_CODE_DRM_PROVISIONING_FAILED";
            case 6003:
                return "ERROR_CODE_DRM_CONTENT_ERROR";
            case 6004:
                return "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
            case 6005:
                return "ERROR_CODE_DRM_DISALLOWED_OPERATION";
            case 6006:
                return "ERROR_CODE_DRM_SYSTEM_ERROR";
            case 6007:
                return "ERROR_CODE_DRM_DEVICE_REVOKED";
            case 6008:
                return "ERROR_CODE_DRM_LICENSE_EXPIRED";
            case 7000:
                return "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
            case 7001:
                return "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
            default:
                // Unknown codes of 1 000 000 or more are reported as custom, and every other
                // unknown code as invalid.
                return errorCode >= 1000000 ? "custom error code" : "invalid error code";
        }
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        // State 4 (playback ended) is handled first; the stall timing below still runs on the same
        // call.
        if (playbackState == Player.STATE_ENDED) {
            if (activity.player != null) {
                // completar progreso con la duración real de la media
                long duracion = activity.player.getDuration();
                // A duration of zero or less is skipped, so progress is never written with a
                // non-positive length.
                if (duracion > 0) {
                    activity.database.saveProgress(duracion, duracion, activity.videoPath);
                }
            }
            // A sleep timer end of -1 takes priority over both finishing the screen and the next
            // episode.
            if (activity.sleepTimerEndMs == -1L) {
                activity.onSleepTimerExpired();
            } else if (activity.nextEpisode == null) {
                activity.finish();
            } else if (activity.nextEpisodePanel.getVisibility() != View.VISIBLE) {
                activity.showNextEpisode(8000L);
            }
        }
        // inicio de una pausa por falta de datos con el video ya andando
        // (no tras un salto del usuario)
        if (!activity.autoStart && activity.resumePositionMs == 0L
                && activity.playing && playbackState == Player.STATE_BUFFERING) {
            // resumePositionMs holds the wall-clock start of the stall here, not a media position;
            // 0 means no stall is open.
            activity.resumePositionMs = System.currentTimeMillis();
            return;
        }
        if (playbackState == Player.STATE_READY && activity.resumePositionMs > 0) {
            // fin de la pausa: registrarla con los datos del video y del NAS
            long pausaMs = System.currentTimeMillis() - activity.resumePositionMs;
            activity.pauseCount++;
            // getVideoFormat here and getAudioFormat below check the application thread, and either
            // format stays null when there is no exoPlayer.
            ExoPlayer exo = activity.exoPlayer;
            Format videoFmt;
            if (exo == null) {
                videoFmt = null;
            } else {
                videoFmt = exo.getVideoFormat();
            }
            String video;
            // When a VLC player exists its current video track is used instead of videoFmt; a released
            // player or a missing track prints "?".
            if (activity.vlcPlayer != null) {
                IMedia.VideoTrack vlc = activity.vlcPlayer.released
                        ? null : activity.vlcPlayer.mediaPlayer.getCurrentVideoTrack();
                video = vlc == null ? "?"
                        : vlc.width + "x" + vlc.height + " " + vlc.codec
                                + (vlc.bitrate > 0 ? " " + vlc.bitrate / 1000 + " kbps" : "");
                video = "motor VLC · video " + video;
            } else {
                // The bitrate field of the format is divided by 1000 for kbps, so 8 000 000 prints "8000
                // kbps"; a value of 0 or less leaves the rate out.
                video = videoFmt == null ? "?"
                        : videoFmt.width + "x" + videoFmt.height + " " + videoFmt.sampleMimeType
                                + (videoFmt.bitrate > 0 ? " " + videoFmt.bitrate / 1000 + " kbps" : "");
            }
            ExoPlayer exoAudio = activity.exoPlayer;
            Format audioFmt;
            if (exoAudio == null) {
                audioFmt = null;
            } else {
                audioFmt = exoAudio.getAudioFormat();
            }
            // Audio is printed as the MIME type plus the channel count with "ch", or "?" when there is no
            // format.
            String audio = audioFmt == null ? "?"
                    : audioFmt.sampleMimeType + " " + audioFmt.channelCount + "ch";
            // The dialect is looked up by the source id and falls back to "?" when that id has no
            // entry.
            ConcurrentHashMap dialectos = NasClient.dialects;
            Object dialecto = dialectos.containsKey(activity.source.id)
                    ? dialectos.get(activity.source.id) : "?";
            // Locale.ROOT keeps a dot as the decimal separator. The file name is taken after the
            // last '/', so a path without one is printed whole, and maxMemory shifted right by 20
            // turns bytes into MB, for example 268 435 456 into 256.
            String reporte = String.format(Locale.ROOT,
                    "pausa #%d de %.1f s · archivo %s · NAS %.1f MB/s por %s"
                            + " · el video necesita %.1f MB/s · video %s · audio %s"
                            + " · búfer %d s · cuadros perdidos %d · memoria máx %d MB",
                    activity.pauseCount, pausaMs / 1000.0,
                    activity.videoPath.substring(activity.videoPath.lastIndexOf('/') + 1),
                    SmbDataSource.speedMbps, dialecto,
                    activity.getRequiredMbps(),
                    video, audio,
                    activity.player == null ? 0L : activity.player.getTotalBufferedDuration() / 1000L,
                    activity.droppedFrames,
                    Runtime.getRuntime().maxMemory() >> 20);
            Log.w("CASTV", "pausa al reproducir: " + reporte);
            // también al archivo de errores del dispositivo, con fecha
            try {
                File externalFilesDir = activity.getExternalFilesDir(null);
                // Falls back to internal storage when external files are not available.
                File dir = externalFilesDir == null ? activity.getFilesDir() : externalFilesDir;
                File archivo = new File(dir, "castv-errores.txt");
                // se empieza de nuevo al pasar de 256 KB
                if (archivo.length() > 262144L) {
                    // The size check runs before appending, so the file can go somewhat past 262
                    // 144 bytes before it is cleared on a later stall.
                    archivo.delete();
                }
                // Opened in append mode; the try-with-resources closes the writer, and the outer
                // catch drops every failure so logging never interrupts playback.
                try (PrintWriter writer = new PrintWriter(new FileWriter(archivo, true))) {
                    writer.println("=== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                            Locale.ROOT).format(new Date())
                            + " · CASTV 2.4.2 · pausa al reproducir");
                    writer.println(reporte);
                }
            } catch (Throwable ignored) {
            }
            // Keeps a running count of stalls plus the last report and its time in milliseconds,
            // for reading back later.
            SharedPreferences prefsPausa = activity.getSharedPreferences(
                    "ckastv", Context.MODE_PRIVATE);
            prefsPausa.edit()
                    .putInt("repro_pausas",
                            prefsPausa.getInt("repro_pausas", 0) + 1)
                    .putString("repro_ultima_pausa", reporte)
                    .putLong("repro_ultima_pausa_fecha", System.currentTimeMillis())
                    .apply();
        }
        // This runs after the report, so resumePositionMs is cleared only once the stall has been
        // recorded.
        if (playbackState == Player.STATE_READY) {
            // el video ya anda: se cierra la pausa y se oculta el aviso
            activity.resumePositionMs = 0;
            activity.playing = true;
            activity.autoStart = false;
            activity.hintView.setVisibility(View.GONE);
        }
    }
}

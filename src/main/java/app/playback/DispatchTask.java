/*
 * Runs one of several unrelated deferred actions, chosen by type, on whatever thread executes it.
 * The untyped slots first, second and third are cast according to type, so the creator must pass
 * objects that fit the chosen case, or run fails with ClassCastException. The cases forward
 * discarded-upstream load events, close settings dialogs with a result, apply fetched details or
 * subtitles to the player activity, and upload artwork.
 */
package app.playback;

import app.ui.ConnectorLink;
import app.ui.CastvUi;
import app.ui.LibraryItem;
import app.ui.ScanSummary;
import app.ui.VideoPlayer;

import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.MediaSourceEventListener.EventDispatcher;

import mx.elvarix.ckastv.AjustesActivity;
import mx.elvarix.ckastv.ReproductorActivity;

import androidx.media3.common.MediaItem;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public final class DispatchTask implements Runnable{
  public final Object first;
  public final Object second;
  public final Object third;
  /**
   * Selects the case in run; any value outside 0 to 5 does nothing.
   */
  public final int type;

  public DispatchTask(Object first, Object second, Object third, int type) {
    this.type = type;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public void run() {
    switch (type) {
      case 0:
        // first carries the window index and period id, second the listener, and third the load
        // data.
        EventDispatcher eventDispatcher = (EventDispatcher) first;
        ((MediaSourceEventListener) second).onUpstreamDiscarded(
            eventDispatcher.windowIndex, eventDispatcher.mediaPeriodId, (MediaLoadData) third
        );
        break;
      case 1:
        AjustesActivity settingsActivity = (AjustesActivity) first;
        // A finishing or destroyed activity gets nothing, not even a dialog dismissal.
        if (settingsActivity.isFinishing() || settingsActivity.isDestroyed()) return;
        // The progress dialog is closed only if it is still showing.
        if (((AlertDialog) second).isShowing()) ((AlertDialog) second).dismiss();
        ScanSummary resultado = (ScanSummary) third;
        // A null result stops here, after the dismissal but before the settings list is rebuilt.
        if (resultado == null) break;
        // The message is the summary followed by one bullet line per entry of data; summary S with
        // data [a, b] gives S, then "• a" and "• b" on new lines.
        StringBuilder mensaje = new StringBuilder(resultado.summary());
        for (String d : resultado.warnings) mensaje.append("\n• ").append(d);
        new AlertDialog.Builder(settingsActivity, CastvUi.getAlertDialogTheme())
            .setTitle("Biblioteca actualizada")
            .setMessage(mensaje.toString())
            .setPositiveButton("Aceptar", null).show();
        settingsActivity.buildSettingsList();
        break;
      case 2:
        AjustesActivity activity = (AjustesActivity) first;
        ((AlertDialog) second).dismiss();
        // This case dismisses the dialog unconditionally, and a null message falls back to the
        // fixed text.
        String resultMsg = (String) third;
        Toast.makeText(activity, resultMsg != null ? resultMsg : "TV vinculada con el conector", Toast.LENGTH_LONG).show();
        activity.buildSettingsList();
        break;
      case 3:
        {
          ReproductorActivity reproductor = (ReproductorActivity) first;
          // Details are stored only if the URI they were fetched for is still the current one, so
          // late results for an earlier item are dropped.
          if (((String) second).equals(reproductor.videoPath)) {
            reproductor.nextEpisode = (LibraryItem) third;
          }
          break;
        }
      case 4:
        {
          ReproductorActivity reproductor = (ReproductorActivity) first;
          // second is the requested URI and third the subtitle source.
          String subtitleSource = (String) third;
          String requestedUri = (String) second;
          // The videoPlayer path takes priority, and both paths require the requested URI to still
          // be current. Tracks are added to the mediaPlayer as type-0 slaves unless the player is
          // released.
          if (reproductor.vlcPlayer != null && requestedUri.equals(reproductor.videoPath)) {
            VideoPlayer videoPlayer = reproductor.vlcPlayer;
            ArrayList<MediaItem.SubtitleConfiguration> tracks = reproductor.parseSubtitles(subtitleSource);
            if (!videoPlayer.released) {
              for (MediaItem.SubtitleConfiguration track : tracks) {
                Uri uri = videoPlayer.buildSmbUri(track.uri.toString());
                videoPlayer.mediaPlayer.addSlave(0, uri, false);
              }
            }
          } else if (reproductor.player != null && requestedUri.equals(reproductor.videoPath)
              && reproductor.player.getCurrentPosition() <= 20000L) {
            // Reload the current item with the new subtitles, keeping position and play state.
            long currentPosition = reproductor.player.getCurrentPosition();
            // This branch runs only while getCurrentPosition is at most 20000; past that point a
            // subtitle result changes nothing.
            boolean playWhenReady = reproductor.player.getPlayWhenReady();
            // The request has an empty id, default clipping and live settings, and empty metadata,
            // so only the URI and the subtitle list carry over from the old item.
            MediaItem request = new MediaItem.Builder().setUri(Uri.parse(reproductor.videoPath))
                .setSubtitleConfigurations(reproductor.parseSubtitles(subtitleSource)).build();
            // Replaces the whole playlist with this one item at the saved position, then prepares
            // it and restores the play state in that order.
            reproductor.player.setMediaItem(request, currentPosition);
            reproductor.player.prepare();
            reproductor.player.setPlayWhenReady(playWhenReady);
          }
          break;
        }
      case 5:
        {
          // first supplies the database, second the file name bound to both query placeholders,
          // and third the Context used for saving.
          SQLiteDatabase readableDatabase = ((ReproductorActivity) first).database.getReadableDatabase();
          String archivo = (String) second;
          String imagePath = null;
          // First non-null artwork path of the episode or title for this file.
          try (Cursor cursor = readableDatabase.rawQuery(
              "SELECT COALESCE(NULLIF(miniatura,''), NULL) FROM episodio WHERE archivo=? UNION ALL SELECT COALESCE(NULLIF(fondo,''), NULLIF(poster,'')) FROM titulo WHERE archivo=?",
              new String[] {archivo, archivo})) {
            // Takes the first row whose column is not null. No rows, or only null rows, leave
            // imagePath null and skip saving.
            while (cursor.moveToNext()) {
              if (!cursor.isNull(0)) {
                imagePath = cursor.getString(0);
                break;
              }
            }
          }
          if (imagePath != null && imagePath.startsWith("file://")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half width and half height, which is a quarter of the
            // pixels.
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath.substring(7), options);
            // decodeFile returns null for a missing or undecodable file, and then nothing is
            // saved.
            if (bitmap != null) {
              ByteArrayOutputStream stream = new ByteArrayOutputStream();
              // The image is recompressed as JPEG at quality 70 before it is stored, and the
              // bitmap is recycled only after its bytes are taken.
              bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
              byte[] bytes = stream.toByteArray();
              ConnectorLink.uploadCapture((Context) third, bytes);
              bitmap.recycle();
            }
          }
          break;
        }
    }
  }
}

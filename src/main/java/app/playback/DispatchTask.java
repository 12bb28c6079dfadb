/*
 * Runs one of several unrelated deferred actions, chosen by type, on whatever thread executes it.
 * The untyped slots first, second and third are cast according to type, so the creator must pass
 * objects that fit the chosen case, or run fails with ClassCastException. The cases forward
 * discarded-upstream load events, close settings dialogs with a result, apply fetched details or
 * subtitles to the player activity, cache artwork, join a surface to a sync group, and refresh
 * tracked queue state.
 */
package app.playback;

import app.audio.FormatHolder;
import app.audio.SurfaceSync;
import app.audio.SurfaceTransaction;
import app.ui.ArtworkStore;
import app.ui.CastvUi;
import app.ui.MediaDetails;
import app.ui.SampleSizeTable;
import app.ui.VideoPlayer;

import app.events.WindowPeriodId;

import app.common.ClippingBuilder;

import app.media.ClippingConfig;
import app.media.LiveConfig;
import app.media.LiveConfigBuilder;
import app.media.LocalConfiguration;
import app.media.MediaMetadata;
import app.media.MediaRequest;
import app.media.Player;
import app.media.RequestMetadata;
import app.media.SubtitleTrack;

import app.util.Check;

import app.video.SurfaceSyncer;
import app.video.SyncCallback;
import app.video.SyncGroups;

import app.player.PlaybackHolder;
import app.player.QueueListener;

import app.analytics.TrackSession;
import app.analytics.TrackState;

import app.collect.ArrayImmutableList;
import app.collect.ImmutableList;
import app.collect.ImmutableListBuilder;

import mx.elvarix.ckastv.AjustesActivity;
import mx.elvarix.ckastv.ReproductorActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Pair;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DispatchTask implements Runnable{
  public final Object first;
  public final Object second;
  public final Object third;
  /**
   * Selects the case in run; any value outside 0 to 7 takes the default branch.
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
        // first carries the window index and period id, second the handler, and third the load
        // data.
        WindowPeriodId windowPeriodId = (WindowPeriodId) first;
        ((LoadEventHandler) second).onUpstreamDiscarded(
            windowPeriodId.windowIndex, windowPeriodId.mediaPeriodId, (MediaLoadData) third
        );
        break;
      case 1:
        AjustesActivity activityPrepared = (AjustesActivity) first;
        // A finishing or destroyed activity gets nothing, not even a dialog dismissal.
        if (activityPrepared.isFinishing() || activityPrepared.isDestroyed()) return;
        // The progress dialog is closed only if it is still showing.
        if (((AlertDialog) second).isShowing()) ((AlertDialog) second).dismiss();
        SampleSizeTable resultado = (SampleSizeTable) third;
        // A null result stops here, after the dismissal but before the settings list is rebuilt.
        if (resultado == null) break;
        // The message is the summary followed by one bullet line per entry of data; summary S with
        // data [a, b] gives S, then "• a" and "• b" on new lines.
        StringBuilder mensaje = new StringBuilder(resultado.summary());
        for (String d : (ArrayList<String>) resultado.data) mensaje.append("\n• ").append(d);
        new AlertDialog.Builder(activityPrepared, CastvUi.getAlertDialogTheme())
            .setTitle("Biblioteca actualizada")
            .setMessage(mensaje.toString())
            .setPositiveButton("Aceptar", null).show();
        activityPrepared.buildSettingsList();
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
          if (((String) second).equals(reproductor.mediaUri)) {
            reproductor.mediaDetails = (MediaDetails) third;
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
          // closed.
          if (reproductor.videoPlayer != null && requestedUri.equals(reproductor.mediaUri)) {
            VideoPlayer videoPlayer = reproductor.videoPlayer;
            ArrayList tracks = reproductor.subtitleTracks(subtitleSource);
            if (!videoPlayer.closed) {
              for (SubtitleTrack track : (ArrayList<SubtitleTrack>) tracks) {
                Uri uri = videoPlayer.toUri(track.uri.toString());
                videoPlayer.mediaPlayer.addSlave(0, uri, false);
              }
            }
          } else if (reproductor.player != null && requestedUri.equals(reproductor.mediaUri)
              && reproductor.player.getCurrentPosition() <= 20000L) {
            // Reload the current item with the new subtitles, keeping position and play state.
            long currentPosition = reproductor.player.getCurrentPosition();
            // This branch runs only while getCurrentPosition is at most 20000; past that point a
            // subtitle result changes nothing.
            boolean playWhenReady = reproductor.player.getPlayWhenReady();
            Player player = reproductor.player;
            ClippingBuilder clippingBuilder = new ClippingBuilder();
            List streamKeys = Collections.emptyList();
            LiveConfigBuilder liveConfigBuilder = new LiveConfigBuilder();
            RequestMetadata requestMetadata = RequestMetadata.EMPTY;
            Uri uri = Uri.parse(reproductor.mediaUri);
            ImmutableList subtitles = ImmutableList.copyOf(reproductor.subtitleTracks(subtitleSource));
            LocalConfiguration localConfiguration = uri != null
                ? new LocalConfiguration(uri, null, null, streamKeys, subtitles, -9223372036854775807L)
                : null;
            // The request has an empty id, default clipping and live settings, and empty metadata,
            // so only the URI and the subtitle list carry over from the old item.
            MediaRequest request = new MediaRequest("", new ClippingConfig(clippingBuilder), localConfiguration,
                new LiveConfig(liveConfigBuilder), MediaMetadata.EMPTY, requestMetadata);
            // Replaces the whole playlist with this one item at the saved position, then prepares
            // it and restores the play state in that order.
            player.setMediaItems(ImmutableList.of(request), currentPosition);
            reproductor.player.prepare();
            reproductor.player.setPlayWhenReady(playWhenReady);
          }
          break;
        }
      case 5:
        {
          // first supplies the database, second the file name bound to both query placeholders,
          // and third the Context used for saving.
          SQLiteDatabase readableDatabase = ((ReproductorActivity) first).dbHelper.getReadableDatabase();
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
              ArtworkStore.save((Context) third, bytes);
              bitmap.recycle();
            }
          }
          break;
        }
      case 6:
        {
          // first is the syncer, second the view, and third a callback run once the sync group is
          // set up.
          SurfaceSyncer syncer = (SurfaceSyncer) first;
          AttachedSurfaceControl rootSurfaceControl = ((SurfaceView) second).getRootSurfaceControl();
          // Without a root surface control nothing happens, and the callback does not run either.
          if (rootSurfaceControl != null) {
            // The new group is stored on the syncer before the add; checkArgument fails if add
            // returns false.
            Check.checkArgument(
                (syncer.syncGroup = SyncGroups.create()).add(rootSurfaceControl, new SyncCallback()));
            ((Runnable) third).run();
            SurfaceSync.applyTransactionOnDraw(rootSurfaceControl, SurfaceTransaction.create());
          }
          break;
        }
      case 7:
        {
          // first holds the session, second a builder for the new queue, and third the reading
          // period.
          QueueListener queueListener = (QueueListener) first;
          ArrayImmutableList queue = ((ImmutableListBuilder) second).build();
          TrackSession session = queueListener.session;
          Player player = session.player;
          // These getClass calls throw NullPointerException if the session has no player or no
          // state.
          player.getClass();
          TrackState state = session.state;
          state.getClass();
          state.queue = ImmutableList.copyOf(queue);
          if (!queue.isEmpty()) {
            // A non-empty queue makes its first entry the playing period, and third must then be
            // non-null. An empty queue leaves both periods as they were.
            state.playingPeriod = (PeriodId) queue.get(0);
            PeriodId readingPeriod = (PeriodId) third;
            readingPeriod.getClass();
            state.readingPeriod = readingPeriod;
          }
          // currentPeriod is looked up only while it is null, and then kept on later queue
          // updates.
          if (state.currentPeriod == null) {
            state.currentPeriod =
                TrackState.findCurrentPeriod(player, state.queue, state.playingPeriod, state.period);
          }
          // Timelines are refreshed last, after the queue and periods are in place.
          state.updateTimelines(player.getCurrentTimeline());
          break;
        }
      default:
        {
          // first is a FormatHolder whose format field holds a PlaybackHolder; second pairs an
          // Integer window index with a PeriodId.
          TrackSession session = ((PlaybackHolder) ((FormatHolder) first).format).session;
          Pair pair = (Pair) second;
          session.onUpstreamDiscarded((Integer) pair.first, (PeriodId) pair.second, (MediaLoadData) third);
          break;
        }
    }
  }
}

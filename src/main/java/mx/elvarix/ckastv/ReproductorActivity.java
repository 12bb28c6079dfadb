/*
 * Plays one video from an SMB source in a full-screen activity, using either the libvlc-backed
 * VideoPlayer or ExoPlayer as picked by the "motor" preference. On top of the video it shows an info
 * panel, format and sleep buttons, a skip-intro button, a hint and a next-episode panel. onCreate
 * builds the view tree once and then calls startPlayback; onNewIntent and playNextEpisode reuse
 * startPlayback after saving progress and releasing the previous player. Per-video fields are
 * reset at each start, and two PlaybackTicker tasks on the main handler run against the current
 * player. Progress, per-series track choices and a playback summary go to the database and to the
 * "ckastv" preferences as playback pauses, stops or finishes. The static isActive flag and
 * PlaybackControl.activity tell other code whether a player is live.
 */
package mx.elvarix.ckastv;

import callbacks.ControlsVisibilityListener;


import androidx.media3.common.C;

import androidx.media3.common.Format;

import app.ui.PlayerButtonListener;
import app.ui.ActivityCounterListener;
import app.ui.AnimationStateListener;
import app.ui.AnimatorScaleListener;
import app.ui.CastvUi;
import app.ui.CkastvDatabase;
import app.ui.FocusBorderListener;
import app.ui.PanelFocusListener;
import app.ui.MediaFileNames;
import app.ui.ImageLoader;
import app.ui.LibraryItem;
import app.ui.PlaybackControl;
import app.ui.PlaybackListener;
import app.ui.PlaybackTicker;
import app.ui.SmbDataSource;
import ui.SmbDataSourceFactory;
import app.ui.SmbSource;
import app.ui.SubtitleScanTask;
import app.ui.VideoPlayer;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import androidx.media3.common.Tracks;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import androidx.media3.exoplayer.DefaultLoadControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import androidx.media3.extractor.DefaultExtractorsFactory;

import com.google.common.collect.UnmodifiableListIterator;

public class ReproductorActivity extends Activity {
    /** Indica si hay un reproductor activo. */
    public static volatile boolean isActive;

    /**
     * The handle every playback call goes through. It always refers to the same object as
     * whichever of exoPlayer or vlcPlayer is set, and releasePlayer nulls all three together.
     */
    public Player player;
    public ExoPlayer exoPlayer;
    public VideoPlayer vlcPlayer;
    /**
     * Read only once, in onCreate. startPlayback checks it on every start to pick the engine, so
     * changing the preference only affects an activity created later.
     */
    public boolean useVlc;
    public VLCVideoLayout vlcLayout;
    /**
     * Used with both engines. With VLC it is inflated from vlc_subtitle_overlay and stacked above
     * vlcLayout, so the controller, buffering indicator and subtitle button come from this view
     * either way.
     */
    public PlayerView playerView;
    public CkastvDatabase database;
    /**
     * Comes from the "archivo" extra. It is the key for database progress and for the subtitle
     * query, and its last path segment names the video in the summary written by releasePlayer.
     */
    public String videoPath;
    public SmbSource source;
    /**
     * Zero for anything that is not an episode. Every per-series feature (track memory in
     * saveProgress, getIntroOffset) checks seriesId > 0.
     */
    public long seriesId;
    public LinearLayout infoPanel;
    public TextView titleView;
    public TextView subtitleView;
    public TextView sleepButton;
    public FrameLayout rootLayout;
    /**
     * startPlayback resets this to false, and in this class only closePanel sets it to true.
     */
    public boolean userExited;
    /**
     * Both PlaybackTicker tasks are posted here, and removeCallbacks on this handler is what stops
     * them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Has a single thread, so SubtitleScanTask jobs queued by successive starts run one at a time
     * in submission order. onDestroy shuts it down with shutdownNow.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Reset in startPlayback and reported, together with pauseCount, in the "repro_ultimo"
     * summary.
     */
    public int droppedFrames;

    /**
     * Holds one of the ASPECT_MODES keys, loaded from "formato_video" in onCreate. Any other
     * string falls into the auto branch of both switches in applyAspectRatio.
     */
    public String videoFormat; // auto | estirar | ajustar | llenar | 16:9 | 4:3 | 21:9
    /**
     * Used only by the auto mode, where it is compared with the container's width-to-height ratio.
     * It starts at 16:9.
     */
    public float aspectRatio = 16f / 9f;
    /** Etiqueta legible del modo de formato de video. */
    public static String aspectLabel(String mode) {
        for (String[] option : ASPECT_MODES) {
            if (option[0].equals(mode)) {
                return option[1];
            }
        }
        return ASPECT_MODES[0][1];
    }
    public TextView formatButton;
    public TextView skipIntroButton;
    public TextView hintView;
    public long sleepTimerEndMs;
    /**
     * Both sleep fields are set back to zero together in onSleepTimerExpired.
     */
    public int sleepTimerOption; // 0=apagado 1=30 2=60 3=90 4=fin del episodio

    /**
     * Gates the per-series track memory in saveProgress. It is cleared at each start, so a new
     * video saves no track choice until this is set again.
     */
    public boolean tracksSeen;

    public LinearLayout nextEpisodePanel;
    public ValueAnimator countdownAnimator;
    /**
     * Cleared at each start. showNextEpisode and playNextEpisode do nothing while it is null.
     */
    public LibraryItem nextEpisode;

    public boolean autoStart;
    public boolean playing;
    public boolean mediaLoaded;
    /**
     * Reset to zero at each start, together with the other per-video counters.
     */
    public long resumePositionMs;

    public int eventCode;
    public int pauseCount;

    /**
     * Indexed by sleepTimerOption, so the order must match the option numbers listed on that
     * field.
     */
    public static final String[] SLEEP_LABELS =
            {"Apagado", "30 min", "60 min", "90 min", "Al terminar el capítulo"};

    /**
     * First posted 500 ms after each start and removed in releasePlayer.
     */
    public final PlaybackTicker progressTask = new PlaybackTicker(this, 0);

    /**
     * Each row pairs the stored key with its display label. Row 0 is the fallback in aspectLabel,
     * and the format button shows only the label text before any parenthesised part.
     */
    public static final String[][] ASPECT_MODES = {{"auto", "Automático (pantalla completa inteligente)"}, {"ajustar", "Ajustar (sin recortar, con barras)"}, {"llenar", "Llenar pantalla (recorta orillas)"}, {"estirar", "Estirar (deforma)"}, {"16:9", "16:9"}, {"4:3", "4:3"}, {"21:9", "21:9 cine"}};

    /**
     * First posted 10 s after each start and removed in releasePlayer, the same as progressTask.
     */
    public final PlaybackTicker autoHideTask = new PlaybackTicker(this, 1);

    /**
     * Starts playback of an item. An item with an empty videoPath is silently ignored. The extra
     * keys written here are exactly the ones startPlayback reads.
     */
    public static void launch(Activity activity, LibraryItem item, boolean autoStart) {
        if (item.filePath.isEmpty()) {
            return;
        }
        // The series id sent is item.seriesId. Any typeCode other than 3 sends 0L, which switches
        // off every seriesId > 0 branch.
        Intent intent = new Intent(activity, ReproductorActivity.class)
                .putExtra("archivo", item.filePath)
                .putExtra("fuente", item.sourceId)
                .putExtra("titulo", item.title)
                .putExtra("subtitulo", item.infoLine)
                // Sólo los episodios llevan el id de la serie.
                .putExtra("serie", item.typeCode == 3 ? item.seriesId : 0L)
                .putExtra("inicio", autoStart);
        activity.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before anything else, so failures while the views are being built are also
        // covered.
        CastvUi.installCrashHandler(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        database = CkastvDatabase.getInstance(this);
        FrameLayout container = new FrameLayout(this);
        // The black background shows wherever the video surface or a fixed-ratio PlayerView does
        // not cover the screen.
        container.setBackgroundColor(Color.BLACK);
        // Motor de video elegido por ajuste: ExoPlayer (PlayerView) o VLC (libvlc).
        useVlc = "vlc".equals(getSharedPreferences("ckastv", MODE_PRIVATE).getString("motor", "vlc"));
        // When the preference is unset it defaults to "vlc". Any other stored value selects the
        // ExoPlayer engine.
        if (useVlc) {
            vlcLayout = new VLCVideoLayout(this);
            container.addView(vlcLayout,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Inflated with attachToRoot false and then added below with match-parent params, so
            // it sits above vlcLayout in z-order.
            playerView = (PlayerView) getLayoutInflater().inflate(R.layout.vlc_subtitle_overlay, container, false);
        } else {
            playerView = new PlayerView(this, null);
        }
        playerView.setShowSubtitleButton(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setControllerShowTimeoutMs(4000);
        playerView.setKeepScreenOn(true);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        container.addView(playerView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Kept so applyAspectRatio can measure the real container size.
        rootLayout = container;
        videoFormat = getSharedPreferences("ckastv", MODE_PRIVATE).getString("formato_video", "auto");

        infoPanel = new LinearLayout(this);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        infoPanel.setPadding(CastvUi.dpToPx(this, 40), CastvUi.dpToPx(this, 24), CastvUi.dpToPx(this, 40),
                CastvUi.dpToPx(this, 40));
        // The gradient darkens the top edge behind the title text and fades to transparent toward
        // the bottom.
        infoPanel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xCC000000, 0}));
        titleView = CastvUi.createTextView(this, "", 22f, 800, Color.WHITE, true);
        subtitleView = CastvUi.createTextView(this, "", 11f, 500, 0xFFD6DEEA, false);
        subtitleView.setPadding(0, CastvUi.dpToPx(this, 6), 0, 0);
        infoPanel.addView(titleView);
        infoPanel.addView(subtitleView);

        formatButton = CastvUi.createTextView(this, "", 10f, 700, Color.WHITE, false);
        formatButton.setPadding(CastvUi.dpToPx(this, 14), CastvUi.dpToPx(this, 7), CastvUi.dpToPx(this, 14),
                CastvUi.dpToPx(this, 7));
        GradientDrawable formatBackground = CastvUi.roundedBackground(0x33FFFFFF, CastvUi.dpToPx(this, 16));
        formatBackground.setStroke(CastvUi.dpToPx(this, 1), 0x66FFFFFF);
        formatButton.setBackground(formatBackground);
        formatButton.setFocusable(true);
        formatButton.setClickable(true);
        // The PlayerButtonListener index tells the actions apart: 0 is this format button, 1 sleep,
        // 2 skip intro, 3 play next and 4 the secondary next-panel button.
        formatButton.setOnClickListener(new PlayerButtonListener(this, 0));
        formatButton.setOnFocusChangeListener(new FocusBorderListener(this, formatBackground, 2));
        sleepButton = createButton("Dormir: Apagado", new PlayerButtonListener(this, 1));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(formatButton);
        LinearLayout.LayoutParams sleepParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sleepParams.setMargins(CastvUi.dpToPx(this, 10), 0, 0, 0);
        buttons.addView(sleepButton, sleepParams);
        LinearLayout.LayoutParams buttonsParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.setMargins(0, CastvUi.dpToPx(this, 12), 0, 0);
        infoPanel.addView(buttons, buttonsParams);

        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        container.addView(infoPanel, infoParams);
        playerView.setControllerVisibilityListener(new ControlsVisibilityListener(4, this));

        // Panel "Siguiente episodio": arriba a la izquierda.
        nextEpisodePanel = new LinearLayout(this);
        // Hidden until showNextEpisode. That method clears and rebuilds all of the panel's
        // children each time it runs.
        nextEpisodePanel.setOrientation(LinearLayout.VERTICAL);
        nextEpisodePanel.setPadding(CastvUi.dpToPx(this, 16), CastvUi.dpToPx(this, 14), CastvUi.dpToPx(this, 16),
                CastvUi.dpToPx(this, 16));
        GradientDrawable nextBackground = CastvUi.roundedBackground(0xE6101827, CastvUi.dpToPx(this, 16));
        nextBackground.setStroke(CastvUi.dpToPx(this, 1), 0x33FFFFFF);
        nextEpisodePanel.setBackground(nextBackground);
        nextEpisodePanel.setElevation(CastvUi.dpToPx(this, 12));
        nextEpisodePanel.setClipChildren(false);
        nextEpisodePanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams nextParams = new FrameLayout.LayoutParams(
                CastvUi.dpToPx(this, 340), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        nextParams.setMargins(CastvUi.dpToPx(this, 36), CastvUi.dpToPx(this, 32), 0, 0);
        container.addView(nextEpisodePanel, nextParams);

        // Botón "Saltar intro" abajo a la derecha.
        skipIntroButton = createButton("Saltar intro  ›", new PlayerButtonListener(this, 2));
        // Starts hidden, and nothing in this class makes it visible.
        skipIntroButton.setTextSize(13f);
        skipIntroButton.setPadding(CastvUi.dpToPx(this, 22), CastvUi.dpToPx(this, 11), CastvUi.dpToPx(this, 22),
                CastvUi.dpToPx(this, 11));
        skipIntroButton.setVisibility(View.GONE);
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        skipParams.setMargins(0, 0, CastvUi.dpToPx(this, 48), CastvUi.dpToPx(this, 110));
        container.addView(skipIntroButton, skipParams);

        // Aviso abajo a la izquierda.
        hintView = CastvUi.createTextView(this, "", 11f, 600, Color.WHITE, false);
        // Starts hidden, and nothing in this class makes it visible or sets its text.
        hintView.setPadding(CastvUi.dpToPx(this, 14), CastvUi.dpToPx(this, 8), CastvUi.dpToPx(this, 14),
                CastvUi.dpToPx(this, 8));
        hintView.setBackground(CastvUi.roundedBackground(0xB3000000, CastvUi.dpToPx(this, 12)));
        hintView.setVisibility(View.GONE);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        hintParams.setMargins(CastvUi.dpToPx(this, 40), 0, 0, CastvUi.dpToPx(this, 44));
        container.addView(hintView, hintParams);

        setContentView(container);
        // Held weakly, so the static reference does not keep a finished activity alive. onDestroy
        // clears it only while it still points to this instance.
        PlaybackControl.activity = new WeakReference<>(this);
        // Must come last: startPlayback writes into titleView and the panels, and applyAspectRatio
        // needs formatButton and rootLayout to exist.
        startPlayback(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Progress has to be saved before the release, because saveProgress returns early once
        // player is null. The same activity instance then plays the new intent's video.
        saveProgress();
        releasePlayer();
        startPlayback(intent);
    }

    public final void startPlayback(Intent intent) {
        // Reads the extras written by launch or playNextEpisode, resets the per-video UI and
        // counters, builds a new player and starts loading. The caller must already have released
        // any earlier player, because the player fields are overwritten.
        videoPath = intent.getStringExtra("archivo");
        seriesId = intent.getLongExtra("serie", 0L);
        boolean restart = intent.getBooleanExtra("inicio", false);
        titleView.setText(intent.getStringExtra("titulo"));
        subtitleView.setText(intent.getStringExtra("subtitulo"));
        // Any leftover countdown and next-episode panel from the previous video are cleared first,
        // even when this start later finishes early.
        cancelCountdown();
        nextEpisodePanel.setVisibility(View.GONE);
        nextEpisode = null;
        userExited = false;
        mediaLoaded = false;
        source = database.getSource(intent.getLongExtra("fuente", 0L));
        // A missing path, or a "fuente" id that getSource cannot resolve, closes the activity
        // without creating a player.
        if (videoPath == null || source == null) {
            finish();
            return;
        }
        long[] progress = database.getProgress(videoPath);
        // An explicit restart, or progress[2] equal to 1, starts at 0. Otherwise playback resumes
        // at progress[0]. saveProgress only ever stores positions of at least 5 s.
        long startPosition = (restart || progress[2] == 1L) ? 0L : progress[0];

        // Subtítulos externos (.srt/.ass/.vtt) registrados para el video.
        String subsPacked;
        // The cursor is closed by try-with-resources. Only the first row is read, and no row at
        // all yields null, meaning no external tracks.
        try (Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT subs FROM titulo WHERE archivo=? UNION ALL SELECT subs FROM episodio WHERE archivo=?",
                new String[] {videoPath, videoPath})) {
            subsPacked = cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        ArrayList<MediaItem.SubtitleConfiguration> subtitleTracks = parseSubtitles(subsPacked);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
        // Buffer: 35 % de la memoria disponible, entre 64 y 192 MB.
        int bufferBytes = (int) Math.max(67108864L, Math.min(201326592L,
                (long) (Runtime.getRuntime().maxMemory() * 0.35)));
        // Example of the buffer size: with maxMemory at 512 MB, 35 % is 179.2 MB and is kept as
        // is; at 128 MB, 44.8 MB is raised to 64 MB; at 1 GB, 358 MB is capped at 192 MB.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30000, 180000, 1500, 6000)
                .setTargetBufferBytes(bufferBytes)
                .build();
        // Set after the checks above pass, so a start that finishes early leaves the flag as it
        // was.
        isActive = true;
        tracksSeen = false;
        playing = false;
        autoStart = false;
        resumePositionMs = 0L;
        pauseCount = 0;
        droppedFrames = 0;
        // Motor de video: VLC o ExoPlayer.
        if (useVlc) {
            // The VLC player gets the same SmbSource and draws into vlcLayout. Because
            // releasePlayer nulled exoPlayer, only vlcPlayer is non-null on this path.
            vlcPlayer = new VideoPlayer(this, source, vlcLayout);
            player = vlcPlayer;
        } else {
            // Media bytes are read through SmbDataSourceFactory for the current source, so this
            // engine never opens the path directly.
            DefaultMediaSourceFactory mediaSourceFactory =
                    new DefaultMediaSourceFactory(new SmbDataSourceFactory(source), new DefaultExtractorsFactory());
            // Incrementos de salto: 10 s y 30 s.
            exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setLoadControl(loadControl)
                    .setSeekBackIncrementMs(10000L)
                    .setSeekForwardIncrementMs(30000L)
                    .build();
            player = exoPlayer;
        }
        // Audio y subtítulos preferidos en español.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguages("es", "spa", "es-419", "es-MX")
                .setPreferredTextLanguages("es", "spa")
                .build());
        player.addListener(new PlaybackListener(this));
        // Only the ExoPlayer engine gets ActivityCounterListener, since exoPlayer is still null on
        // the VLC path.
        if (exoPlayer != null) {
            // Escucha de analítica de ExoPlayer.
            exoPlayer.addAnalyticsListener(new ActivityCounterListener(this));
        }
        playerView.setPlayer(player);
        // Runs after the engine is chosen, because applyAspectRatio takes its VLC branch only when
        // vlcPlayer is non-null.
        applyAspectRatio();

        Uri uri = Uri.parse(videoPath);
        // The external tracks from parseSubtitles are attached to the media item itself, so they
        // are loaded along with the video.
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setSubtitleConfigurations(subtitleTracks).build();
        // The item is handed over together with the start position computed from stored progress.
        player.setMediaItem(mediaItem, startPosition);
        player.prepare();
        player.setPlayWhenReady(true);
        playerView.requestFocus();
        // Each task is removed before it is posted again, so repeated starts from onNewIntent or
        // playNextEpisode never leave two copies pending.
        mainHandler.removeCallbacks(autoHideTask);
        mainHandler.postDelayed(autoHideTask, 10000L);
        mainHandler.removeCallbacks(progressTask);
        mainHandler.postDelayed(progressTask, 500L);
        // The scan runs off the main thread and receives this start's series id, path and packed
        // subtitle list.
        ioExecutor.execute(new SubtitleScanTask(this, seriesId, videoPath, subsPacked));
    }

    /** Subtítulos externos separados por "|", con idioma y forzados deducidos del nombre. */
    public final ArrayList<MediaItem.SubtitleConfiguration> parseSubtitles(String subsPacked) {
        // Builds text tracks from a "|"-separated list of subtitle paths. Example: video
        // "/tv/show.s01e01.mkv" gives the stem "show.s01e01". The entry
        // ".../Show.S01E01.es.forced.srt" then yields part ".es.forced", so forced is true and
        // lang is "es", with a label built from "Español", " (forzados)" and " · archivo".
        ArrayList<MediaItem.SubtitleConfiguration> subtitleTracks = new ArrayList<>();
        if (subsPacked != null && !subsPacked.isEmpty()) {
            String stem = MediaFileNames.stripExtension(videoPath.substring(videoPath.lastIndexOf('/') + 1))
                    .toLowerCase(Locale.ROOT);
            // Each entry keeps its full path for the track URI. Only the file name is examined,
            // and extensions other than srt, ass, ssa or vtt are skipped.
            for (String item : subsPacked.split("\\|")) {
                String file = item.substring(item.lastIndexOf('/') + 1);
                String lower = file.toLowerCase(Locale.ROOT);
                String mime;
                if (lower.endsWith(".srt")) mime = "application/x-subrip";
                else if (lower.endsWith(".ass") || lower.endsWith(".ssa")) mime = "text/x-ssa";
                else if (lower.endsWith(".vtt")) mime = "text/vtt";
                else continue;
                // Language and forced flags are read only from the text between the video's stem
                // and the extension. The length check avoids a substring whose end is before its
                // start when the name is the stem plus little else.
                boolean nested = lower.startsWith(stem);
                String part = nested && lower.lastIndexOf('.') >= stem.length()
                        ? lower.substring(stem.length(), lower.lastIndexOf('.')) : "";
                // Forzados: se marcan con la bandera de selección forzada.
                boolean forced = part.contains("forced") || part.contains("forzado");
                String lang = null;
                // The last recognised token wins, so ".es.en" ends up as "en". A file whose name
                // does not start with the stem gets no language and the label "Subtítulos".
                for (String tok : part.split("[._\\- ]")) {
                    if (tok.matches("es|spa|esp|español|espanol|lat|latino|es-mx|es-419"))
                        lang = "es";
                    else if (tok.matches("en|eng|english|ingles|inglés"))
                        lang = "en";
                }
                StringBuilder tagLabel = new StringBuilder().append(lang == null ? "Subtítulos"
                        : "es".equals(lang) ? "Español" : "Inglés");
                String label = tagLabel.append(forced ? " (forzados)" : "").append(" · archivo").toString();
                // Tracks with no recognised language are still tagged "es", matching the Spanish
                // text preference set on the player.
                subtitleTracks.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(item))
                        .setMimeType(mime)
                        .setLanguage(lang != null ? lang : "es")
                        .setLabel(label)
                        .setSelectionFlags(forced ? C.SELECTION_FLAG_FORCED : 0)
                        .build());
            }
        }
        return subtitleTracks;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // While the next-episode panel is visible, Back is consumed on both down and up but closes
        // the panel only on up. All other keys go to the normal dispatch so the panel's buttons
        // can take focus.
        if (nextEpisodePanel.getVisibility() == View.VISIBLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    closePanel();
                }
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Only key-down events with a live player are intercepted. Up events and everything else
        // reach the views normally.
        if (event.getAction() == KeyEvent.ACTION_DOWN && player != null) {
            int keyCode = event.getKeyCode();
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                        || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    // The media keys also fall through to super after this call, so the view
                    // hierarchy still receives them.
                    playerView.showController();
                }
            } else {
                // Izquierda/derecha saltan en el video mientras los controles no se ven completos.
                // Left and right skip only while the controller is not fully shown.
                // Otherwise the keys go on to normal focus movement.
                if (!playerView.isControllerFullyVisible()) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        long target = player.getCurrentPosition() + -player.getSeekBackIncrement();
                        long duration = player.getDuration();
                        // The target is clamped to [0, duration], or only to 0 when the duration
                        // equals the sentinel Long.MIN_VALUE + 1. For example, position 5000 minus
                        // an amount of 10000 from player.getSeekBackIncrement() clamps to 0.
                        long position = Math.max(duration != C.TIME_UNSET
                                ? Math.min(target, duration) : target, 0L);
                        player.seekTo(position);
                    } else {
                        long target = player.getCurrentPosition() + player.getSeekForwardIncrement();
                        long duration = player.getDuration();
                        long position = Math.max(duration != C.TIME_UNSET
                                ? Math.min(target, duration) : target, 0L);
                        player.seekTo(position);
                    }
                    // Returning true consumes the key, so focus does not move.
                    playerView.showController();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /** Guarda un resumen de la reproducción y libera el reproductor. */
    public final void releasePlayer() {
        // Stops playback state and frees the player. The summary is written only when playing is
        // true.
        isActive = false;
        mainHandler.removeCallbacks(autoHideTask);
        if (player != null && playing) {
            // Locale.ROOT keeps the decimal point fixed as "." in the MB/s figures whatever the
            // device language. Example text: "ep.mkv · 2 pausas · 14 cuadros perdidos · NAS 11.3
            // MB/s · necesita 0.6 MB/s".
            getSharedPreferences("ckastv", MODE_PRIVATE).edit()
                    .putString("repro_ultimo", String.format(Locale.ROOT,
                            "%s · %d pausas · %d cuadros perdidos · NAS %.1f MB/s · necesita %.1f MB/s",
                            videoPath.substring(videoPath.lastIndexOf('/') + 1), pauseCount, droppedFrames,
                            SmbDataSource.speedMbps, getRequiredMbps()))
                    .apply();
        }
        // The ticker is removed before release, so no queued run reaches a player that is about to
        // be nulled.
        mainHandler.removeCallbacks(progressTask);
        if (player != null) {
            // All three references are nulled together, so the non-null checks elsewhere only ever
            // see the current engine.
            player.release();
            player = null;
            exoPlayer = null;
            vlcPlayer = null;
        }
    }

    /** Stops playback for a remote "detener": saves the position first, as saveProgress needs the player. */
    public final void stopPlayback() {
        saveProgress();
        releasePlayer();
    }

    /** Every 10 s (autoHideTask): hides the info panel once the controller is gone and the panel has no focus. */
    public final void onSlowTick() {
        if (!playerView.isControllerFullyVisible() && !infoPanel.hasFocus()) {
            infoPanel.setVisibility(View.GONE);
        }
    }

    public final void saveProgress() {
        // Without a player or path there is nothing to read, which is why callers save before
        // releasing.
        if (player == null || videoPath == null) {
            return;
        }
        // Remembers the selected audio and text tracks for the whole series, stored as
        // "audio\nsub" under "pistas_<seriesId>".
        if (seriesId > 0 && tracksSeen) {
            // Memoria de pistas de audio y subtítulos por serie.
            String audio = "";
            // When nothing is selected, audio stays "" and sub stays "-".
            String sub = "-";
            UnmodifiableListIterator<Tracks.Group> groups = player.getCurrentTracks().getGroups().listIterator(0);
            while (groups.hasNext()) {
                Tracks.Group group = groups.next();
                for (int i = 0; i < group.length; i++) {
                    if (!group.isTrackSelected(i)) {
                        continue;
                    }
                    // Only selected entries count. Type 1 fills audio and type 3 fills sub, each
                    // taking the first non-null of format.label and format.language. A later selection of the
                    // same type overwrites an earlier one.
                    int type = group.getType();
                    if (type == C.TRACK_TYPE_AUDIO) {
                        Format format = group.getTrackFormat(i);
                        audio = format.label != null ? format.label : format.language != null ? format.language : "";
                    } else if (type == C.TRACK_TYPE_TEXT) {
                        Format format = group.getTrackFormat(i);
                        sub = format.label != null ? format.label : format.language != null ? format.language : "";
                    }
                }
            }
            getSharedPreferences("ckastv", MODE_PRIVATE).edit()
                    .putString("pistas_" + seriesId, audio + "\n" + sub)
                    .apply();
        }
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        // A position is stored only when the duration is known and positive and at least 5 s have
        // played, so quitting right after the start keeps the earlier resume point.
        if (duration != C.TIME_UNSET && duration > 0 && position >= 5_000) {
            database.saveProgress(position, duration, videoPath);
        }
    }

    public final long getIntroOffset() {
        // Per-series value under "intro_<seriesId>". Non-series videos and series with no stored
        // value both give 0.
        return seriesId > 0 ? getSharedPreferences("ckastv", MODE_PRIVATE).getLong("intro_" + seriesId, 0L) : 0L;
    }

    public final TextView createButton(String text, View.OnClickListener listener) {
        // Produces the same pill style as formatButton in onCreate. Only the FocusBorderListener
        // index differs.
        TextView button = CastvUi.createTextView(this, text, 10f, 700, Color.WHITE, false);
        button.setPadding(CastvUi.dpToPx(this, 14), CastvUi.dpToPx(this, 7), CastvUi.dpToPx(this, 14),
                CastvUi.dpToPx(this, 7));
        GradientDrawable background = CastvUi.roundedBackground(0x33FFFFFF, CastvUi.dpToPx(this, 16));
        background.setStroke(CastvUi.dpToPx(this, 1), 0x66FFFFFF);
        button.setBackground(background);
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(listener);
        button.setOnFocusChangeListener(new FocusBorderListener(this, background, 1));
        return button;
    }

    public static SurfaceView findSurfaceView(View view) {
        // Depth-first search that returns the first SurfaceView met in child order, the view
        // itself included. It returns null when the tree has none.
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView result = findSurfaceView(group.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public final void applyAspectRatio() {
        // Nothing is applied before onCreate has created these views.
        if (playerView == null || rootLayout == null) {
            return;
        }
        // Strips the parenthesised part, so "Ajustar (sin recortar, con barras)" shows as
        // "Formato: Ajustar".
        String label = aspectLabel(videoFormat).replaceAll(" \\(.*\\)", "");
        formatButton.setText("Formato: " + label);
        // Before the first layout pass the container reports 0 × 0, so the display size is used
        // instead. The first call from startPlayback hits this case.
        int containerW = rootLayout.getWidth() > 0
                ? rootLayout.getWidth() : getResources().getDisplayMetrics().widthPixels;
        int containerH = rootLayout.getHeight() > 0
                ? rootLayout.getHeight() : getResources().getDisplayMetrics().heightPixels;
        float containerAspect = (float) containerW / containerH;
        int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        float targetAspect = 0f;
        switch (videoFormat) {
            case "llenar":
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                break;
            case "estirar":
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                break;
            case "ajustar":
                break;
            case "4:3":
                targetAspect = 4f / 3f;
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                break;
            case "16:9":
                targetAspect = 16f / 9f;
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                break;
            case "21:9":
                targetAspect = 21f / 9f;
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                break;
            case "auto":
            default:
                // The auto mode zooms only when the video and container ratios differ by less than
                // 15 %. A 16:9 video on 1920 × 1080 gives 1.0 and zooms; a 4:3 video gives 0.75
                // and stays fitted with bars.
                if (Math.abs(aspectRatio / containerAspect - 1f) < 0.15f) {
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                }
                break;
        }
        // The VLC path sets its scale on the media player and returns, so the PlayerView layout
        // and resize mode are left untouched.
        if (vlcPlayer != null) {
            // VLC escala su propia superficie: se mapea el modo a ScaleType.
            boolean autoZoom = Math.abs(aspectRatio / containerAspect - 1f) < 0.15f;
            // A released VLC player is skipped, and only the format label is updated.
            if (!vlcPlayer.released) {
                MediaPlayer mp = vlcPlayer.mediaPlayer;
                // The forced ratio is cleared first, so leaving the 21:9 mode does not keep the
                // 21:9 ratio.
                mp.setAspectRatio(null); // sin relación de aspecto forzada salvo en 21:9
                switch (videoFormat) {
                    case "estirar":
                        mp.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
                        break;
                    case "llenar":
                        mp.setVideoScale(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN);
                        break; // recorta orillas
                    case "ajustar":
                        mp.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                        break; // sin recortar, con barras
                    case "4:3":
                        mp.setVideoScale(MediaPlayer.ScaleType.SURFACE_4_3);
                        break;
                    case "16:9":
                        mp.setVideoScale(MediaPlayer.ScaleType.SURFACE_16_9);
                        break;
                    case "21:9":
                        mp.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                        mp.setAspectRatio("21:9");
                        break;
                    default: // auto
                        mp.setVideoScale(autoZoom
                                ? MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
                                : MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                        break;
                }
            }
            return;
        }
        // Con relación fija se dimensiona la PlayerView; si no, ocupa todo y decide resizeMode.
        if (targetAspect > 0f) {
            // Fits the fixed ratio inside the container. Example: 4:3 on 1920 × 1080 gives a
            // height of 1440, which is too tall, so the view becomes 1440 × 1080. 21:9 gives 1920
            // × 823.
            int width = containerW;
            int height = Math.round(containerW / targetAspect);
            if (height > containerH) {
                height = containerH;
                width = Math.round(containerH * targetAspect);
            }
            playerView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        } else {
            playerView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // With a fixed ratio the view is already the right shape, so FILL only stretches the video
        // inside it.
        playerView.setResizeMode(resizeMode);
    }

    public final void closePanel() {
        // Marks the panel as dismissed by the user. If there is no player, or player.getPlaybackState() returns
        // 4, the activity finishes instead of returning focus to the video.
        cancelCountdown();
        userExited = true;
        nextEpisodePanel.setVisibility(View.GONE);
        if (player != null && player.getPlaybackState() != Player.STATE_ENDED) {
            playerView.requestFocus();
        } else {
            finish();
        }
    }

    public final void cancelCountdown() {
        // The field is nulled after cancelling, so a second call is a no-op.
        if (countdownAnimator != null) {
            countdownAnimator.cancel();
            countdownAnimator = null;
        }
    }

    public final void onSleepTimerExpired() {
        // Both sleep fields are reset so the timer counts as off.
        sleepTimerEndMs = 0L;
        sleepTimerOption = 0;
        // Progress is saved before finishing, while the player still exists.
        saveProgress();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        Toast.makeText(this, "Temporizador: buenas noches", Toast.LENGTH_LONG).show();
        finish();
    }

    /** MB/s que pide el video: tamaño del archivo entre su duración. */
    public final double getRequiredMbps() {
        // Example: a 4 GiB file (4096 MiB) over 2 h (7200 s) needs about 0.57 MB/s.
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        // The value comes from the static field on SmbDataSource, not from this activity.
        long fileLength = SmbDataSource.fileLength;
        // Returns 0 when there is no player, the duration is unknown or not positive, or the file
        // length is not positive.
        return duration > 0L && duration != C.TIME_UNSET && fileLength > 0L
                ? fileLength / 1048576.0 / (duration / 1000.0) : 0.0;
    }

    public final void showNextEpisode(long countdownMs) {
        // Rebuilds the panel for nextEpisode and starts a countdown. Nothing happens when no next
        // episode is set.
        LibraryItem next = nextEpisode;
        if (next == null) {
            return;
        }
        // Any running countdown is cancelled first, so calling this again restarts the countdown
        // instead of stacking animators.
        cancelCountdown();
        nextEpisodePanel.removeAllViews();

        TextView header = CastvUi.createTextView(this, "SIGUIENTE EPISODIO", 8f, 700, 0xFFC4B5FD, false);
        header.setLetterSpacing(0.12f);
        header.setPadding(0, 0, 0, CastvUi.dpToPx(this, 10));
        nextEpisodePanel.addView(header);

        LinearLayout body = new LinearLayout(this);
        body.setGravity(Gravity.TOP);
        FrameLayout thumbFrame = new FrameLayout(this);
        thumbFrame.setBackground(CastvUi.roundedBackground(0xFF1F2937, CastvUi.dpToPx(this, 8)));
        thumbFrame.setClipToOutline(true);
        ImageView thumbView = new ImageView(this);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbFrame.addView(thumbView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The thumbnail uses thumbnailUrl and falls back to backdropUrl when thumbnailUrl is empty.
        String imageUrl = !next.thumbnailUrl.isEmpty() ? next.thumbnailUrl : next.backdropUrl;
        ImageLoader.loadImage(thumbView, imageUrl, CastvUi.dpToPx(this, 150));
        thumbFrame.addView(CastvUi.createIconView(this, R.drawable.ic_play, Color.WHITE, 0x99000000, 30),
                new FrameLayout.LayoutParams(CastvUi.dpToPx(this, 30), CastvUi.dpToPx(this, 30), Gravity.CENTER));
        body.addView(thumbFrame, new LinearLayout.LayoutParams(CastvUi.dpToPx(this, 120), CastvUi.dpToPx(this, 68)));

        LinearLayout textCol = new LinearLayout(this);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setPadding(CastvUi.dpToPx(this, 14), 0, 0, 0);
        // The badge combines the season and year fields, for example "T2 · E5".
        String badge = "T" + next.season + " · E" + next.episode;
        textCol.addView(CastvUi.createTextView(this, badge, 9f, 700, 0xFF9CA3AF, false));
        // The title is the detail field, or "Episodio <episode>" when that is empty.
        TextView title = CastvUi.createTextView(this, next.detail.isEmpty() ? "Episodio " + next.episode
                : next.detail, 13f, 800, Color.WHITE, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, CastvUi.dpToPx(this, 3), 0, 0);
        textCol.addView(title);
        // The description row is added only when synopsis is non-empty.
        if (!next.synopsis.isEmpty()) {
            TextView desc = CastvUi.createTextView(this, next.synopsis, 8.5f, 400, 0xFFD1D5DB, false);
            desc.setMaxLines(3);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            desc.setLineSpacing(0f, 1.2f);
            desc.setPadding(0, CastvUi.dpToPx(this, 5), 0, 0);
            textCol.addView(desc);
        }
        body.addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        nextEpisodePanel.addView(body);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setPadding(0, CastvUi.dpToPx(this, 14), 0, 0);
        buttonRow.setClipChildren(false);
        FrameLayout playNow = new FrameLayout(this);
        playNow.setBackground(CastvUi.roundedBackground(0x40FFFFFF, CastvUi.dpToPx(this, 18)));
        playNow.setClipToOutline(true);
        // Relleno que se encoge durante la cuenta regresiva.
        View countdownFill = new View(this);
        countdownFill.setBackgroundColor(CastvUi.THEME_RED);
        // With the pivot at the left edge, the 1 → 0 animation shrinks the red fill toward the
        // left.
        countdownFill.setPivotX(0f);
        playNow.addView(countdownFill, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView playNowLabel = CastvUi.createTextView(this, "▶  Siguiente episodio",
                10.5f, 700, Color.WHITE, false);
        playNowLabel.setGravity(Gravity.CENTER);
        playNowLabel.setPadding(CastvUi.dpToPx(this, 12), 0, CastvUi.dpToPx(this, 12), 0);
        playNow.addView(playNowLabel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playNow.setFocusable(true);
        playNow.setClickable(true);
        playNow.setOnClickListener(new PlayerButtonListener(this, 3));
        playNow.setOnFocusChangeListener(new PanelFocusListener(1, this));
        buttonRow.addView(playNow, new LinearLayout.LayoutParams(0, CastvUi.dpToPx(this, 36), 1f));

        // The secondary button reads "Salir" when player.getPlaybackState() returns 4, and "Ver créditos"
        // otherwise.
        TextView secondary = CastvUi.createTextView(this,
                player != null && player.getPlaybackState() == Player.STATE_ENDED ? "Salir" : "Ver créditos",
                10.5f, 700, Color.WHITE, false);
        secondary.setGravity(Gravity.CENTER);
        secondary.setPadding(CastvUi.dpToPx(this, 14), 0, CastvUi.dpToPx(this, 14), 0);
        GradientDrawable secondaryBg = CastvUi.roundedBackground(0x00000000, CastvUi.dpToPx(this, 18));
        secondaryBg.setStroke(CastvUi.dpToPx(this, 1), 0x66FFFFFF);
        secondary.setBackground(secondaryBg);
        secondary.setFocusable(true);
        secondary.setClickable(true);
        secondary.setOnClickListener(new PlayerButtonListener(this, 4));
        secondary.setOnFocusChangeListener(new FocusBorderListener(this, secondaryBg, 0));
        LinearLayout.LayoutParams secondaryParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, CastvUi.dpToPx(this, 36));
        secondaryParams.setMargins(CastvUi.dpToPx(this, 10), 0, 0, 0);
        buttonRow.addView(secondary, secondaryParams);
        nextEpisodePanel.addView(buttonRow);

        playerView.hideController();
        // Animación de entrada: desliza hacia abajo con fundido.
        nextEpisodePanel.setAlpha(0f);
        // The panel starts 24 dp higher and fully transparent, and slides down into place over 260
        // ms.
        nextEpisodePanel.setTranslationY(-CastvUi.dpToPx(this, 24));
        nextEpisodePanel.setVisibility(View.VISIBLE);
        nextEpisodePanel.animate().alpha(1f).translationY(0f)
                .setDuration(260L).start();
        // Focus goes to the play button, so pressing select immediately plays the next episode.
        playNow.requestFocus();
        countdownAnimator = ValueAnimator.ofFloat(1f, 0f);
        // The countdown is never shorter than 3 s. A requested 1200 ms becomes 3000 ms.
        countdownAnimator.setDuration(Math.max(3_000L, countdownMs));
        countdownAnimator.setInterpolator(new LinearInterpolator());
        countdownAnimator.addUpdateListener(new AnimatorScaleListener(countdownFill, 0));
        countdownAnimator.addListener(new AnimationStateListener(this));
        countdownAnimator.start();
    }

    @Override
    public final void onDestroy() {
        // Progress is saved before the release because saveProgress needs the player. shutdownNow
        // then interrupts any pending subtitle scan.
        saveProgress();
        releasePlayer();
        ioExecutor.shutdownNow();
        // The static state is cleared only if no newer instance has already replaced the reference
        // in its own onCreate.
        if (PlaybackControl.activity.get() == this) {
            PlaybackControl.activity = new WeakReference<>(null);
            PlaybackControl.status = new JSONObject();
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // A countdown must not run on while the activity is in the background, so the panel is
        // also hidden.
        if (nextEpisodePanel.getVisibility() == View.VISIBLE) {
            cancelCountdown();
            nextEpisodePanel.setVisibility(View.GONE);
        }
        // Progress is saved on every pause, so the resume point survives a process kill.
        saveProgress();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // isActive is true again only if a player still exists.
        isActive = player != null;
        // The setPlayWhenReady call is repeated with true only while the next-episode panel is not visible.
        if (player != null && nextEpisodePanel.getVisibility() != View.VISIBLE) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        isActive = false;
        // Saves again here, as a second save point after onPause.
        saveProgress();
    }

    public final void playNextEpisode() {
        // Moves straight to nextEpisode inside this same activity. It does nothing when no next
        // episode is set.
        LibraryItem next = nextEpisode;
        if (next == null) {
            return;
        }
        cancelCountdown();
        nextEpisodePanel.setVisibility(View.GONE);
        // El episodio que se deja cuenta como visto.
        database.saveProgress(1L, 1L, videoPath);
        // The episode being left is first stored with position 1 and duration 1, and then the next
        // one starts from its own stored progress. Unlike launch, the "serie" extra is always
        // next.seriesId.
        Intent intent = new Intent(this, ReproductorActivity.class)
                .putExtra("archivo", next.filePath)
                .putExtra("fuente", next.sourceId)
                .putExtra("titulo", next.title)
                .putExtra("subtitulo", next.infoLine)
                .putExtra("serie", next.seriesId)
                .putExtra("inicio", false);
        // Released before starting, the same order onNewIntent uses, but without saveProgress
        // because the current episode was just stored.
        releasePlayer();
        startPlayback(intent);
    }
}

/*
 * Builds and runs a TV home screen. buildLayout assembles a fixed header, a hero area, a floating
 * focus row and an empty rowsContainer, and renderHome later fills rowsContainer from one
 * MediaInfo snapshot. Content arrives through reloadContent, which hands a numbered job to a
 * single-thread loader; onResume starts it only when CkastvDatabase.dataVersion differs from the
 * version last requested. addRow turns LibraryItem lists into one of four card layouts, and
 * buildRow wraps them in a titled horizontal strip; the hero list is rebuilt from several of the
 * same lists and drawn by showHero. Timers are posted on mainHandler in onResume and removed in
 * onPause, so they run only while the activity is in the foreground.
 */
package mx.elvarix.ckastv;

import app.audio.PackageChangeReceiver;
import app.audio.TaskRunnable2;
import app.audio.UiRunnable;


import app.settings.SettingsPanel;

import app.ui.ActivityActionListener;
import app.ui.CardClickListener;
import app.ui.MainRunnable;
import app.ui.AppSettings;
import app.ui.CastvUi;
import app.ui.BackgroundLoader;
import app.ui.CardBuilder;
import app.ui.CkastvDatabase;
import app.ui.ConnectorLink;
import app.ui.DelegateClickListener;
import app.ui.DialogItemListener;
import app.ui.FocusBorderListener;
import app.ui.HomeQuery;
import app.ui.ImageLoader;
import app.ui.LibraryItem;
import app.ui.SyncManager;
import app.ui.MainCallback;
import app.ui.MainClickListener;
import app.ui.MainLongClickListener;
import app.ui.MediaInfo;
import app.ui.PeriodicTask;
import app.ui.ScrollRestorer;

import app.media.MediaKind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import static app.ui.CastvUi.applyFocusScale;
import static app.ui.CastvUi.bgColorStart;
import static app.ui.CastvUi.createIconView;
import static app.ui.CastvUi.createTextView;
import static app.ui.CastvUi.dpToPx;
import static app.ui.CastvUi.highlightColor;
import static app.ui.CastvUi.panelColor;
import static app.ui.CastvUi.placeholderColor;
import static app.ui.CastvUi.roundedBackground;
import static app.ui.CastvUi.textColor;
import static app.ui.CastvUi.textMutedColor;
import static app.ui.CastvUi.withAlpha;

public class MainActivity extends Activity {

    public AppSettings settings;
    /**
     * Value of the "rev" preference as read in buildLayout. onResume compares the stored
     * preference against it and recreates the activity when they differ.
     */
    public int revision;
    /**
     * Accent parsed from settings in buildLayout, or CastvUi.accentColor when the hex fails to
     * parse. Row headers, buttons and badges built later all reuse this value.
     */
    public int accentColor;

    public CardBuilder cards;
    public SettingsPanel sidebar;

    public ScrollView mainScroll;
    public ImageView backdrop, heroImage;
    public FrameLayout detailsPanel;
    public TextView badgeText, titleText, subtitleText, synopsisText, playButton,
        greetingText, dateText, updateText;
    public LinearLayout extraRow, rowsContainer, updateBanner;
    public LinearLayout focusRow;                 // barra flotante
    public LinearLayout firstFocusable; // destino al volver al hero

    /**
     * Items the hero cycles through, rebuilt on every renderHome. heroIndex is read modulo its
     * size, so an index left over from an older, longer list never goes out of bounds.
     */
    public final ArrayList heroItems = new ArrayList();
    public int heroIndex = 0;
    public int refreshCount = 0;    // número de la carga más reciente
    public long loadedDataVersion = -1; // versión de datos ya reflejada en la UI
    public static volatile boolean isResumed; // true mientras la actividad está en primer plano

    /**
     * Both executors are single-threaded, so loads run one after another in submission order.
     * Scans use their own thread, so a long scan never delays a home reload queued behind it.
     */
    public final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
    /**
     * Every timer and UI post goes through this main-looper handler, which is why onPause can
     * cancel them all by removing callbacks from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Scheduled tasks told apart by their integer id. onResume posts them at 5 s, 60 s and 10 s,
     * and onPause removes all three.
     */
    public final PeriodicTask heroRotator = new PeriodicTask(this, 0);
    public final PeriodicTask periodicRefresh = new PeriodicTask(this, 1);
    /**
     * Registered in onCreate for package added, removed and changed broadcasts, and unregistered
     * in onDestroy.
     */
    public final PackageChangeReceiver packageReceiver = new PackageChangeReceiver(1, this);
    public final PeriodicTask deferredCheck = new PeriodicTask(this, 2);
    /** The one-shot update check that onResume posts at 4 s and onPause removes. */
    public final MainRunnable updateCheck = new MainRunnable(this, 0);

    /**
     * A null intent is ignored. NEW_TASK is added so the target starts in its own task. Any
     * exception from startActivity, such as no matching activity, becomes a short toast instead of
     * a crash.
     */
    public final void launch(Intent intent) {
        if (intent != null) {
            try {
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                Toast.makeText(this, "No se pudo abrir", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds one card per LibraryItem in the chosen layout, optionally appends a see-all card, and
     * hands the list to buildRow, which adds the row to rowsContainer. An empty list adds nothing,
     * not even the header, so a row that has a see-all action also vanishes when it has no items.
     * Layout 1 gives wide thumbnails, 2 stacked posters and 3 coloured genre tiles; 0 and any
     * other value fall into the poster branch.
     */
    public final void addRow(String title, String sub, List items, int layout,
                        final Runnable onShuffle, final Runnable onSeeAll) {
        if (items.isEmpty()) {
            return;
        }
        ArrayList cardViews = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            LibraryItem item = (LibraryItem) items.get(i);
            View view;
            switch (layout) {
                // Poster card: the 92 x 138 dp frame layers centred title text under the image
                // view. The title therefore shows until the image loads, and stays visible if it
                // never does.
                default: {
                    CardBuilder posterCards = cards;
                    MainActivity activity = posterCards.activity;
                    LinearLayout card = new LinearLayout(activity);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(activity, 92.0f), -2));
                    FrameLayout poster = posterCards.createFrame(92, 138, placeholderColor);
                    poster.addView(posterCards.createCenteredText(item.title));
                    ImageView art = new ImageView(activity);
                    art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    poster.addView(art, new FrameLayout.LayoutParams(-1, -1));
                    // The size argument is the card width in pixels plus 20.
                    ImageLoader.loadImage(art, item.posterUrl, dpToPx(activity, 92.0f) + 20);
                    // The badge (only when item.badge is non-empty) and the progress bar are added
                    // after the image, so they draw above it in the frame.
                    if (!item.badge.isEmpty()) {
                        poster.addView(posterCards.createBadge(item.badge));
                    }
                    posterCards.addProgressBar(poster, 92, item.progressFraction);
                    card.addView(poster);
                    card.addView(posterCards.createLabel(item.title, 9.5f, 600, textColor, 7));
                    card.addView(posterCards.createLabel(item.infoLine, 7.5f, 400, textMutedColor, 2));
                    // Focus grows the card by 8%. buildRow turns off child clipping so the
                    // enlarged card is not cut off at the strip's edges.
                    posterCards.setupFocus(card, poster, 1.08f, null);
                    card.setOnClickListener(new CardClickListener(posterCards, item, 6));
                    view = card;
                    break;
                }
                // Wide card, used by the continue-watching and new-episodes rows: a 156 x 88 dp
                // thumbnail with the same label and badge layout as the poster.
                case 1: {
                    CardBuilder wideCards = cards;
                    MainActivity activity = wideCards.activity;
                    LinearLayout card = new LinearLayout(activity);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(activity, 156.0f), -2));
                    FrameLayout thumb = wideCards.createFrame(156, 88, placeholderColor);
                    thumb.addView(wideCards.createCenteredText(item.title));
                    ImageView art = new ImageView(activity);
                    art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumb.addView(art, new FrameLayout.LayoutParams(-1, -1));
                    // item.thumbnailUrl is the image key, falling back to item.backdropUrl when thumbnailUrl
                    // is empty.
                    ImageLoader.loadImage(art, item.thumbnailUrl.isEmpty() ? item.backdropUrl : item.thumbnailUrl,
                        dpToPx(activity, 156.0f) + 20);
                    if (!item.badge.isEmpty()) {
                        thumb.addView(wideCards.createBadge(item.badge));
                    }
                    wideCards.addProgressBar(thumb, 156, item.progressFraction);
                    card.addView(thumb);
                    card.addView(wideCards.createLabel(item.title, 9.5f, 600, textColor, 7));
                    card.addView(wideCards.createLabel(item.infoLine, 7.5f, 400, textMutedColor, 2));
                    wideCards.setupFocus(card, thumb, 1.07f, null);
                    card.setOnClickListener(new CardClickListener(wideCards, item, 5));
                    view = card;
                    break;
                }
                // Stacked card: a 114 x 136 dp frame holds two tinted backings behind a 92 x 128
                // poster. Clipping is off so the offset layers can draw.
                case 2: {
                    CardBuilder stackCards = cards;
                    MainActivity activity = stackCards.activity;
                    LinearLayout card = new LinearLayout(activity);
                    card.setOrientation(LinearLayout.VERTICAL);
                    card.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(activity, 114.0f), -2));
                    FrameLayout stack = new FrameLayout(activity);
                    stack.setClipChildren(false);
                    stack.setLayoutParams(new LinearLayout.LayoutParams(
                            dpToPx(activity, 114.0f), dpToPx(activity, 136.0f)));
                    // The backings take item.accentColor as their colour when it is non-zero, otherwise
                    // the builder's accent colour.
                    int stackColor = item.accentColor != 0 ? item.accentColor : stackCards.accentColor;
                    // Dos capas traslúcidas detrás del póster simulan una pila
                    for (int layer = 2; layer >= 1; layer--) {
                        View backing = new View(activity);
                        backing.setBackground(roundedBackground(stackColor, dpToPx(activity, 8.0f)));
                        backing.setAlpha(layer == 2 ? 0.25f : 0.5f);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(activity, 92.0f), dpToPx(activity, 128.0f));
                        // Layer 2 is added first, so it draws furthest back: alpha 0.25 at left 22
                        // dp, top 2 dp. Layer 1 follows at alpha 0.5, left 11 dp, top 5 dp. The
                        // poster then sits at left 0, top 8 dp. 92 + 22 = 114 and 128 + 8 = 136
                        // give the frame size.
                        lp.setMargins(dpToPx(activity, layer * 11), dpToPx(activity, 8 - layer * 3), 0, 0);
                        stack.addView(backing, lp);
                    }
                    FrameLayout top = stackCards.createFrame(92, 128, placeholderColor);
                    top.addView(stackCards.createCenteredText(item.title));
                    ImageView art = new ImageView(activity);
                    art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    top.addView(art, new FrameLayout.LayoutParams(-1, -1));
                    ImageLoader.loadImage(art, item.posterUrl, dpToPx(activity, 92.0f) + 20);
                    FrameLayout.LayoutParams posterParams = new FrameLayout.LayoutParams(dpToPx(activity, 92.0f), dpToPx(activity, 128.0f));
                    posterParams.setMargins(0, dpToPx(activity, 8.0f), 0, 0);
                    // The poster is added last so it draws over both backings.
                    stack.addView(top, posterParams);
                    card.addView(stack);
                    card.addView(stackCards.createLabel(item.title, 9.5f, 600, textColor, 7));
                    card.addView(stackCards.createLabel(item.infoLine, 7.5f, 400, textMutedColor, 2));
                    stackCards.setupFocus(card, top, 1.08f, null);
                    card.setOnClickListener(new CardClickListener(stackCards, item, 3));
                    view = card;
                    break;
                }
                // Genre tile: item.fillColor is passed as the tile's fill colour. item.accentColor
                // colours the 4 dp stripe and the title, and the count line uses the same colour
                // at alpha 176.
                case 3: {
                    CardBuilder genreCards = cards;
                    MainActivity activity = genreCards.activity;
                    FrameLayout tile = genreCards.createFrame(118, 66, item.fillColor);
                    tile.setLayoutParams(new LinearLayout.LayoutParams(
                            dpToPx(activity, 118.0f), dpToPx(activity, 66.0f)));
                    View stripe = new View(activity);
                    stripe.setBackgroundColor(item.accentColor);
                    // Gravity START pins the stripe to the leading edge at full tile height.
                    tile.addView(stripe, new FrameLayout.LayoutParams(dpToPx(activity, 4.0f), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START));
                    LinearLayout textCol = new LinearLayout(activity);
                    textCol.setOrientation(LinearLayout.VERTICAL);
                    TextView titleText = createTextView(activity, item.title, 12.0f, 800, item.accentColor, true);
                    titleText.setMaxLines(2);
                    titleText.setEllipsize(TextUtils.TruncateAt.END);
                    textCol.addView(titleText);
                    TextView countText = createTextView(activity, item.infoLine, 7.5f, 500, withAlpha(item.accentColor, 176), false);
                    countText.setPadding(0, dpToPx(activity, 3.0f), 0, 0);
                    textCol.addView(countText);
                    // Gravity BOTTOM|START anchors the text block to the lower leading corner,
                    // inset 12 dp at the start and 9 dp at the end and bottom.
                    FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
                    textLp.setMargins(dpToPx(activity, 12.0f), 0, dpToPx(activity, 9.0f), dpToPx(activity, 9.0f));
                    tile.addView(textCol, textLp);
                    // The tile is both the focus target and the view that scales, because it has
                    // no separate outer container.
                    genreCards.setupFocus(tile, tile, 1.08f, null);
                    tile.setOnClickListener(new CardClickListener(genreCards, item, 4));
                    view = tile;
                    break;
                }
            }
            cardViews.add(view);
        }
        // The see-all card always uses the 92 x 138 poster size on a highlight-coloured frame,
        // whatever the row's layout, and runs onSeeAll when clicked.
        if (onSeeAll != null) {
            CardBuilder cb = cards;
            DelegateClickListener delegate = new DelegateClickListener(onSeeAll, 1);
            LinearLayout card = new LinearLayout(cb.activity);
            card.setOrientation(LinearLayout.VERTICAL);
            FrameLayout poster = cb.createFrame(92, 138, highlightColor);
            LinearLayout center = new LinearLayout(cb.activity);
            center.setOrientation(LinearLayout.VERTICAL);
            center.setGravity(Gravity.CENTER);
            center.addView(createIconView(cb.activity, R.drawable.ic_ver_todo, cb.accentColor, panelColor, 30));
            TextView text = createTextView(cb.activity, "Ver todo", 9.0f, 700, cb.accentColor, false);
            text.setGravity(Gravity.CENTER);
            text.setPadding(dpToPx(cb.activity, 6.0f), dpToPx(cb.activity, 8.0f), dpToPx(cb.activity, 6.0f), 0);
            center.addView(text);
            poster.addView(center, new FrameLayout.LayoutParams(-1, -1));
            card.addView(poster);
            cb.setupFocus(card, poster, 1.08f, null);
            card.setOnClickListener(delegate);
            cardViews.add(card);
        }
        // Cards are collected first and passed to buildRow together, which reads each card's own
        // width when placing it in the strip.
        rowsContainer.addView(buildRow(title, sub, cardViews, onShuffle));
    }

    /**
     * Adds a full-width horizontal call-to-action card after the current rows: icon, title,
     * message and an optional pill button. A null buttonText leaves the button out. The card
     * itself stays focusable and clickable either way, so onClick fires from the whole card.
     */
    public final void addActionCard(int iconRes, String title, String message,
                               String buttonText, View.OnClickListener onClick) {
        CardBuilder cb = cards;
        LinearLayout card = new LinearLayout(cb.activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dpToPx(cb.activity, 16.0f), dpToPx(cb.activity, 14.0f), dpToPx(cb.activity, 18.0f), dpToPx(cb.activity, 14.0f));
        card.setBackground(CastvUi.outlinedBackground(cb.activity, 14.0f));
        card.setElevation(dpToPx(cb.activity, 2.0f));
        card.addView(createIconView(cb.activity, iconRes, cb.accentColor, CastvUi.highlightColor, 40));
        LinearLayout text = new LinearLayout(cb.activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dpToPx(cb.activity, 14.0f), 0, dpToPx(cb.activity, 18.0f), 0);
        text.addView(createTextView(cb.activity, title, 13.0f, 700, textColor, true));
        TextView subtitle = createTextView(cb.activity, message, 9.5f, 400, textMutedColor, false);
        subtitle.setPadding(0, dpToPx(cb.activity, 4.0f), 0, 0);
        subtitle.setLineSpacing(0.0f, 1.25f);
        text.addView(subtitle);
        // Zero width with weight 1 makes the text column take all the space the icon and button
        // leave, which pushes the button to the end.
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));
        if (buttonText != null) {
            // The button gets no listener of its own; clicks are handled by the enclosing card.
            TextView button = createTextView(cb.activity, buttonText, 10.0f, 700, -1, false);
            button.setPadding(dpToPx(cb.activity, 14.0f), dpToPx(cb.activity, 8.0f), dpToPx(cb.activity, 14.0f), dpToPx(cb.activity, 8.0f));
            button.setBackground(roundedBackground(cb.accentColor, dpToPx(cb.activity, 16.0f)));
            card.addView(button);
        }
        card.setFocusable(true);
        card.setClickable(true);
        card.setOnClickListener(onClick);
        applyFocusScale(card, 1.02f, cb.accentColor, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // The 22 dp top margin matches the top padding buildRow gives each row, so spacing stays
        // even between cards and rows.
        lp.setMargins(0, dpToPx(this, 22.0f), 0, 0);
        rowsContainer.addView(card, lp);
    }

    /**
     * Starts a background load tagged with a new generation number. refreshCount always holds the
     * newest number, so a load carrying an older one can be recognised. loadedDataVersion is set to
     * the current data version before the load runs, so onResume does not start a second load for
     * the same version.
     */
    public final void reloadContent() {
        int generation = ++refreshCount;
        loadedDataVersion = CkastvDatabase.dataVersion;
        // The mosaic backdrop is requested only when the "fondo" preference is "mosaico" (also its
        // default) and the backdrop has no image yet, so it is built once unless the image is
        // cleared.
        boolean loadMosaic = "mosaico".equals(settings.prefs.getString("fondo", "mosaico"))
            && backdrop.getDrawable() == null;
        loadExecutor.execute(new BackgroundLoader(this, loadMosaic, generation));
    }

    /**
     * Dispatches on MediaKind.ordinal of item.kind. 0 starts item.launchIntent, 1 and 2 open the
     * details view, 3 opens SerieActivity with item.seriesId, and 4 and 5 open ListaActivity lists
     * using item.filter. Any other value does nothing.
     */
    public final void openItem(LibraryItem item) {
        int kind = MediaKind.ordinalOf(item.typeCode);
        if (kind == 0) {
            launch(item.intent);
        } else if (kind == 1 || kind == 2) {
            CastvUi.showDetailDialog(this, item, accentColor, new MainRunnable(this, 4));
        } else if (kind == 3) {
            startActivity(new Intent(this, SerieActivity.class).putExtra("id", item.id));
        } else if (kind == 4) {
            ListaActivity.start(this, item.title, 5, false, item.detail);
        } else if (kind == 5) {
            // For kind 5 the list title gets a Series or Películas suffix chosen by item.isSeries,
            // and the same flag is passed on to ListaActivity.
            ListaActivity.start(this,
                item.title + (item.forSeries ? " \u00b7 Series" : " \u00b7 Pel\u00edculas"), 6, item.forSeries,
                item.detail);
        }
    }

    /**
     * Wraps prepared cards in a vertical block: a header with an accent bar, title, optional count
     * text and optional shuffle button, then a horizontally scrolling strip. Clipping is off at
     * every level so focus-scaled cards and their borders can draw beyond their parents.
     */
    public final LinearLayout buildRow(String title, String countInfo,
                                  ArrayList cardList, Runnable onShuffle) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        container.setPadding(0, dpToPx(this, 22.0f), 0, 0);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setClipChildren(false);

        View indicator = new View(this);
        indicator.setBackground(CastvUi.roundedBackground(accentColor, dpToPx(this, 2.0f)));
        header.addView(indicator, new LinearLayout.LayoutParams(dpToPx(this, 4.0f), dpToPx(this, 16.0f)));

        TextView titleView = CastvUi.createTextView(this, title, 15.0f, 800, textColor, true);
        titleView.setPadding(dpToPx(this, 8.0f), 0, dpToPx(this, 10.0f), 0);
        header.addView(titleView);

        // An empty countInfo leaves the header with only the bar and title, as the genre rows do.
        if (!countInfo.isEmpty()) {
            header.addView(CastvUi.createTextView(this, countInfo, 9.0f, 400, textMutedColor, false));
        }

        if (onShuffle != null) {
            View shuffleButton = CastvUi.buildOptionRow(this, R.drawable.icon_shuffle, accentColor, highlightColor, "Barajar otra vez", accentColor);
            // The shuffle button appears only when onShuffle is non-null, and
            // DelegateClickListener runs that Runnable on click.
            shuffleButton.setOnClickListener(new DelegateClickListener(onShuffle, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( -2, -2);
            lp.setMargins(dpToPx(this, 12), 0, 0, 0);
            header.addView(shuffleButton, lp);
        }

        container.addView(header);

        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setClipChildren(false);
        scrollView.setClipToPadding(false);
        // The 40 dp end padding lets the last card scroll clear of the screen edge. The vertical
        // padding leaves room for scaled cards.
        scrollView.setPadding(dpToPx(this, 4.0f), dpToPx(this, 12.0f), dpToPx(this, 40.0f), dpToPx(this, 8.0f));

        LinearLayout strip = new LinearLayout(this);
        strip.setClipChildren(false);
        strip.setClipToPadding(false);

        for (int i = 0; i < cardList.size(); i++) {
            View card = (View) cardList.get(i);
            // Width comes from the card's own layout params when it has them, which every addRow
            // card does; otherwise it is wrap content. The params are replaced so a 16 dp end
            // margin can be added.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                card.getLayoutParams() != null ? card.getLayoutParams().width : -2, -2);
            lp.setMargins(0, 0, dpToPx(this, 16.0f), 0);
            strip.addView(card, lp);
        }

        scrollView.addView(strip);
        container.addView(scrollView);
        return container;
    }

    /** Whether the hero already holds this title; each shelf query builds its own item objects. */
    public final boolean isHeroItem(LibraryItem item) {
        for (Object entry : heroItems) {
            if (((LibraryItem) entry).typeCode == item.typeCode && ((LibraryItem) entry).id == item.id) return true;
        }
        return false;
    }

    /**
     * Returns null for an empty hero list; otherwise heroIndex modulo the size. Index 7 with 5
     * items returns item 2, so callers can keep advancing heroIndex without bounds checks.
     */
    public final LibraryItem currentHeroItem() {
        if (heroItems.isEmpty()) return null;
        return (LibraryItem) heroItems.get(heroIndex % heroItems.size());
    }

    /**
     * Wrap-content params with only an end margin of the given dp, used to space the header
     * buttons.
     */
    public final LinearLayout.LayoutParams rightMarginParams(int margin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( -2, -2);
        lp.setMargins(0, 0, dpToPx(this, margin), 0);
        return lp;
    }

    /**
     * Shows a dialog listing top-level passthrough TV inputs plus the configured live TV app.
     * labels and intents are filled in step, so index i of one matches index i of the other when
     * both go to DialogItemListener.
     */
    public final void showTvInputs() {
        ArrayList labels = new ArrayList();
        ArrayList intents = new ArrayList();
        // live_tv names the package of the live TV app; the default is used when the preference is
        // unset.
        String liveTvPackage = settings.prefs.getString("live_tv", "com.tcl.tv");
        TvInputManager tvManager = getSystemService(TvInputManager.class);
        if (tvManager != null) {
            List inputList = tvManager.getTvInputList();
            for (int i = 0; i < inputList.size(); i++) {
                TvInputInfo info = (TvInputInfo) inputList.get(i);
                // Only passthrough inputs with no parent are listed, which skips inputs that
                // belong to another input.
                if (info.isPassthroughInput() && info.getParentId() == null) {
                    CharSequence label = info.loadLabel(this);
                    // Each entry views the input's passthrough channel URI. When the live TV
                    // package has a launch intent, the intent is pinned to that package so it
                    // handles the tuning.
                    Intent tuneIntent = new Intent("android.intent.action.VIEW", TvContract.buildChannelUriForPassthroughInput(info.getId()));
                    if (getPackageManager().getLaunchIntentForPackage(liveTvPackage) != null) {
                        tuneIntent.setPackage(liveTvPackage);
                    }
                    labels.add(String.valueOf(label));
                    intents.add(tuneIntent);
                }
            }
        }
        // The live TV app itself is appended after all inputs, and only when it is installed.
        Intent tvApp = getPackageManager().getLaunchIntentForPackage(liveTvPackage);
        if (tvApp != null) {
            labels.add("TV en vivo");
            intents.add(tvApp);
        }
        // With nothing to list, a toast is shown and no dialog opens.
        if (labels.isEmpty()) {
            Toast.makeText(this, "No se encontraron entradas", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this, CastvUi.getAlertDialogTheme())
            .setTitle("Entradas")
            .setItems((CharSequence[]) labels.toArray(new String[0]),
                new DialogItemListener(this, intents, 2))
            .show();
    }

    /**
     * Rebuilds the floating focus row while trying to keep focus at the same position. If the k-th
     * card had focus, the k-th new card gets it when it exists. Otherwise the first card gets
     * focus, but only when nothing else holds it: focus on card 3 with a new list of 2 items falls
     * back to card 0. firstFocusable is reset and ends up as the first new card, or null when
     * items is empty.
     */
    public final void populateFocusRow(ArrayList items) {
        int index = -1;
        View current = getCurrentFocus();
        // The index must be read before removeAllViews, which detaches the focused card.
        if (current != null && current.getParent() == focusRow) {
            index = focusRow.indexOfChild(current);
        }
        focusRow.removeAllViews();
        firstFocusable = null;
        for (int i = 0; i < items.size(); i++) {
            LibraryItem item = (LibraryItem) items.get(i);
            LinearLayout card = cards.buildCard(item, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( -2, -2);
            lp.setMargins(dpToPx(this, 8.0f), 0, dpToPx(this, 8.0f), 0);
            focusRow.addView(card, lp);
            if (firstFocusable == null) {
                firstFocusable = card;
            }
        }
        if (index >= 0 && index < focusRow.getChildCount()) {
            focusRow.getChildAt(index).requestFocus();
        } else if (firstFocusable != null && getCurrentFocus() == null) {
            firstFocusable.requestFocus();
        }
    }

    /**
     * Rebuilds everything below the focus row from one MediaInfo snapshot: status cards first,
     * then rows in the user's order, then the hero list. Whether focus was inside rowsContainer,
     * and the scroll offset, are recorded before clearing and restored at the end. Removing the
     * rows drops the focused view and can shrink the scroll height, which is why both are saved.
     */
    public final void renderHome(MediaInfo data) {
        boolean hadFocus = false;
        View focus = getCurrentFocus();
        if (focus != null) {
            View child = focus;
            // Walks up from the focused view until it meets rowsContainer or runs out of View
            // parents; only a match sets hadFocus.
            while (true) {
                ViewParent parent = child.getParent();
                if (!(parent instanceof View)) {
                    break;
                }
                if (parent == rowsContainer) {
                    hadFocus = true;
                    break;
                }
                child = (View) parent;
            }
        }
        int scrollY = mainScroll.getScrollY();
        rowsContainer.removeAllViews();
        // data.noSources shows the connect-folders card; otherwise data.emptyLibrary shows the
        // empty-library card. At most one of the two is added.
        if (data.noSources) {
            addActionCard(R.drawable.icon_inicio, "Conecta tu NAS",
                "Agrega tus carpetas de pel\u00edculas y series (por ejemplo \\\\192.168.1.2\\Peliculas) y CASTV armar\u00e1 tu biblioteca con p\u00f3sters y sinopsis.",
                "Agregar carpeta", new MainClickListener(this, 9));
        } else if (data.emptyLibrary) {
            // The scanner's shared flag picks the wording. While a scan runs the button text is
            // null, so the card shows no button.
            AtomicBoolean busy = SyncManager.scanning;
            addActionCard(R.drawable.icon_library,
                busy.get() ? "Armando tu biblioteca\u2026" : "Tu biblioteca est\u00e1 vac\u00eda",
                busy.get() ? "CASTV est\u00e1 leyendo las carpetas del NAS. Las pel\u00edculas y series aparecer\u00e1n aqu\u00ed." : "Escanea tus carpetas del NAS para ver tus pel\u00edculas y series.",
                busy.get() ? null : "Escanear ahora", new MainClickListener(this, 10));
        }
        // A non-null data.pendingUpdate adds the update card with its first element in the title, and the
        // whole array goes to the click listener.
        String[] update = data.pendingUpdate;
        if (update != null) {
            addActionCard(R.drawable.icon_ver, "Actualizaci\u00f3n de CASTV " + update[0] + " lista",
                "Lleg\u00f3 desde el conector, ya est\u00e1 verificada (firma de ACME y versi\u00f3n m\u00e1s nueva). Inst\u00e1lala cuando quieras.",
                "Instalar", new ActivityActionListener(this, update, 2));
        }
        // Order and visibility both come from settings: keys are visited in rowKeys order,
        // disabled keys are skipped, and unknown keys reach the default branch and add nothing.
        ArrayList order = settings.getShelves();
        for (int i = 0; i < order.size(); i++) {
            String key = (String) order.get(i);
            if (!settings.isShelfVisible(key)) {
                continue;
            }
            switch (key) {
                case "p_mejores":
                    addRow("Mejor calificadas", "\u2605 7 o m\u00e1s", data.topRated, 0, null, null);
                    break;
                case "p_azar":
                    addRow("Pel\u00edculas \u00b7 Al azar", "Algo distinto cada vez", data.randomMovies, 0, new MainRunnable(this, 7), null);
                    break;
                case "s_azar":
                    addRow("Series \u00b7 Al azar", "Algo distinto cada vez", data.randomSeries, 0, new MainRunnable(this, 8), new MainRunnable(this, 9));
                    break;
                case "p_nuevas":
                    addRow("Pel\u00edculas \u00b7 Lo nuevo", "Agregadas recientemente", data.newMovies, 0, null, new MainRunnable(this, 5));
                    break;
                case "p_sinver":
                    addRow("Pel\u00edculas \u00b7 Sin mirar", "Todav\u00eda no las ves", data.unwatchedMovies, 0, null, null);
                    break;
                case "continuar":
                    addRow("Continuar viendo", "Retoma donde te quedaste", data.continueWatching, 1, null, null);
                    break;
                case "apps":
                { // apps: alineadas en bloques de 7 por renglón
                    // Unlike the other rows this block does not scroll sideways. It is tagged
                    // "apps" and laid out as wrapped lines of cards built by cards.buildCard.
                    ArrayList launchers = data.launcherApps;
                    LinearLayout appsWrap = new LinearLayout(this);
                    appsWrap.setOrientation(LinearLayout.VERTICAL);
                    appsWrap.setTag("apps");
                    appsWrap.setClipChildren(false);
                    appsWrap.setPadding(0, dpToPx(this, 22.0f), 0, 0);
                    LinearLayout titleLine = new LinearLayout(this);
                    titleLine.setGravity(Gravity.CENTER_VERTICAL);
                    View bar = new View(this);
                    bar.setBackground(CastvUi.roundedBackground(-15817239, dpToPx(this, 2.0f)));
                    titleLine.addView(bar, new LinearLayout.LayoutParams(dpToPx(this, 4.0f), dpToPx(this, 16.0f)));
                    TextView title = CastvUi.createTextView(this, "Todas las apps", 15.0f, 800, textColor, true);
                    title.setPadding(dpToPx(this, 8.0f), 0, 0, 0);
                    titleLine.addView(title);
                    appsWrap.addView(titleLine);
                    LinearLayout grid = null;
                    for (int j = 0; j < launchers.size(); j++) {
                        // A new line starts every 7 entries, so 15 apps give lines of 7, 7 and 1.
                        // The first pass always creates one, so grid is set before it is used.
                        if (j % 7 == 0) {
                            grid = new LinearLayout(this);
                            grid.setClipChildren(false);
                            grid.setPadding(dpToPx(this, 4.0f), dpToPx(this, 12.0f), 0, 0);
                            appsWrap.addView(grid);
                        }
                        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams( -2, -2);
                        cp.setMargins(0, 0, dpToPx(this, 16.0f), 0);
                        grid.addView(cards.buildCard((LibraryItem) launchers.get(j), false), cp);
                    }
                    rowsContainer.addView(appsWrap);
                    break;
                }
                case "s_nuevas":
                    addRow("Series \u00b7 Lo nuevo", "Series agregadas recientemente", data.newSeries, 0, null, new MainRunnable(this, 6));
                    break;
                case "s_sinver":
                    addRow("Series \u00b7 Sin empezar", "A\u00fan no las empiezas", data.unwatchedSeries, 0, null, null);
                    break;
                case "s_generos":
                    addRow("G\u00e9neros \u00b7 Series", "", data.seriesGenres, 3, null, null);
                    break;
                case "colecciones":
                    addRow("Colecciones", "Sagas y conjuntos de tu biblioteca", data.collections, 2, null, null);
                    break;
                case "destacadas":
                { // apps de video destacadas, con portada
                    // Featured apps are data.launcherApps filtered against settings.hiddenIds. When
                    // none are left the row is skipped entirely.
                    ArrayList featured = CastvUi.selectApps(data.launcherApps, settings.getVideoApps());
                    if (featured.isEmpty()) {
                        break;
                    }
                    ArrayList appCards = new ArrayList();
                    for (int j = 0; j < featured.size(); j++) {
                        LibraryItem item = (LibraryItem) featured.get(j);
                        CardBuilder cb = cards;
                        LinearLayout card = new LinearLayout(cb.activity);
                        card.setOrientation(LinearLayout.VERTICAL);
                        card.setClipChildren(false);
                        FrameLayout cover = cb.createFrame(200, 112, CastvUi.panelColor);
                        // An app with a poster drawable fills the 200 x 112 cover. Otherwise its
                        // thumbnail is centred with 30 and 20 dp padding so the icon does not fill
                        // the frame.
                        if (item.banner != null) {
                            ImageView img = new ImageView(cb.activity);
                            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            img.setImageDrawable(item.banner);
                            cover.addView(img, new FrameLayout.LayoutParams(-1, -1));
                        } else {
                            ImageView icon = new ImageView(cb.activity);
                            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            icon.setImageDrawable(item.icon);
                            icon.setPadding(dpToPx(cb.activity, 30.0f), dpToPx(cb.activity, 20.0f), dpToPx(cb.activity, 30.0f), dpToPx(cb.activity, 20.0f));
                            cover.addView(icon, new FrameLayout.LayoutParams(-1, -1));
                        }
                        card.addView(cover);
                        card.addView(cb.createLabel(item.title, 10.0f, 700, textColor, 8));
                        cb.setupFocus(card, cover, 1.07f, null);
                        card.setOnClickListener(new CardClickListener(cb, item, 1));
                        card.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(cb.activity, 200.0f), -2));
                        appCards.add(card);
                    }

                    // No shuffle action is passed, so buildRow adds no button to this header.
                    rowsContainer.addView(buildRow("Tus apps de video", "\u00c1brelas directo", appCards, null));
                    break;
                }
                case "e_nuevos":
                    addRow("Series \u00b7 Episodios nuevos", "Reci\u00e9n llegados a tu biblioteca", data.newEpisodes, 1, null, null);
                    break;
                case "p_generos":
                    addRow("G\u00e9neros \u00b7 Pel\u00edculas", "", data.movieGenres, 3, null, null);
                    break;
                default:
                    break;
            }
        }
        // Hero list: at most one item from data.continueWatching, then data.newMovies until 4 items,
        // data.randomMovies until 5 and data.randomSeries until 6. Apart from the continueWatching entry, only items with
        // a non-empty genre qualify.
        heroItems.clear();
        if (!data.continueWatching.isEmpty()) {
            heroItems.add((LibraryItem) data.continueWatching.get(0));
        }
        for (int i = 0; i < data.newMovies.size(); i++) {
            LibraryItem film = (LibraryItem) data.newMovies.get(i);
            if (heroItems.size() < 4 && !film.backdropUrl.isEmpty()) {
                heroItems.add(film);
            }
        }
        for (int i = 0; i < data.randomMovies.size(); i++) {
            LibraryItem film = (LibraryItem) data.randomMovies.get(i);
            if (heroItems.size() < 5 && !film.backdropUrl.isEmpty()) {
                // Duplicates are checked only for randomMovies; newMovies and randomSeries entries are added
                // without comparison.
                if (!isHeroItem(film)) {
                    heroItems.add(film);
                }
            }
        }
        // One continueWatching item and ten eligible newMovies give 4 entries; randomMovies add one to reach 5,
        // and randomSeries one more to reach 6. With no eligible newMovies, randomMovies and randomSeries still fill up
        // to their caps.
        for (int i = 0; i < data.randomSeries.size(); i++) {
            LibraryItem film = (LibraryItem) data.randomSeries.get(i);
            if (heroItems.size() < 6 && !film.backdropUrl.isEmpty()) {
                heroItems.add(film);
            }
        }
        // If nothing qualified, the first up to three data.newMovies items are used regardless of
        // genre.
        if (heroItems.isEmpty()) {
            for (int i = 0; i < Math.min(3, data.newMovies.size()); i++) {
                heroItems.add((LibraryItem) data.newMovies.get(i));
            }
        }
        // Clamp keeps the rotation position when it still fits: heroIndex 5 with 3 items becomes
        // 2, and any index becomes 0 with no items.
        heroIndex = Math.min(heroIndex, Math.max(0, heroItems.size() - 1));
        // Drawn without the fade, since the rows have just been rebuilt.
        showHero(false);
        Bitmap poster = data.posterWall;
        // A null data.posterWall leaves the previous backdrop in place.
        if (poster != null) {
            backdrop.setImageBitmap(poster);
        }
        heroImage.setVisibility(View.VISIBLE);
        // Posted so the restore runs after the new rows are laid out; scrolling at once would be
        // limited by the cleared, shorter content.
        mainScroll.post(new ScrollRestorer(scrollY, 0, this)); // restaura el scroll previo
        // Focus moves only if it was inside the rows and is now gone, so focus in the header or
        // focus row is left alone.
        if (hadFocus && firstFocusable != null && getCurrentFocus() == null) {
            firstFocusable.requestFocus();
        }
    }

    /**
     * Fills the hero from currentHeroItem. With no item the details panel becomes INVISIBLE,
     * keeping its space, and the hero image is cleared. With animate true the panel fades to zero
     * over 200 ms and the apply task runs from the end action; otherwise it runs at once.
     */
    public final void showHero(boolean animate) {
        LibraryItem item = currentHeroItem();
        if (item == null) {
            detailsPanel.setVisibility(View.INVISIBLE);
            heroImage.setImageDrawable(null);
        } else {
            TaskRunnable2 apply = new TaskRunnable2(this, item, 21);
            if (animate) {
                detailsPanel.animate().alpha(0.0f).setDuration(200L).withEndAction(new TaskRunnable2(this, apply, 22)).start();
            } else {
                apply.run();
            }
        }
    }

    /**
     * Runs one query; any exception is logged under "consulta" and turned into a new empty list,
     * so a failing query costs only its own results.
     */
    public final List safeQuery(HomeQuery query) {
        try {
            return query.query();
        } catch (Exception e) {
            CastvUi.logError(this, "consulta", e);
            return new ArrayList();
        }
    }

    /**
     * Theme and crash handler are installed before anything else, then the layout is built. If
     * buildLayout throws, a fallback screen with the error text, a settings button and one button
     * per launcher app replaces it. The method then returns early, so the package receiver and
     * jobs are not set up, and mainScroll stays null if the failure came before its creation;
     * onResume checks for that.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CastvUi.applyTheme(this);
        CastvUi.installCrashHandler(this);
        // settings must exist before buildLayout, which reads preferences and the accent hex from
        // it.
        settings = new AppSettings(this, 0);
        try {
            buildLayout();
        } catch (Throwable t) {
            CastvUi.logError(this, "construir", t);
            LinearLayout emergencyView = new LinearLayout(this);
            emergencyView.setOrientation(LinearLayout.VERTICAL);
            emergencyView.setBackground(CastvUi.getBackgroundDrawable());
            emergencyView.setPadding(dpToPx(this, 40.0f), dpToPx(this, 30.0f), dpToPx(this, 40.0f), dpToPx(this, 30.0f));
            emergencyView.addView(createTextView(this, "CASTV encontr\u00f3 un problema", 20.0f, 800, textColor, true));
            // String.valueOf(t) shows the throwable's class and message.
            TextView errorDetail = createTextView(this, String.valueOf(t), 9.0f, 400, textMutedColor, false);
            errorDetail.setPadding(0, dpToPx(this, 6.0f), 0, dpToPx(this, 14.0f));
            emergencyView.addView(errorDetail);
            ScrollView emergencyScroll = new ScrollView(this);
            LinearLayout emergencyList = new LinearLayout(this);
            emergencyList.setOrientation(LinearLayout.VERTICAL);
            View emergencySettings = CastvUi.createButton(this, "Ajustes de CASTV", CastvUi.accentColor, true);
            emergencySettings.setOnClickListener(new MainClickListener(this, 11));
            LinearLayout.LayoutParams settingsLp = new LinearLayout.LayoutParams( -2, -2);
            settingsLp.setMargins(0, 0, 0, dpToPx(this, 6.0f));
            emergencyList.addView(emergencySettings, settingsLp);
            // Launcher apps are listed so they can still be opened from this screen when the main
            // layout fails.
            List launchers = CastvUi.getLauncherApps(this, new ArrayList());
            for (int i = 0; i < launchers.size(); i++) {
                LibraryItem item = (LibraryItem) launchers.get(i);
                View appButton = CastvUi.createButton(this, item.title, CastvUi.accentColor, false);
                appButton.setOnClickListener(new ActivityActionListener(this, item, 3));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( -2, -2);
                lp.setMargins(0, 0, 0, dpToPx(this, 6.0f));
                emergencyList.addView(appButton, lp);
            }
            emergencyScroll.addView(emergencyList);
            emergencyView.addView(emergencyScroll);
            setContentView(emergencyView);
            return;
        }
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        packageFilter.addAction("android.intent.action.PACKAGE_CHANGED");
        // These package actions carry a package URI, so the filter needs the "package" data scheme
        // to match them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);
        // Scheduling failures are logged but do not stop startup.
        try {
            EscaneoJob.scheduleScan(this);
            EnlaceJob.scheduleJob(this);
        } catch (Throwable t) {
            CastvUi.logError(this, "programar escaneo", t);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
     * as on the fallback path, so that case is ignored. shutdownNow interrupts a running load,
     * while shutdown lets a started scan finish but accepts no new work.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(packageReceiver);
        } catch (IllegalArgumentException e) {
        }
        loadExecutor.shutdownNow();
        scanExecutor.shutdown();
    }

    /**
     * Key 4 is BACK: it closes the sidebar when its overlay is visible, otherwise scrolls to the
     * top and refocuses the first focus-row card. It is always consumed, so BACK never finishes
     * this activity. Keys 176 and 82 (SETTINGS and MENU) toggle the sidebar when it exists and
     * otherwise fall through. Key 84 (SEARCH) opens the search list.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (sidebar != null && ((FrameLayout)sidebar.overlay).getVisibility() == View.VISIBLE) {
                sidebar.hide();
            } else if (mainScroll != null) {
                mainScroll.smoothScrollTo(0, 0);
                if (firstFocusable != null) {
                    firstFocusable.requestFocus();
                }
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_SETTINGS || keyCode == KeyEvent.KEYCODE_MENU) {
            if (sidebar != null) {
                if (((FrameLayout)sidebar.overlay).getVisibility() == View.VISIBLE) {
                    sidebar.hide();
                } else {
                    sidebar.rebuild();
                }
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            ListaActivity.startSearch(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A new intent delivered to the running activity returns the screen to the top and focuses the
     * first focus-row card, like BACK when no sidebar is open.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mainScroll != null) {
            mainScroll.smoothScrollTo(0, 0);
            if (firstFocusable != null) {
                firstFocusable.requestFocus();
            }
        }
    }

    /**
     * Clears the foreground flag and cancels the three PeriodicTasks; onResume posts them again.
     */
    @Override
    public final void onPause() {
        super.onPause();
        isResumed = false;
        mainHandler.removeCallbacks(heroRotator);
        mainHandler.removeCallbacks(deferredCheck);
        mainHandler.removeCallbacks(periodicRefresh);
        mainHandler.removeCallbacks(updateCheck);
    }

    /**
     * The foreground flag is set first, and the method returns early when the layout was never
     * built. A changed "rev" preference evicts the image cache and recreates the activity instead
     * of refreshing it.
     */
    @Override
    public final void onResume() {
        super.onResume();
        isResumed = true;
        if (mainScroll == null) {
            return;
        }
        SharedPreferences prefs = settings.prefs;
        if (prefs.getInt("rev", 0) != revision) {
            ImageLoader.CACHE.evictAll();
            recreate();
        } else {
            Calendar now = Calendar.getInstance();
            // Hours 0 to 11 give the morning greeting, 12 to 18 the
            // afternoon one and 19 on the evening one, so hour 18 shows Buenas Tardes and hour 19
            // Buenas Noches.
            int hour = now.get(Calendar.HOUR_OF_DAY);
            greetingText.setText(hour < 12 ? "\u00a1Buenos D\u00edas!" : (hour < 19 ? "\u00a1Buenas Tardes!" : "\u00a1Buenas Noches!"));
            // Weekday, day and month are formatted in es-MX. The first character is upper-cased so
            // the line always starts with a capital.
            String date = String.format(new Locale("es", "MX"), "%1$tA %1$te de %1$tB", now);
            dateText.setText(Character.toUpperCase(date.charAt(0)) + date.substring(1));
            // El resultado de esta consulta de red no se usa.
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = null;
            Network activeNetwork;
            if (cm != null) {
                activeNetwork = cm.getActiveNetwork();
            } else {
                activeNetwork = null;
            }
            if (activeNetwork != null) {
                capabilities = cm.getNetworkCapabilities(activeNetwork);
            }
            if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
            // Reloads only when the data version has moved since the last reloadContent call.
            if (CkastvDatabase.dataVersion != loadedDataVersion) {
                reloadContent();
            }
            ConnectorLink.syncIfDue(this);
            // Runs once, 4 s after this resume.
            mainHandler.postDelayed(updateCheck, 4000L);
            // Each repeating task is removed before it is posted, so repeated resumes never queue
            // two copies.
            mainHandler.removeCallbacks(periodicRefresh);
            mainHandler.postDelayed(periodicRefresh, 60000L);
            mainHandler.removeCallbacks(heroRotator);
            mainHandler.postDelayed(heroRotator, 5000L);
            // A scan is due when it never ran (lastScan 0) or, with a positive interval, when more
            // than intervalHours have passed; 6 hours is 21,600,000 ms. An interval of 0 or less
            // turns off the time check, but a first scan still runs. The long constant keeps the
            // product in long arithmetic. A scan already in progress skips the request.
            int intervalHours = prefs.getInt("escaneo_horas", 6);
            long lastScan = prefs.getLong("ultimo_escaneo", 0L);
            if ((lastScan == 0 || (intervalHours > 0 && System.currentTimeMillis() - lastScan > intervalHours * 3600000L))
                && !SyncManager.scanning.get()) {
                UiRunnable scanTask = new UiRunnable(this, false, 2);
                scanExecutor.execute(scanTask);
            }
            // deferredCheck is queued last, 10 s out.
            mainHandler.removeCallbacks(deferredCheck);
            mainHandler.postDelayed(deferredCheck, 10000L);
        }
    }

    /** Suelta los pósters en caché cuando el sistema aprieta. */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only MODERATE and higher levels clear the cache; lighter levels keep it.
        if (level >= TRIM_MEMORY_MODERATE) {
            ImageLoader.CACHE.evictAll();
        }
    }

    /**
     * Creates the whole view tree in code and assigns the view fields, so it must run before
     * anything touches them. The root frame's layers, back to front, are the backdrop, hero image,
     * left and bottom fades, then the main scroll column holding the hero area, focus row and
     * rowsContainer. The sidebar is created last, once root holds every other view, and
     * setContentView follows.
     */
    public final void buildLayout() {
        SharedPreferences prefs = settings.prefs;
        // Storing rev here lets onResume detect a later change and recreate.
        revision = prefs.getInt("rev", 0);
        String accent = settings.getAccentColor();
        int color = CastvUi.accentColor;
        // Color.parseColor throws on a malformed string; the default accent is kept in that case.
        try {
            color = Color.parseColor(accent);
        } catch (Exception e) {
        }
        accentColor = color;
        cards = new CardBuilder(this, color, new MainCallback(this));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        FrameLayout root = new FrameLayout(this);
        root.setBackground(CastvUi.getBackgroundDrawable());
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        heroImage = new ImageView(this);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The hero image covers 64% of screen width and 74% of height, pinned to the top end. On a
        // 1920 x 1080 display that is 1229 x 799 px.
        root.addView(heroImage, new FrameLayout.LayoutParams(Math.round(dm.widthPixels * 0.64f), Math.round(dm.heightPixels * 0.74f), Gravity.TOP | Gravity.END));
        View leftFade = new View(this);
        // The fade goes from opaque background at the left to transparent, so the hero text stays
        // readable over the image.
        leftFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { bgColorStart, withAlpha(bgColorStart, 240), withAlpha(bgColorStart, 48), withAlpha(bgColorStart, 0) }));
        root.addView(leftFade, new FrameLayout.LayoutParams(-1, -1));
        View bottomFade = new View(this);
        bottomFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { bgColorStart, withAlpha(bgColorStart, 208), withAlpha(bgColorStart, 0) }));
        // The bottom fade covers the lower 60% of the screen, 648 px on a 1080 px tall display.
        root.addView(bottomFade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Math.round(dm.heightPixels * 0.6f), Gravity.BOTTOM));
        mainScroll = new ScrollView(this);
        mainScroll.setVerticalScrollBarEnabled(false);
        mainScroll.setClipChildren(false);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setClipChildren(false);
        column.setClipToPadding(false);
        column.setPadding(dpToPx(this, 40.0f), 0, dpToPx(this, 40.0f), dpToPx(this, 30.0f));
        mainScroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        root.addView(mainScroll, new FrameLayout.LayoutParams(-1, -1));
        // headerHeight is the focus row's height, and is also subtracted, with 24 dp more, from
        // the hero's height.
        int headerHeight = dpToPx(this, 112.0f);
        FrameLayout hero = new FrameLayout(this);
        hero.setClipChildren(false);
        LinearLayout headerBar = new LinearLayout(this);
        headerBar.setGravity(Gravity.CENTER_VERTICAL);
        headerBar.setPadding(0, dpToPx(this, 22.0f), 0, 0);
        headerBar.setClipChildren(false);
        TextClock clock = new TextClock(this);
        clock.setFormat12Hour("h:mm");
        clock.setFormat24Hour("H:mm");
        clock.setTextSize(30.0f);
        clock.setTextColor(textColor);
        clock.setTypeface(CastvUi.getAppTypeface(this));
        clock.setFontVariationSettings("'wght' 400");
        clock.setIncludeFontPadding(false);
        FrameLayout avatarView = CastvUi.buildAvatar(this, 38, accentColor);
        FrameLayout avatarButton = new FrameLayout(this);
        avatarButton.setPadding(dpToPx(this, 3.0f), dpToPx(this, 3.0f), dpToPx(this, 3.0f), dpToPx(this, 3.0f));
        GradientDrawable avatarBg = new GradientDrawable();
        avatarBg.setShape(GradientDrawable.OVAL);
        // Colour 0 makes both fill and stroke transparent. avatarBg is handed to
        // FocusBorderListener, which receives the avatar's focus changes.
        avatarBg.setColor(0);
        avatarBg.setStroke(dpToPx(this, 2.0f), 0);
        avatarButton.setBackground(avatarBg);
        avatarButton.addView(avatarView);
        avatarButton.setFocusable(true);
        avatarButton.setClickable(true);
        avatarButton.setOnClickListener(new MainClickListener(this, 0));
        avatarButton.setOnLongClickListener(new MainLongClickListener(this));
        avatarButton.setOnFocusChangeListener(new FocusBorderListener(this, avatarBg, 3));
        LinearLayout.LayoutParams avatarLp = new LinearLayout.LayoutParams( -2, -2);
        avatarLp.setMargins(0, 0, dpToPx(this, 14.0f), 0);
        headerBar.addView(avatarButton, avatarLp);
        headerBar.addView(clock);
        LinearLayout greetingBox = new LinearLayout(this);
        greetingBox.setOrientation(LinearLayout.VERTICAL);
        greetingBox.setPadding(dpToPx(this, 10.0f), 0, 0, 0);
        greetingText = CastvUi.createTextView(this, "", 11.0f, 700, textColor, true);
        dateText = CastvUi.createTextView(this, "", 8.5f, 400, textMutedColor, false);
        dateText.setPadding(0, dpToPx(this, 2.0f), 0, 0);
        greetingBox.addView(greetingText);
        greetingBox.addView(dateText);
        headerBar.addView(greetingBox);
        // A zero-width view with weight 1 pushes every following button to the end of the header.
        headerBar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.0f));
        View searchButton = CastvUi.buildOptionRow(this, R.drawable.icon_search, accentColor, highlightColor, "Buscar", accentColor);
        searchButton.setOnClickListener(new MainClickListener(this, 2));
        headerBar.addView(searchButton, rightMarginParams(7));
        View moviesButton = CastvUi.buildOptionRow(this, R.drawable.icon_movies, -4319139, -202765, "Pel\u00edculas", accentColor);
        moviesButton.setOnClickListener(new MainClickListener(this, 3));
        headerBar.addView(moviesButton, rightMarginParams(7));
        View seriesButton = CastvUi.buildOptionRow(this, R.drawable.icon_series, -16553567, -2034946, "Series", accentColor);
        seriesButton.setOnClickListener(new MainClickListener(this, 4));
        headerBar.addView(seriesButton, rightMarginParams(7));
        View tvButton = CastvUi.buildOptionRow(this, R.drawable.icon_inputs, -4959479, -68665, "Entradas", accentColor);
        tvButton.setOnClickListener(new MainClickListener(this, 5));
        headerBar.addView(tvButton, rightMarginParams(7));
        View menuButton = CastvUi.buildOptionRow(this, R.drawable.icon_menu, textMutedColor, placeholderColor, null, accentColor);
        menuButton.setOnClickListener(new MainClickListener(this, 6));
        headerBar.addView(menuButton, rightMarginParams(18));
        View logoView = CastvUi.buildBrandBlock(this);
        logoView.setPadding(dpToPx(this, 8.0f), dpToPx(this, 4.0f), dpToPx(this, 8.0f), dpToPx(this, 4.0f));
        // Colour 0 makes the logo's fill and stroke transparent; applyFocusScale sets its focus
        // response.
        GradientDrawable logoBg = CastvUi.roundedBackground(0, dpToPx(this, 12.0f));
        logoBg.setStroke(dpToPx(this, 1.0f), 0);
        logoView.setBackground(logoBg);
        logoView.setFocusable(true);
        logoView.setClickable(true);
        logoView.setOnClickListener(new MainClickListener(this, 7));
        applyFocusScale(logoView, 1.05f, accentColor, null);
        headerBar.addView(logoView);
        hero.addView(headerBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        updateBanner = new LinearLayout(this);
        updateBanner.setGravity(Gravity.CENTER_VERTICAL);
        updateBanner.setPadding(dpToPx(this, 10.0f), dpToPx(this, 5.0f), dpToPx(this, 12.0f), dpToPx(this, 5.0f));
        updateBanner.setBackground(CastvUi.outlinedBackground(this, 12.0f));
        updateBanner.addView(CastvUi.createIconView(this, R.drawable.icon_ver, accentColor, CastvUi.highlightColor, 18));
        updateText = CastvUi.createTextView(this, "", 8.5f, 600, textColor, false);
        updateText.setPadding(dpToPx(this, 7.0f), 0, 0, 0);
        updateText.setMaxWidth(dpToPx(this, 300.0f));
        updateText.setSingleLine(true);
        updateText.setEllipsize(TextUtils.TruncateAt.END);
        updateBanner.addView(updateText);
        // The update banner starts GONE, so it takes no space at first.
        updateBanner.setVisibility(View.GONE);
        FrameLayout.LayoutParams updLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        updLp.topMargin = dpToPx(this, 84.0f);
        hero.addView(updateBanner, updLp);
        LinearLayout heroText = new LinearLayout(this);
        heroText.setOrientation(LinearLayout.VERTICAL);
        heroText.setClipChildren(false);
        heroText.setClipToPadding(false);
        badgeText = CastvUi.createTextView(this, "", 8.0f, 700, -1, false);
        badgeText.setBackground(CastvUi.roundedBackground(accentColor, dpToPx(this, 4.0f)));
        badgeText.setPadding(dpToPx(this, 7.0f), dpToPx(this, 3.0f), dpToPx(this, 7.0f), dpToPx(this, 3.0f));
        heroText.addView(badgeText, new LinearLayout.LayoutParams( -2, -2));
        titleText = CastvUi.createTextView(this, "", 40.0f, 800, textColor, true);
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setPadding(0, dpToPx(this, 10.0f), 0, 0);
        heroText.addView(titleText, new LinearLayout.LayoutParams(dpToPx(this, 440.0f), -2));
        subtitleText = CastvUi.createTextView(this, "", 10.5f, 600, textMutedColor, false);
        subtitleText.setPadding(0, dpToPx(this, 10.0f), 0, 0);
        heroText.addView(subtitleText);
        synopsisText = CastvUi.createTextView(this, "", 10.5f, 400, textColor, false);
        synopsisText.setMaxLines(3);
        synopsisText.setEllipsize(TextUtils.TruncateAt.END);
        synopsisText.setLineSpacing(0.0f, 1.3f);
        synopsisText.setPadding(0, dpToPx(this, 10.0f), 0, 0);
        heroText.addView(synopsisText, new LinearLayout.LayoutParams(dpToPx(this, 380.0f), -2));
        LinearLayout buttonBar = new LinearLayout(this);
        buttonBar.setPadding(dpToPx(this, 4.0f), dpToPx(this, 14.0f), dpToPx(this, 12.0f), dpToPx(this, 12.0f));
        buttonBar.setClipChildren(false);
        buttonBar.setClipToPadding(false);
        playButton = CastvUi.createButton(this, "\u25b6  Reproducir", accentColor, true);
        playButton.setOnClickListener(new MainClickListener(this, 8));
        buttonBar.addView(playButton);
        View infoButton = CastvUi.createButton(this, "M\u00e1s informaci\u00f3n", accentColor, false);
        infoButton.setOnClickListener(new MainClickListener(this, 1));
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams( -2, -2);
        infoLp.setMargins(dpToPx(this, 8), 0, 0, 0);
        buttonBar.addView(infoButton, infoLp);
        heroText.addView(buttonBar);
        extraRow = new LinearLayout(this);
        extraRow.setPadding(0, dpToPx(this, 14.0f), 0, 0);
        heroText.addView(extraRow);
        detailsPanel = new FrameLayout(this);
        detailsPanel.setClipChildren(false);
        detailsPanel.addView(heroText);
        // The details panel starts INVISIBLE and is filled only by showHero, so an empty hero list
        // never shows blank labels.
        detailsPanel.setVisibility(View.INVISIBLE);
        hero.addView(detailsPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        // Hero plus focus row come to the screen height minus 24 dp, so the first screen shows
        // both, with the rows starting just below.
        int heroHeight = dm.heightPixels - headerHeight - dpToPx(this, 24.0f);
        column.addView(hero, new LinearLayout.LayoutParams( -1, heroHeight));
        focusRow = new LinearLayout(this);
        focusRow.setGravity(Gravity.CENTER);
        focusRow.setPadding(dpToPx(this, 14.0f), dpToPx(this, 12.0f), dpToPx(this, 14.0f), 0);
        GradientDrawable strip = CastvUi.roundedBackground(withAlpha(CastvUi.panelColor, 230), dpToPx(this, 22.0f));
        strip.setStroke(dpToPx(this, 1.0f), CastvUi.strokeColor);
        focusRow.setBackground(strip);
        focusRow.setElevation(dpToPx(this, 3.0f));
        focusRow.setClipChildren(false);
        focusRow.setClipToPadding(false);
        column.addView(focusRow, new LinearLayout.LayoutParams( -1, headerHeight));
        rowsContainer = new LinearLayout(this);
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        rowsContainer.setClipChildren(false);
        rowsContainer.setClipToPadding(false);
        column.addView(rowsContainer, new LinearLayout.LayoutParams( -1, -2));
        sidebar = new SettingsPanel(this, root, accentColor, new MainRunnable(this, 1));
        setContentView(root);
    }
}

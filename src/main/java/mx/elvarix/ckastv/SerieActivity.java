/*
 * Shows one series' detail screen: a backdrop and poster hero, a play/continue button, a row of
 * season pills and the episode cards of the chosen season. onCreate only reads the series id and
 * accent colour; onResume calls loadSerie whenever the database version differs from the one last
 * loaded, so the screen is rebuilt after data changes. loadSerie queries the series and its
 * episodes, groups episodes by season into episodesBySeason, picks selectedSeason, builds the
 * whole view tree and then calls buildEpisodeList. buildEpisodeList reads only episodesBySeason,
 * selectedSeason and episodesContainer, so those must be set up by loadSerie before it is called.
 */
package mx.elvarix.ckastv;


import app.ui.CastvUi;
import app.ui.CatalogRepository;
import app.ui.CkastvDatabase;
import app.ui.EpisodeClickListener;
import app.ui.ImageLoader;
import app.ui.LibraryItem;
import app.ui.NasClient;
import app.ui.SeasonFocusListener;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SerieActivity extends Activity {
    public long serieId;
    public int accentColor;
    /**
     * A value of -1 means no season has been chosen yet; loadSerie then picks one, and it keeps a
     * still-existing choice across reloads.
     */
    public int selectedSeason = -1;
    /**
     * Maps a season number (the episode's rating field) to its episodes in the order they were
     * inserted, which fixes the order of the season pills; loadSerie replaces it on every load.
     */
    public LinkedHashMap<Integer, java.util.List<LibraryItem>> episodesBySeason = new LinkedHashMap<>();
    public LinearLayout seasonsRow;
    public LinearLayout episodesContainer;
    public TextView playButton;
    /**
     * Holds the CkastvDatabase.dataVersion seen by the last successful load; it starts at -1 so a
     * first resume normally triggers a load.
     */
    public long refreshStamp = -1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CastvUi.applyTheme(this);
        CastvUi.installCrashHandler(this);
        // A missing extra gives id 0, which the lookup in loadSerie then has to match or the
        // activity finishes.
        serieId = getIntent().getLongExtra("id", 0L);
        SharedPreferences prefs = getSharedPreferences("ckastv", MODE_PRIVATE);
        String accent = "";
        String stored = prefs.getString("acento", "");
        // Los acentos predefinidos se ignoran y se usa el color por defecto.
        if (!stored.matches("(?i)#(FF4F81|3DD9EB|F2B33D|7C5CFF)")) {
            accent = stored;
        }
        // If parsing the stored accent fails, or a preset was discarded above, the default accent
        // colour stays in effect.
        int color = CastvUi.accentColor;
        try {
            color = Color.parseColor(accent);
        } catch (Exception e) {
        }
        accentColor = color;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads only when the data version moved since the last load, so returning to the screen
        // without changes keeps the current views and season choice.
        if (CkastvDatabase.dataVersion != refreshStamp) loadSerie();
    }

    // Carga de la serie
    public final void loadSerie() {
        CatalogRepository repo = new CatalogRepository(this);
        // Narrows the shared series query to this id; the query's parameter is bound from serieId
        // below.
        String sql = repo.seriesQuery + "AND t.id=?";
        ArrayList<LibraryItem> found = new ArrayList<>();
        try (Cursor cursor = repo.db.rawQuery(sql, new String[]{String.valueOf(serieId)})) {
            while (cursor.moveToNext()) {
                found.add(repo.toSeries(cursor));
            }
        }
        // Only the first matching row is used; no match leaves serie null.
        LibraryItem serie = found.isEmpty() ? null : found.get(0);
        if (serie == null) {
            // A series that no longer exists closes the screen instead of drawing an empty page,
            // and refreshStamp is not updated.
            finish();
            return;
        }
        NasClient.scheduleRefresh(this, serie.sourceId);
        // The stamp is recorded before the views are built, so a later resume only reloads on a
        // newer version.
        refreshStamp = CkastvDatabase.dataVersion;
        episodesBySeason = new LinkedHashMap<>();
        for (LibraryItem ep : repo.episodesOf(serieId)) {
            // Episodes are bucketed by rating, which serves as the season number; a season key of
            // 0 is later labelled as specials.
            java.util.List<LibraryItem> list = episodesBySeason.get(ep.season);
            if (list == null) {
                list = new java.util.ArrayList<>();
                episodesBySeason.put(ep.season, list);
            }
            list.add(ep);
        }
        LibraryItem continueEp = repo.nextEpisode(serieId);
        // Keeps the current selection if that season still exists; otherwise it takes the season
        // of the next episode to watch, then the first season, then 1 when there are no episodes.
        // For example, with seasons {1,2,3} and season 2 selected, a reload keeps 2; if season 2
        // disappears and the next episode is in season 3, it becomes 3.
        if (selectedSeason < 0 || !episodesBySeason.containsKey(selectedSeason)) {
            selectedSeason = continueEp != null ? continueEp.season
                : (episodesBySeason.isEmpty() ? 1 : episodesBySeason.keySet().iterator().next());
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackground(CastvUi.getBackgroundDrawable());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;

        ImageView bg = new ImageView(this);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The backdrop covers the right 60% of the width and 300dp of height, anchored top-right,
        // and is requested at half the screen width.
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(Math.round(screenWidth * 0.60f), CastvUi.dpToPx(this, 300), Gravity.TOP | Gravity.END);
        root.addView(bg, bgParams);
        ImageLoader.loadImage(bg, serie.backdropUrl, screenWidth / 2);

        View bgLeftFade = new View(this);
        // Opaque background on the left fading to mostly transparent on the right, blending the
        // backdrop's left edge into the page.
        bgLeftFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{CastvUi.bgColorStart, CastvUi.bgColorStart, CastvUi.withAlpha(CastvUi.bgColorStart, 208), CastvUi.withAlpha(CastvUi.bgColorStart, 64)}));
        root.addView(bgLeftFade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, CastvUi.dpToPx(this, 300), Gravity.TOP));
        View bgBottomFade = new View(this);
        bgBottomFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{CastvUi.bgColorStart, CastvUi.withAlpha(CastvUi.bgColorStart, 0)}));
        FrameLayout.LayoutParams bgFadeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, CastvUi.dpToPx(this, 120), Gravity.TOP);
        // The bottom fade spans 180dp to 300dp (180 + 120), ending exactly at the backdrop's
        // bottom edge.
        bgFadeParams.topMargin = CastvUi.dpToPx(this, 180);
        root.addView(bgBottomFade, bgFadeParams);

        ScrollView rootScroll = new ScrollView(this);
        rootScroll.setClipChildren(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(CastvUi.dpToPx(this, 44), CastvUi.dpToPx(this, 24), CastvUi.dpToPx(this, 44), CastvUi.dpToPx(this, 30));
        content.setClipChildren(false);
        content.setClipToPadding(false);
        rootScroll.addView(content);
        root.addView(rootScroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        content.addView(CastvUi.buildSectionHeader(this, "Series", accentColor));
        LinearLayout hero = new LinearLayout(this);
        hero.setPadding(0, CastvUi.dpToPx(this, 22), 0, 0);
        hero.setClipChildren(false);
        FrameLayout poster = new FrameLayout(this);
        poster.setBackground(CastvUi.roundedBackground(CastvUi.placeholderColor, CastvUi.dpToPx(this, 12)));
        poster.setElevation(CastvUi.dpToPx(this, 6));
        poster.setClipToOutline(true);
        ImageView posterImage = new ImageView(this);
        posterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.addView(posterImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageLoader.loadImage(posterImage, serie.posterUrl, CastvUi.dpToPx(this, 130));
        hero.addView(poster, new LinearLayout.LayoutParams(CastvUi.dpToPx(this, 130), CastvUi.dpToPx(this, 195)));
        LinearLayout infoPanel = new LinearLayout(this);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        infoPanel.setPadding(CastvUi.dpToPx(this, 26), 0, 0, 0);
        infoPanel.setClipChildren(false);
        TextView title = CastvUi.createTextView(this, serie.title, 30, 800, CastvUi.textColor, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        infoPanel.addView(title);
        // The season count is appended only when there is more than one key, including a specials
        // key 0; three keys give "  ·  3 temporadas".
        TextView meta = CastvUi.createTextView(this, serie.infoLine + (episodesBySeason.size() > 1 ? ("  ·  " + episodesBySeason.size() + " temporadas") : ""), 10.5f, 600, CastvUi.textMutedColor, false);
        meta.setPadding(0, CastvUi.dpToPx(this, 8), 0, 0);
        infoPanel.addView(meta);
        if (!serie.detail.isEmpty()) {
            TextView tags = CastvUi.createTextView(this, serie.detail, 9.5f, 600, accentColor, false);
            tags.setPadding(0, CastvUi.dpToPx(this, 5), 0, 0);
            infoPanel.addView(tags);
        }
        // An empty synopsis is replaced by a fixed placeholder; longer text is cut to four lines.
        TextView synopsis = CastvUi.createTextView(this, serie.synopsis.isEmpty() ? "Sin sinopsis." : serie.synopsis, 10.5f, 400, CastvUi.textColor, false);
        synopsis.setLineSpacing(0, 1.35f);
        synopsis.setMaxLines(4);
        synopsis.setEllipsize(TextUtils.TruncateAt.END);
        synopsis.setPadding(0, CastvUi.dpToPx(this, 12), 0, 0);
        infoPanel.addView(synopsis, new LinearLayout.LayoutParams(CastvUi.dpToPx(this, 460), LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, CastvUi.dpToPx(this, 16), 0, CastvUi.dpToPx(this, 6));
        actions.setClipChildren(false);
        actions.setClipToPadding(false);
        // A saved position (positionMs > 0) gives "Continuar", else the watched flag gives "Ver de
        // nuevo", else "Ver", followed by season and episode such as "T2 · E5"; with no next
        // episode the label is just "Sin episodios".
        String label = continueEp == null ? "Sin episodios" : (continueEp.positionMs > 0 ? "▶  Continuar " : (continueEp.watched ? "▶  Ver de nuevo " : "▶  Ver ")) + ("T" + continueEp.season + " · E" + continueEp.episode);
        playButton = CastvUi.createButton(this, label, accentColor, true);
        // The click listener receives continueEp as is, which is null when the label reads "Sin
        // episodios".
        playButton.setOnClickListener(new EpisodeClickListener(this, continueEp, 0));
        actions.addView(playButton);
        infoPanel.addView(actions);
        hero.addView(infoPanel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(hero);

        HorizontalScrollView seasonsScroll = new HorizontalScrollView(this);
        seasonsScroll.setHorizontalScrollBarEnabled(false);
        seasonsScroll.setClipChildren(false);
        seasonsScroll.setClipToPadding(false);
        seasonsScroll.setPadding(CastvUi.dpToPx(this, 2), CastvUi.dpToPx(this, 22), CastvUi.dpToPx(this, 20), CastvUi.dpToPx(this, 6));
        seasonsRow = new LinearLayout(this);
        seasonsRow.setClipChildren(false);
        seasonsScroll.addView(seasonsRow);
        content.addView(seasonsScroll);

        episodesContainer = new LinearLayout(this);
        episodesContainer.setOrientation(LinearLayout.VERTICAL);
        episodesContainer.setClipChildren(false);
        episodesContainer.setPadding(0, CastvUi.dpToPx(this, 10), 0, 0);
        content.addView(episodesContainer);

        setContentView(root);
        seasonsRow.removeAllViews();
        // One pill per season key in map order; the selected one is drawn in the accent colour
        // with the highlight fill and accent stroke.
        for (final Integer key : episodesBySeason.keySet()) {
            final boolean selected = key == selectedSeason;
            // Season 0 is labelled as specials; any other key becomes "Temporada" followed by the
            // number.
            String text = key == 0 ? "Especiales" : "Temporada " + key;
            TextView season = CastvUi.createTextView(this, text, 10, 700, selected ? accentColor : CastvUi.textColor, false);
            season.setPadding(CastvUi.dpToPx(this, 16), CastvUi.dpToPx(this, 8), CastvUi.dpToPx(this, 16), CastvUi.dpToPx(this, 8));
            GradientDrawable pill = CastvUi.roundedBackground(selected ? CastvUi.highlightColor : CastvUi.panelColor, CastvUi.dpToPx(this, 16));
            pill.setStroke(CastvUi.dpToPx(this, 1), selected ? accentColor : CastvUi.strokeColor);
            season.setBackground(pill);
            season.setFocusable(true);
            season.setClickable(true);
            CastvUi.applyFocusScale(season, 1.06f, accentColor, new SeasonFocusListener(this, key));
            // The tag holds the season number so the pill can be matched back to its season.
            season.setTag(key);
            LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pillParams.setMargins(0, 0, CastvUi.dpToPx(this, 8), 0);
            seasonsRow.addView(season, pillParams);
        }
        // Episode cards are built after the pills so they use the selectedSeason chosen above.
        buildEpisodeList();
        // Initial focus goes to the play button rather than the first pill or card.
        playButton.requestFocus();
    }

    // Dibuja las tarjetas de los episodios de la temporada seleccionada.
    public final void buildEpisodeList() {
        // Clears old cards so the method can be called again after selectedSeason changes without
        // duplicating views.
        episodesContainer.removeAllViews();
        java.util.List<LibraryItem> episodes = episodesBySeason.get(selectedSeason);
        // A season key with no list leaves the container empty.
        if (episodes == null) return;
        for (LibraryItem episode : episodes) {
            LinearLayout card = new LinearLayout(this);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(CastvUi.dpToPx(this, 10), CastvUi.dpToPx(this, 10), CastvUi.dpToPx(this, 16), CastvUi.dpToPx(this, 10));
            card.setBackground(CastvUi.outlinedBackground(this, 12));
            card.setElevation(CastvUi.dpToPx(this, 1));
            FrameLayout thumb = new FrameLayout(this);
            thumb.setBackground(CastvUi.roundedBackground(CastvUi.placeholderColor, CastvUi.dpToPx(this, 8)));
            thumb.setClipToOutline(true);
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The episode's own image key is used when present, otherwise the backdropUrl field is used
            // as the image source.
            ImageLoader.loadImage(image, episode.thumbnailUrl.isEmpty() ? episode.backdropUrl : episode.thumbnailUrl, CastvUi.dpToPx(this, 140));
            // A bar is drawn only for progress above 1% or for episodes flagged watched, which
            // get a full-width bar in a fixed colour.
            if (episode.progressFraction > 0.01f || episode.watched) {
                View progress = new View(this);
                progress.setBackgroundColor(episode.watched ? 0xFF10B981 : accentColor);
                // Width is 140dp scaled by progress, never under 4dp. At a density of 2, 140dp is
                // 280px, so progressFraction 0.5 gives 140px, while progressFraction 0.02 gives 6px and is raised to the
                // 8px minimum.
                int progressWidth = episode.watched ? FrameLayout.LayoutParams.MATCH_PARENT : Math.max(CastvUi.dpToPx(this, 4), Math.round(CastvUi.dpToPx(this, 140) * episode.progressFraction));
                FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(progressWidth, CastvUi.dpToPx(this, 4), Gravity.BOTTOM | Gravity.START);
                thumb.addView(progress, progressParams);
            }
            card.addView(thumb, new LinearLayout.LayoutParams(CastvUi.dpToPx(this, 140), CastvUi.dpToPx(this, 79)));
            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(CastvUi.dpToPx(this, 16), 0, CastvUi.dpToPx(this, 10), 0);
            // Title is the episode number plus its name, or "Episodio" and the number when the
            // name field is empty, for example "5. Episodio 5".
            TextView title = CastvUi.createTextView(this, episode.episode + ". " + (episode.detail.isEmpty() ? "Episodio " + episode.episode : episode.detail), 12, 700, CastvUi.textColor, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(title);
            TextView summary = CastvUi.createTextView(this, episode.synopsis, 9, 400, CastvUi.textMutedColor, false);
            summary.setMaxLines(2);
            summary.setEllipsize(TextUtils.TruncateAt.END);
            summary.setLineSpacing(0, 1.25f);
            summary.setPadding(0, CastvUi.dpToPx(this, 5), 0, 0);
            text.addView(summary);
            card.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Selected episodes get the trailing icon in fixed colours; others use the accent and
            // highlight colours.
            if (episode.watched) {
                card.addView(CastvUi.createIconView(this, R.drawable.ic_play, 0xFF10B981, 0xFFD1FAE5, 28));
            } else {
                card.addView(CastvUi.createIconView(this, R.drawable.ic_play, accentColor, CastvUi.highlightColor, 28));
            }
            card.setFocusable(true);
            card.setClickable(true);
            CastvUi.applyFocusScale(card, 1.015f, accentColor, null);
            // Cards pass mode 1 to the shared listener, while the hero play button passes 0.
            card.setOnClickListener(new EpisodeClickListener(this, episode, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // An 8dp bottom margin spaces the stacked cards.
            params.setMargins(0, 0, 0, CastvUi.dpToPx(this, 8));
            card.setLayoutParams(params);
            episodesContainer.addView(card);
        }
    }
}

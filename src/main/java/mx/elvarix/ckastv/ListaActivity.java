/*
 * Builds and runs a TV-style browsing screen for a catalog list: a poster grid on the left and a
 * sidebar on the right with a search field, view-mode buttons, sort rows, status-filter rows and
 * an optional genre button. Intent extras set the item type, search mode and filter, and the
 * stored view mode and sort order come from AppSettings preferences. loadItems hands the fetch to
 * a single-thread executor through UiTask, and applyFilters turns allItems into the sorted
 * visibleItems that the shared adapter shows. The sidebar listeners change viewMode, sortOrder,
 * statusFilter, genreFilter or searchQuery, and then call back into refreshViewMode,
 * highlightOptions or applyFilters.
 */
package mx.elvarix.ckastv;

import app.ui.ActivityActionListener;
import app.ui.ActionClickListener4;
import app.ui.AppSettings;
import app.ui.CastvUi;
import app.ui.CatalogRepository;
import app.ui.CkastvDatabase;
import app.ui.ItemIntKey;
import app.ui.ItemSortKey;
import app.ui.ItemValueFunction;
import app.ui.ListFocusListener;
import app.ui.ListItemClickListener;
import app.ui.ListaAdapter;
import app.ui.ListaItemSelectedListener;
import app.ui.ListaTask;
import app.ui.MediaCardViews;
import app.ui.LibraryItem;
import app.ui.SearchTextWatcher;
import app.ui.TitleComparator;
import app.ui.SortOptionClickListener;
import app.ui.UiTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Views, filter state and item lists are public fields, so the listener and task classes built
 * with this activity read and write them directly; all view work has to happen on the main thread.
 */
public class ListaActivity extends Activity {

    /**
     * Each row is a tag and a label. The tag is set on a view button and compared with viewMode;
     * the label is the button's content description and the text shown in viewLabel.
     */
    public static final String[][] VIEW_OPTIONS = {
        {"grande", "Portadas grandes"},
        {"portadas", "Portadas"},
        {"mini", "Miniaturas"},
        {"lista", "Lista"},
        {"muro", "Muro de información"}
    };
    /**
     * Matched to VIEW_OPTIONS by index and passed to setImageResource. The onCreate loop indexes
     * this array up to VIEW_OPTIONS.length, so it must be at least that long or the screen fails
     * while being built.
     */
    public static final int[] VIEW_ICONS = {R.drawable.ic_view_grande, R.drawable.ic_view_portadas, R.drawable.ic_view_mini, R.drawable.ic_view_lista, R.drawable.ic_view_muro};
    /**
     * The tags are compared with sortOrder in applyFilters. "titulo", and any tag without a case
     * there, keep the plain title comparator.
     */
    public static final String[][] SORT_OPTIONS = {
        {"titulo", "Título (A–Z)"},
        {"titulo_desc", "Título (Z–A)"},
        {"agregado", "Agregadas recientemente"},
        {"anio_desc", "Año (más nuevas)"},
        {"anio_asc", "Año (más antiguas)"},
        {"rating", "Mejor calificadas"},
        {"duracion", "Duración (más largas)"}
    };
    public static final String[][] FILTER_OPTIONS = {
        {"todo", "Todo"}, {"sinver", "Sin ver"}, {"encurso", "A medias"}, {"vistas", "Ya vistas"}};

    /**
     * Having only one worker means load tasks run one at a time in the order they were submitted;
     * onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Type code 1–7 taken from the "tipo" extra. Code 5 forces year-ascending order, and code 6
     * leaves out the genre section.
     */
    public int itemType;
    public boolean searchMode;
    public boolean seriesOnly;
    public String filter;
    public String viewMode;
    public String sortOrder;
    public String statusFilter = "todo";
    public String genreFilter = "";
    public String searchQuery = "";
    public AppSettings settings;
    public int accentColor;
    public GridView gridView;
    public View selectedCard;
    public EditText searchField;
    public LinearLayout viewOptions;
    public LinearLayout sortOptions;
    public LinearLayout filterOptions;
    public TextView genreLabel;
    public TextView viewLabel;
    public TextView countLabel;
    public TextView emptyMessage;
    /**
     * Incremented by every loadItems call, and the new value is passed to that call's UiTask.
     */
    public int requestId;
    /**
     * CkastvDatabase.dataVersion as of the last load started. It stays -1 until a load begins, so
     * onRestart reloads unless dataVersion is also -1.
     */
    public long lastLoadStamp = -1;
    /**
     * allItems holds the full loaded set. visibleItems is always cleared and refilled in place,
     * never replaced, so anything holding a reference to it keeps seeing current contents.
     */
    public final ArrayList<LibraryItem> allItems = new ArrayList<>();
    public final ArrayList<LibraryItem> visibleItems = new ArrayList<>();
    public final ListaAdapter adapter = new ListaAdapter(this);

    /**
     * Turns a 1–7 type code into the name that onCreate parses back; for example 4 becomes
     * "SERIE". Any other code throws before the activity starts.
     */
    public static void start(Context context, String title, int type, boolean series, String filterValue) {
        Intent intent = new Intent(context, ListaActivity.class).putExtra("titulo", title);
        String tipo;
        switch (type) { case 1: tipo = "APP"; break; case 2: tipo = "PELICULA"; break; case 3: tipo = "EPISODIO"; break; case 4: tipo = "SERIE"; break; case 5: tipo = "COLECCION"; break; case 6: tipo = "GENERO"; break; case 7: tipo = "TODAS"; break; default: throw new NullPointerException(); }
        context.startActivity(intent.putExtra("tipo", tipo).putExtra("series", series).putExtra("filtro", filterValue));
    }

    /**
     * Only "titulo", "tipo" and "buscar" are set, so onCreate reads series as false and the filter
     * as null.
     */
    public static void startSearch(Context context) {
        context.startActivity(new Intent(context, ListaActivity.class).putExtra("titulo", "Buscar").putExtra("tipo", "TODAS").putExtra("buscar", true));
    }

    /**
     * settings has to exist before the accent and preference reads, and every view has to be built
     * before refreshViewMode and loadItems use them.
     */
    @Override public final void onCreate(Bundle bundle) {
        super.onCreate(bundle); CastvUi.applyTheme(this); CastvUi.installCrashHandler(this); settings = new AppSettings(this, 0);
        // Item type name to its 1-based type code
        String tipo = getIntent().getStringExtra("tipo"); if (tipo == null) throw new NullPointerException("Name is null");
        // Inverse of the mapping in start; for example "COLECCION" gives 5 and "TODAS" gives 7.
        // An unknown name throws IllegalArgumentException.
        int type; if (tipo.equals("APP")) type = 1; else if (tipo.equals("PELICULA")) type = 2; else if (tipo.equals("EPISODIO")) type = 3; else if (tipo.equals("SERIE")) type = 4; else if (tipo.equals("COLECCION")) type = 5; else if (tipo.equals("GENERO")) type = 6; else { if (!tipo.equals("TODAS")) throw new IllegalArgumentException("No enum constant mx.elvarix.ckastv.Item.Tipo.".concat(tipo)); type = 7; }
        itemType = type; seriesOnly = getIntent().getBooleanExtra("series", false);
        filter = getIntent().getStringExtra("filtro"); searchMode = getIntent().getBooleanExtra("buscar", false);
        // When the stored hex does not parse, CastvUi.accentColor is kept instead of failing.
        String accentHex = settings.getAccentColor(); int accent = CastvUi.accentColor; try { accent = Color.parseColor(accentHex); } catch (Exception ignored) {} accentColor = accent;
        // Collections (type 5) always start in year-ascending order and ignore the stored
        // "lista_orden" value.
        viewMode = settings.prefs.getString("lista_vista", "portadas"); sortOrder = itemType == 5 ? "anio_asc" : settings.prefs.getString("lista_orden", "titulo");

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(CastvUi.getBackgroundDrawable());
        root.setPadding(CastvUi.dpToPx(this, 40), CastvUi.dpToPx(this, 22), CastvUi.dpToPx(this, 32), CastvUi.dpToPx(this, 14)); root.setClipChildren(false);
        ViewGroup header = CastvUi.buildSectionHeader(this, getIntent().getStringExtra("titulo"), accentColor);
        countLabel = CastvUi.createTextView(this, "Cargando…", 10F, 500, CastvUi.textMutedColor, false);
        // Inserted as the header's third child, at index 2, not appended at the end.
        countLabel.setPadding(CastvUi.dpToPx(this, 12), CastvUi.dpToPx(this, 6), 0, 0); header.addView(countLabel, 2); root.addView(header);

        LinearLayout content = new LinearLayout(this); content.setClipChildren(false); content.setPadding(0, CastvUi.dpToPx(this, 10), 0, 0);
        FrameLayout gridWrap = new FrameLayout(this); gridWrap.setClipChildren(false); gridView = new GridView(this);
        gridView.setClipToPadding(false); gridView.setClipChildren(false); gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setDrawSelectorOnTop(false); gridView.setVerticalScrollBarEnabled(false); gridView.setFocusable(true);
        gridView.setOnItemClickListener(new ListItemClickListener(this));
        gridView.setOnItemSelectedListener(new ListaItemSelectedListener(this));
        gridView.setOnFocusChangeListener(new ListFocusListener(this, 1));
        gridWrap.addView(gridView, new FrameLayout.LayoutParams(-1, -1));
        emptyMessage = CastvUi.createTextView(this, "", 12F, 500, CastvUi.textMutedColor, false); emptyMessage.setGravity(Gravity.CENTER);
        // emptyMessage sits centred over the grid in the same FrameLayout. The wrapper's zero
        // width with weight 1 gives it all the width left beside the 226dp sidebar.
        gridWrap.addView(emptyMessage, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER)); content.addView(gridWrap, new LinearLayout.LayoutParams(0, -1, 1F));

        LinearLayout.LayoutParams sidebarParams = new LinearLayout.LayoutParams(CastvUi.dpToPx(this, 226), -1);
        sidebarParams.setMargins(CastvUi.dpToPx(this, 14), CastvUi.dpToPx(this, 6), 0, CastvUi.dpToPx(this, 4));
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false); scroll.setClipChildren(false);
        LinearLayout sidebar = new LinearLayout(this); sidebar.setOrientation(LinearLayout.VERTICAL); sidebar.setPadding(CastvUi.dpToPx(this, 14), CastvUi.dpToPx(this, 14), CastvUi.dpToPx(this, 14), CastvUi.dpToPx(this, 14));
        sidebar.setBackground(CastvUi.outlinedBackground(this, 16F)); sidebar.setElevation(CastvUi.dpToPx(this, 2)); sidebar.setClipChildren(false); sidebar.setClipToPadding(false); scroll.addView(sidebar);

        searchField = new EditText(this); searchField.setHint(searchMode ? "Película o serie…" : "Buscar en la lista…"); searchField.setHintTextColor(CastvUi.textMutedColor);
        searchField.setTextColor(CastvUi.textColor); searchField.setTextSize(12F); searchField.setSingleLine(true); searchField.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        GradientDrawable searchBackground = CastvUi.roundedBackground(CastvUi.placeholderColor, CastvUi.dpToPx(this, 12)); searchBackground.setStroke(CastvUi.dpToPx(this, 1), CastvUi.strokeColor);
        // Every text change goes to SearchTextWatcher, which is built with this activity.
        searchField.setBackground(searchBackground); searchField.setPadding(CastvUi.dpToPx(this, 12), CastvUi.dpToPx(this, 8), CastvUi.dpToPx(this, 12), CastvUi.dpToPx(this, 8)); CastvUi.applyFocusScale(searchField, 1F, accentColor, null); searchField.addTextChangedListener(new SearchTextWatcher(this));
        sidebar.addView(searchField, new LinearLayout.LayoutParams(-1, -2)); sidebar.addView(buildSectionHeader("VISTA"));

        viewOptions = new LinearLayout(this); viewOptions.setClipChildren(false);
        // Each button's tag is its mode string, which refreshViewMode compares with viewMode.
        // Weight 1 with zero width makes the five buttons equal in width, and only the first has
        // no 5dp left margin.
        for (int index = 0; index < VIEW_OPTIONS.length; index++) { String mode = VIEW_OPTIONS[index][0]; ImageView button = new ImageView(this); button.setImageResource(VIEW_ICONS[index]); button.setPadding(CastvUi.dpToPx(this, 6), CastvUi.dpToPx(this, 6), CastvUi.dpToPx(this, 6), CastvUi.dpToPx(this, 6)); button.setTag(mode); button.setFocusable(true); button.setClickable(true); button.setContentDescription(VIEW_OPTIONS[index][1]); button.setOnClickListener(new ActivityActionListener(this, mode, 1)); button.setOnFocusChangeListener(new ListFocusListener(this, 2)); LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, CastvUi.dpToPx(this, 32), 1F); iconParams.setMargins(index == 0 ? 0 : CastvUi.dpToPx(this, 5), 0, 0, 0); viewOptions.addView(button, iconParams); }
        sidebar.addView(viewOptions, new LinearLayout.LayoutParams(-1, -2)); viewLabel = CastvUi.createTextView(this, "", 8.5F, 600, CastvUi.textMutedColor, false); viewLabel.setPadding(CastvUi.dpToPx(this, 2), CastvUi.dpToPx(this, 6), 0, 0); sidebar.addView(viewLabel);

        sidebar.addView(buildSectionHeader("ORDENAR"));
        sortOptions = new LinearLayout(this); sortOptions.setOrientation(LinearLayout.VERTICAL); sortOptions.setClipChildren(false);
        // The last argument tells the listener which group a row belongs to: 0 for these sort rows
        // and 1 for the filter rows below.
        for (String[] option : SORT_OPTIONS) sortOptions.addView(buildOptionRow(option[0], option[1], new SortOptionClickListener(this, option, 0)));
        sidebar.addView(sortOptions);
        sidebar.addView(buildSectionHeader("MOSTRAR"));
        filterOptions = new LinearLayout(this); filterOptions.setOrientation(LinearLayout.VERTICAL); filterOptions.setClipChildren(false);
        for (String[] option : FILTER_OPTIONS) filterOptions.addView(buildOptionRow(option[0], option[1], new SortOptionClickListener(this, option, 1)));
        sidebar.addView(filterOptions);
        // For type 6 this block is skipped, so genreLabel stays null and any code that touches it
        // must allow for that.
        if (itemType != 6) { sidebar.addView(buildSectionHeader("GÉNERO"));
        LinearLayout genreButton = new LinearLayout(this); genreButton.setGravity(Gravity.CENTER_VERTICAL); genreButton.setPadding(CastvUi.dpToPx(this, 10), CastvUi.dpToPx(this, 7), CastvUi.dpToPx(this, 10), CastvUi.dpToPx(this, 7));
        genreButton.setBackground(CastvUi.outlinedBackground(this, 10F)); genreButton.addView(CastvUi.createIconView(this, R.drawable.ic_genres, accentColor, CastvUi.highlightColor, 20));
        genreLabel = CastvUi.createTextView(this, "Todos los géneros", 10F, 600, CastvUi.textColor, false); genreLabel.setPadding(CastvUi.dpToPx(this, 8), 0, 0, 0); genreLabel.setSingleLine(true); genreLabel.setEllipsize(TextUtils.TruncateAt.END);
        genreButton.addView(genreLabel, new LinearLayout.LayoutParams(0, -2, 1F)); genreButton.addView(CastvUi.createTextView(this, "›", 14F, 700, CastvUi.textMutedColor, false));
        genreButton.setFocusable(true); genreButton.setClickable(true); genreButton.setOnClickListener(new ActionClickListener4(0, this)); CastvUi.applyFocusScale(genreButton, 1.03F, accentColor, null);
        sidebar.addView(genreButton, new LinearLayout.LayoutParams(-1, -2)); }
        // Highlighting only works after the rows exist, because it reads their tags and
        // backgrounds; setContentView comes last, once the whole tree is built.
        highlightOptions(sortOptions, sortOrder); highlightOptions(filterOptions, statusFilter); content.addView(scroll, sidebarParams); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1F)); setContentView(root);
        // refreshViewMode attaches the adapter before any data arrives. In search mode no load
        // starts here, so the grid stays empty and the two-letter prompt is shown.
        refreshViewMode(); if (searchMode) { searchField.requestFocus(); countLabel.setText(""); emptyMessage.setText("Escribe al menos dos letras"); } else loadItems();
    }

    /**
     * shutdownNow interrupts a load that is running and drops any that are queued, so no new work
     * starts after destroy.
     */
    @Override public final void onDestroy() { super.onDestroy(); mainHandler.removeCallbacksAndMessages(null); executor.shutdownNow(); }

    /**
     * Reloads only when the database's dataVersion has changed since the last load began, which
     * avoids refetching on every return to the screen.
     */
    @Override public final void onRestart() { super.onRestart(); if (CkastvDatabase.dataVersion != lastLoadStamp) loadItems(); }


    /**
     * Restyles the mode buttons, sets the grid geometry for viewMode, then re-attaches the adapter
     * so every cell is rebuilt for the new mode.
     */
    public final void refreshViewMode() {
        for (int index = 0; index < viewOptions.getChildCount(); index++) {
            View button = viewOptions.getChildAt(index); boolean selected = viewMode.equals(button.getTag()); GradientDrawable drawable = CastvUi.roundedBackground(selected ? CastvUi.highlightColor : CastvUi.panelColor, CastvUi.dpToPx(this, 8)); drawable.setStroke(CastvUi.dpToPx(this, 1), selected ? accentColor : CastvUi.strokeColor); button.setBackground(drawable); ((ImageView) button).setImageTintList(ColorStateList.valueOf(selected ? accentColor : CastvUi.textMutedColor));
        }
        
        // An unknown viewMode leaves the label empty while the switch below falls back to the
        // default layout.
        String currentViewName = "";
        for (String[] option : VIEW_OPTIONS) if (option[0].equals(viewMode)) { currentViewName = option[1]; break; }
        viewLabel.setText(currentViewName);
        // "grande", "mini" and the default (which covers "portadas") auto-fit columns of 132dp,
        // 66dp and 96dp. "lista" uses one stretched column and "muro" uses two.
        switch (viewMode) {
            case "grande": gridView.setNumColumns(GridView.AUTO_FIT); gridView.setColumnWidth(CastvUi.dpToPx(this, 132)); gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM); gridView.setHorizontalSpacing(CastvUi.dpToPx(this, 16)); gridView.setVerticalSpacing(CastvUi.dpToPx(this, 16)); break;
            case "mini": gridView.setNumColumns(GridView.AUTO_FIT); gridView.setColumnWidth(CastvUi.dpToPx(this, 66)); gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM); gridView.setHorizontalSpacing(CastvUi.dpToPx(this, 10)); gridView.setVerticalSpacing(CastvUi.dpToPx(this, 10)); break;
            case "lista": gridView.setNumColumns(1); gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); gridView.setVerticalSpacing(CastvUi.dpToPx(this, 8)); break;
            case "muro": gridView.setNumColumns(2); gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); gridView.setHorizontalSpacing(CastvUi.dpToPx(this, 14)); gridView.setVerticalSpacing(CastvUi.dpToPx(this, 14)); break;
            default: gridView.setNumColumns(GridView.AUTO_FIT); gridView.setColumnWidth(CastvUi.dpToPx(this, 96)); gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM); gridView.setHorizontalSpacing(CastvUi.dpToPx(this, 14)); gridView.setVerticalSpacing(CastvUi.dpToPx(this, 14)); break;
        }
        gridView.setPadding(CastvUi.dpToPx(this, 8), CastvUi.dpToPx(this, 12), CastvUi.dpToPx(this, 8), CastvUi.dpToPx(this, 20));
        // getSelectedItemPosition returns -1 when nothing is selected, which Math.max turns into
        // 0. selectedCard is cleared because setAdapter throws away the old cell views, and the
        // position is restored only while it is still inside visibleItems.
        int position = Math.max(0, gridView.getSelectedItemPosition()); selectedCard = null; gridView.setAdapter(adapter); if (position < visibleItems.size()) gridView.setSelection(position);
    }

    public final void loadItems() {
        // Both the id and filter are copied before the task is queued, so later changes to
        // requestId or filter do not affect this task. lastLoadStamp is set now, not when the load
        // finishes.
        final int id = ++requestId; final String currentFilter = filter; lastLoadStamp = CkastvDatabase.dataVersion;
        executor.execute(new UiTask(this, currentFilter, id));
    }
    /**
     * Runs in three steps: filter allItems by query, genre and status, sort with the chosen order,
     * then publish the result to the views. It touches views, so it must run on the main thread.
     */
    public final void applyFilters() {
        // Accent-insensitive, lower-case match on titles
        String normalizedQuery = searchMode ? "" : Normalizer.normalize(searchQuery == null ? "" : searchQuery, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim(); ArrayList<LibraryItem> filteredItems = new ArrayList<>();
        // In search mode normalizedQuery is always empty, so no title test is made here. Otherwise
        // titles are normalized the same way before a substring test; for example query " CANCI "
        // becomes "canci" and matches the title "Canción", which normalizes to "cancion".
        for (LibraryItem item : allItems) {
            if (!normalizedQuery.isEmpty() && !Normalizer.normalize(item.title == null ? "" : item.title, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).contains(normalizedQuery)) continue;
            // Needs an exact entry in the list that CatalogRepository.splitGenres builds from
            // item.detail; an empty genreFilter skips this test.
            if (!genreFilter.isEmpty() && !CatalogRepository.splitGenres(item.detail).contains(genreFilter)) continue;
            
            // "sinver" keeps items with watched false and progressFraction at most 0.01. "encurso" keeps
            // items with watched false and progressFraction above 0.01, so an item with progressFraction 0.5 lands
            // here. "vistas" keeps only items with watched true, and any other tag keeps
            // everything.
            switch (statusFilter) { case "sinver": if (item.watched || item.progressFraction > 0.01F) continue; break; case "encurso": if (item.watched || item.progressFraction <= 0.01F) continue; break; case "vistas": if (!item.watched) continue; break; }
            filteredItems.add(item);
        }
        // PRIMARY strength in the es-MX collator ignores case and accent differences, so "Érase"
        // and "erase" compare as equal.
        Collator collator = Collator.getInstance(new Locale("es", "MX")); collator.setStrength(Collator.PRIMARY);
        Comparator<LibraryItem> comparator = new TitleComparator(2, collator);
        
        // Every order except "titulo_desc" compares its own key first and uses the title
        // comparator only to break ties. Because reversed() is applied before thenComparing, two
        // titles from the same year under "anio_desc" still come out A–Z; "titulo_desc" reverses
        // the title comparator itself.
        switch (sortOrder) { case "titulo_desc": comparator = comparator.reversed(); break; case "anio_desc": comparator = Comparator.comparingInt(new ItemIntKey(0)).reversed().thenComparing(comparator); break; case "anio_asc": comparator = Comparator.comparingInt(new ItemIntKey(1)).thenComparing(comparator); break; case "rating": comparator = Comparator.comparingDouble(new ItemValueFunction()).reversed().thenComparing(comparator); break; case "duracion": comparator = Comparator.comparingInt(new ItemIntKey(2)).reversed().thenComparing(comparator); break; case "agregado": comparator = Comparator.comparingLong(new ItemSortKey()).reversed().thenComparing(comparator); break; }
        
        // List.sort is stable, so items that compare equal keep their order from allItems.
        // selectedCard is cleared because the adapter may rebind or reuse that cell.
        filteredItems.sort(comparator); visibleItems.clear(); visibleItems.addAll(filteredItems); selectedCard = null; adapter.notifyDataSetChanged();
        // With 40 items loaded and 12 passing, the label reads "12 de 40 títulos"; when all 40
        // pass it reads "40 títulos", and with nothing loaded it is empty.
        countLabel.setText(allItems.isEmpty() ? "" : visibleItems.size() == allItems.size() ? visibleItems.size() + " títulos" : visibleItems.size() + " de " + allItems.size() + " títulos");
        // In search mode the message depends on the query length (under two trimmed characters
        // shows the prompt). Otherwise it tells an empty catalog apart from a filter that matched
        // nothing, and it is cleared whenever anything is visible.
        emptyMessage.setText(visibleItems.isEmpty() ? (searchMode ? (searchQuery.trim().length() < 2 ? "Escribe al menos dos letras" : "Sin resultados") : (allItems.isEmpty() ? "Sin títulos todavía. Escanea tu NAS en Ajustes." : "Nada coincide con el filtro")) : "");
        // Posting the task to the grid delays it until after the pending layout pass that
        // notifyDataSetChanged starts.
        gridView.post(new ListaTask(this, 0));
        // The grid takes focus only when nothing has it, or, outside search mode, when it already
        // has it, so typing in the search field is not interrupted.
        if (!visibleItems.isEmpty() && (getCurrentFocus() == null || (!searchMode && getCurrentFocus() == gridView))) gridView.requestFocus();
    }


    /**
     * One line uses setSingleLine and any other count uses setMaxLines; overflow is ellipsized at
     * the end either way.
     */
    public final TextView createLabel(float size, int weight, int color, int maxLines) {
        TextView textView = CastvUi.createTextView(this, "", size, weight, color, false);
        if (maxLines == 1) textView.setSingleLine(true); else textView.setMaxLines(maxLines); textView.setEllipsize(TextUtils.TruncateAt.END); return textView;
    }

    /**
     * Assumes rows built by buildOptionRow: a GradientDrawable background and children tagged
     * "marca" and "texto". A row built any other way fails the casts or finds no child. With the
     * dark theme on, the selected text keeps the normal text colour instead of the accent.
     */
    public final void highlightOptions(LinearLayout container, String selectedTag) {
        for (int index = 0; index < container.getChildCount(); index++) {
            View row = container.getChildAt(index); boolean selected = selectedTag.equals(row.getTag());
            ((GradientDrawable) row.getBackground()).setColor(selected ? CastvUi.highlightColor : Color.TRANSPARENT);
            ((TextView) row.findViewWithTag("marca")).setText(selected ? "✓" : ""); TextView textView = (TextView) row.findViewWithTag("texto");
            textView.setTextColor(selected && !CastvUi.darkTheme ? accentColor : CastvUi.textColor); textView.setTypeface(Typeface.create("sans-serif", selected ? Typeface.BOLD : Typeface.NORMAL));
        }
    }
    /**
     * Children are stacked in the order added, so the poster covers the title text and the badge,
     * the 4dp bottom strip and the accent bar sit on top. The bar's pivotX of 0 makes any
     * horizontal scale grow from its left edge. holder.position receives the card width in pixels,
     * and cards under 80dp tall use a 7sp title instead of 10sp.
     */
    public final FrameLayout buildPosterCard(MediaCardViews holder, int cardDp, int heightDp) {
        FrameLayout card = new FrameLayout(this); card.setBackground(CastvUi.roundedBackground(CastvUi.placeholderColor, CastvUi.dpToPx(this, 8))); card.setClipToOutline(true);
        holder.titleView = CastvUi.createTextView(this, "", heightDp < 80 ? 7F : 10F, 700, CastvUi.textMutedColor, true);
        holder.titleView.setGravity(Gravity.CENTER); holder.titleView.setPadding(CastvUi.dpToPx(this, 4), 0, CastvUi.dpToPx(this, 4), 0); card.addView(holder.titleView, new FrameLayout.LayoutParams(-1, -1));
        holder.posterView = new ImageView(this); holder.posterView.setScaleType(ImageView.ScaleType.CENTER_CROP); card.addView(holder.posterView, new FrameLayout.LayoutParams(-1, -1));
        holder.subtitleView = CastvUi.createTextView(this, "", 7F, 700, Color.WHITE, false);
        holder.subtitleView.setPadding(CastvUi.dpToPx(this, 4), CastvUi.dpToPx(this, 2), CastvUi.dpToPx(this, 4), CastvUi.dpToPx(this, 2));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START); badgeParams.setMargins(CastvUi.dpToPx(this, 5), CastvUi.dpToPx(this, 5), 0, 0); card.addView(holder.subtitleView, badgeParams);
        holder.overlayView = new View(this); holder.overlayView.setBackgroundColor(0x55FFFFFF); card.addView(holder.overlayView, new FrameLayout.LayoutParams(-1, CastvUi.dpToPx(this, 4), Gravity.BOTTOM));
        holder.selectorView = new View(this); holder.selectorView.setBackgroundColor(accentColor); holder.selectorView.setPivotX(0); card.addView(holder.selectorView, new FrameLayout.LayoutParams(-1, CastvUi.dpToPx(this, 4), Gravity.BOTTOM));
        holder.position = CastvUi.dpToPx(this, cardDp); card.setLayoutParams(new LinearLayout.LayoutParams(CastvUi.dpToPx(this, cardDp), CastvUi.dpToPx(this, heightDp))); return card;
    }
    /**
     * The row tag is the option value that highlightOptions compares with; the rounded background
     * is created here so that method can recolour it later.
     */
    public final LinearLayout buildOptionRow(String value, String label, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(CastvUi.dpToPx(this, 10), CastvUi.dpToPx(this, 6), CastvUi.dpToPx(this, 10), CastvUi.dpToPx(this, 6)); row.setBackground(CastvUi.roundedBackground(Color.TRANSPARENT, CastvUi.dpToPx(this, 10)));
        TextView mark = CastvUi.createTextView(this, "", 10F, 800, accentColor, false); mark.setTag("marca"); row.addView(mark, new LinearLayout.LayoutParams(CastvUi.dpToPx(this, 16), -2));
        TextView text = CastvUi.createTextView(this, label, 10F, 500, CastvUi.textColor, false); text.setTag("texto"); row.addView(text);
        row.setTag(value); row.setFocusable(true); row.setClickable(true); row.setOnClickListener(listener); row.setOnFocusChangeListener(new ListFocusListener(this, 0));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2); rowParams.setMargins(0, 0, 0, CastvUi.dpToPx(this, 2)); row.setLayoutParams(rowParams); return row;
    }
    /**
     * The previous card is scaled back to 1 and its ring removed before the new one is raised. The
     * new card's scale comes from holder.touchX and its ring from holder.touchY. Passing null only
     * clears the old selection, and a card without a MediaCardViews tag is stored but not
     * animated.
     */
    public final void selectCard(View card) {
        if (selectedCard != null && selectedCard != card) { MediaCardViews holder = (MediaCardViews) selectedCard.getTag(); selectedCard.animate().scaleX(1F).scaleY(1F).translationZ(0F).setDuration(120).start(); if (holder != null) holder.container.setForeground(null); }
        selectedCard = card; if (card != null && card.getTag() instanceof MediaCardViews) { MediaCardViews holder = (MediaCardViews) card.getTag(); card.animate().scaleX(holder.touchX).scaleY(holder.touchX).translationZ(CastvUi.dpToPx(this, 12)).setDuration(140).start(); holder.container.setForeground(CastvUi.strokedRing(this, holder.touchY, accentColor)); }
    }
    /**
     * Small, letter-spaced accent text with 16dp above and 7dp below, used to separate the sidebar
     * groups.
     */
    public final TextView buildSectionHeader(String text) {
        TextView textView = CastvUi.createTextView(this, text, 8F, 700, accentColor, false); textView.setLetterSpacing(0.12F); textView.setPadding(CastvUi.dpToPx(this, 2), CastvUi.dpToPx(this, 16), 0, CastvUi.dpToPx(this, 7)); return textView;
    }
}

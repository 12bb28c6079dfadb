/*
 * Robolectric tests of ListaActivity over four titles from Catalog: three movies and one series
 * with different years, ratings, genres and ages. open() starts the screen from intent extras
 * (titulo, tipo, series, filtro, or buscar for search) and settles its background load. titles()
 * reads the visibleItems the screen holds after each change. pick() clicks an option found by tag
 * in the view, sort or filter rows and settles, and chosen settings land in the "ckastv"
 * preferences. The tests cover view modes, sorts, status and genre filters, collection and genre
 * lists, series navigation and the two-letter search minimum.
 */
package mx.elvarix.ckastv;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.LibraryItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class ListaActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Catalog catalog;

    @Before
    public void library() {
        catalog = new Catalog(context);
        // Ages are 1, 40, 2 and 3 days, so newest-first order is Coco, Roma, Cosmos, Toy Story.
        catalog.title("pelicula", "Coco", 2017, 8.4, "Animación, Familia", "Pixar", 1);
        catalog.title("pelicula", "Toy Story", 1995, 8.0, "Animación", "Pixar", 40);
        catalog.title("pelicula", "Roma", 2018, 6.5, "Drama", null, 2);
        catalog.title("serie", "Cosmos", 2014, 9.0, "Documental", null, 3);
    }

    private ListaActivity open(Intent extras) {
        Intent intent = new Intent(context, ListaActivity.class).putExtras(extras);
        ListaActivity list = Robolectric.buildActivity(ListaActivity.class, intent).setup().get();
        Catalog.settle();
        return list;
    }

    private ListaActivity open(String tipo, boolean series, String filter) {
        return open(new Intent().putExtra("titulo", "Lista").putExtra("tipo", tipo).putExtra("series", series).putExtra("filtro", filter));
    }

    private static List<String> titles(ListaActivity list) {
        ArrayList<String> out = new ArrayList<>();
        for (LibraryItem item : list.visibleItems) out.add(item.title);
        return out;
    }

    private static void pick(LinearLayout options, String tag) {
        options.findViewWithTag(tag).performClick();
        Catalog.settle();
    }

    @Test
    public void movieListViewModesSortFilterAndWatchedToggle() {
        ListaActivity list = open("TODAS", false, null);
        // The first movie list is alphabetical: Coco, Roma, Toy Story.
        assertEquals(Arrays.asList("Coco", "Roma", "Toy Story"), titles(list));

        pick(list.viewOptions, "lista");
        assertEquals("lista", list.viewMode);
        assertEquals("lista", context.getSharedPreferences("ckastv", 0).getString("lista_vista", ""));
        pick(list.sortOptions, "anio_desc");
        // anio_desc orders Roma (2018), Coco (2017), Toy Story (1995).
        assertEquals(Arrays.asList("Roma", "Coco", "Toy Story"), titles(list));
        pick(list.filterOptions, "sinver");
        // Nothing has progress yet, so the unwatched filter keeps all three movies.
        assertEquals(3, list.visibleItems.size());

        View first = list.gridView.getAdapter().getView(0, null, list.gridView);
        list.gridView.performItemClick(first, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first item is Roma under the year sort. Marking it watched closes the dialog, and
        // the unwatched filter then drops it.
        Catalog.withText(dialog.getWindow().getDecorView(), "Marcar como vista").performClick();
        Catalog.settle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Coco", "Toy Story"), titles(list));
        pick(list.filterOptions, "vistas");
        assertEquals(Arrays.asList("Roma"), titles(list));
    }

    @Test
    public void seriesCollectionAndGenreLists() {
        assertEquals(Arrays.asList("Cosmos"), titles(open("TODAS", true, null)));
        ListaActivity collection = open("COLECCION", false, "Pixar");
        // The Pixar collection lists Toy Story before Coco, which is not alphabetical order.
        assertEquals(Arrays.asList("Toy Story", "Coco"), titles(collection));
        pick(collection.viewOptions, "mini");
        // Choosing a view mode does not store any sort other than "titulo" under lista_orden.
        assertEquals("titulo", context.getSharedPreferences("ckastv", 0).getString("lista_orden", "titulo"));
        assertEquals(Arrays.asList("Coco", "Toy Story"), titles(open("GENERO", false, "Animación")));

        ListaActivity series = open("TODAS", true, null);
        // Clicking position 0 of the series list, with a null view, must open SerieActivity.
        series.gridView.performItemClick(null, 0, 0);
        Intent next = org.robolectric.Shadows.shadowOf(series).getNextStartedActivity();
        assertEquals(SerieActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void searchNeedsTwoLettersAndFindsMoviesAndSeries() {
        ListaActivity search = open(new Intent().putExtra("titulo", "Buscar").putExtra("tipo", "TODAS").putExtra("buscar", true));
        search.searchField.setText("c");
        Catalog.settle();
        // One letter does not search; it shows the minimum-length message.
        assertEquals("Escribe al menos dos letras", search.emptyMessage.getText().toString());
        search.searchField.setText("co");
        Catalog.settle();
        // Two letters match across movies and series, giving Coco and Cosmos.
        assertEquals(Arrays.asList("Coco", "Cosmos"), titles(search));
        // No assertion follows: finishing the screen with a search still pending must simply not
        // throw while settle() runs.
        search.searchField.setText("cos");
        search.finish();
        Catalog.settle();
    }

    @Test
    public void sortOrdersAndStatusFilters() {
        // Roma is at 600 of 6000, unwatched, which puts it in progress.
        catalog.progress("/peliculas/Roma.mp4", 600, 6000, false, 1);
        catalog.title("pelicula", "Sin nombre", 2000, 0, "", null, 5);
        // The name is set to NULL after the insert. nombre_orden keeps "sin nombre".
        catalog.db.getWritableDatabase().execSQL("UPDATE titulo SET nombre=NULL WHERE clave=?", new Object[]{"pelicula:Sin nombre"});
        ListaActivity list = open("TODAS", false, null);
        // The nameless row sorts first under the default order.
        assertEquals(null, list.visibleItems.get(0).title);
        pick(list.sortOptions, "rating");
        // Rating order 8.4, 8.0, 6.5, 0 puts the nameless title last.
        assertEquals(Arrays.asList("Coco", "Toy Story", "Roma", null), titles(list));
        pick(list.sortOptions, "agregado");
        // Newest first by agregado: Coco (1 day), Roma (2), the nameless title (5), Toy Story
        // (40).
        assertEquals(Arrays.asList("Coco", "Roma", null, "Toy Story"), titles(list));
        pick(list.filterOptions, "encurso");
        // Only Roma has partial progress.
        assertEquals(Arrays.asList("Roma"), titles(list));
        pick(list.filterOptions, "todo");
        ((View) list.genreLabel.getParent()).performClick();
        android.app.AlertDialog genres = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        genres.getListView().performItemClick(null, 2, 0);
        assertEquals("Drama", list.genreLabel.getText().toString());
        assertEquals(Arrays.asList("Roma"), titles(list));

        // A series added 3 days ago ("NUEVO") with one of its two episodes watched is begun.
        long dark = catalog.title("serie", "Dark", 2017, 8.7, "Drama", null, 3);
        catalog.progress(catalog.episode(dark, 1, 1), 0, 0, true, 1);
        catalog.episode(dark, 1, 2);
        ListaActivity series = open("TODAS", true, null);
        pick(series.filterOptions, "encurso");
        // Dark has one of its two episodes watched, so it is in progress. Cosmos has none watched
        // and is the only unwatched series.
        assertEquals(Arrays.asList("Dark"), titles(series));
        pick(series.filterOptions, "sinver");
        assertEquals(Arrays.asList("Cosmos"), titles(series));
    }
}

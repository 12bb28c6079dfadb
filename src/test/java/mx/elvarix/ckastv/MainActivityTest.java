/*
 * Robolectric tests of MainActivity, the home screen, mostly over the catalog that library()
 * builds: three movies and the series Dark with episodes in seasons 1 and 2. start() builds the
 * activity and settles its background loads. click() climbs from a text to its clickable ancestor
 * and settles. The tests cover the empty state, the rotating hero and shelves, a real scan from
 * the NAS, reloads on package broadcasts, and HomeQuery results by kind, profile and watch state.
 * They also cover stored shelf order and hidden shelves, the profile picker, recreation on a new
 * rev, trim-memory eviction, the pending-update card and the TV inputs picker.
 */
package mx.elvarix.ckastv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.CastvUi;
import app.ui.CatalogRepository;
import app.ui.Category;
import app.ui.HomeQuery;
import app.ui.LibraryItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Catalog.settle();
        return controller.get();
    }

    private static void click(View root, String text) {
        View view = Catalog.withText(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        Catalog.settle();
    }

    /**
     * Set by library() to the file path of Dark's season 1, episode 1, for the progress rows in
     * homeQueryKinds.
     */
    private String darkFirst;

    private Catalog library() {
        Catalog c = new Catalog(context);
        c.source();
        c.title("pelicula", "Coco", 2017, 8.4, "Animación, Familia", "Pixar", 1);
        c.title("pelicula", "Toy Story", 1995, 8.0, "Animación", "Pixar", 40);
        c.title("pelicula", "Roma", 2018, 6.5, "Drama", null, 2);
        long dark = c.title("serie", "Dark", 2017, 8.7, "Misterio", null, 3);
        darkFirst = c.episode(dark, 1, 1);
        // A second season's first episode gives Dark a next episode once S1E1 is watched.
        c.episode(dark, 2, 1);
        return c;
    }

    @Test
    public void emptyInstallAsksToConnectTheNas() {
        // No source is saved, so the home shows its connect-your-NAS state.
        new Catalog(context);
        MainActivity home = start();
        View root = home.getWindow().getDecorView();
        assertTrue(Catalog.texts(root).contains("Conecta tu NAS"));
        click(root, "Agregar carpeta");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AjustesActivity.class.getName(), next.getComponent().getClassName());
        // Agregar carpeta opens settings with abrir set to "fuente".
        assertEquals("fuente", next.getStringExtra("abrir"));
    }

    @Test
    public void catalogShowsHeroAndShelvesAndOpensTitles() throws Exception {
        Catalog c = library();
        java.io.File art = new java.io.File(context.getFilesDir(), "coco.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(art)) {
            // Writes a 64×36 PNG and points Coco's fondo at it, so the hero has an image to load.
            android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        c.db.getWritableDatabase().execSQL("UPDATE titulo SET fondo=? WHERE nombre=?", new Object[]{"file://" + art, "Coco"});
        MainActivity home = start();
        assertEquals("Coco", home.titleText.getText().toString());
        assertNotNull(home.heroImage.getDrawable());
        View root = home.getWindow().getDecorView();
        List<String> texts = Catalog.texts(root);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Películas · Lo nuevo", "Coco", "Dark", "Colecciones", "Pixar")));
        String hero = home.titleText.getText().toString();
        assertEquals(4, home.heroItems.size());
        assertTrue(Arrays.asList("Coco", "Roma", "Dark").contains(hero));
        ((View) Catalog.withText(root, "Buscar").getParent()).requestFocus();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        Catalog.settle();
        assertNotEquals(hero, home.titleText.getText().toString());
        home.playButton.performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        // The play button starts either the player, with an "archivo" extra, or a screen opened by
        // "id", depending on what the hero shows.
        assertTrue(play.hasExtra(play.getComponent().getClassName().endsWith("ReproductorActivity") ? "archivo" : "id"));

        click(home.rowsContainer, "Coco");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Catalog.texts(dialog.getWindow().getDecorView()).contains("Desde el inicio"));
        dialog.dismiss();

        click(home.rowsContainer, "Dark");
        Intent series = shadowOf(home).getNextStartedActivity();
        assertEquals(SerieActivity.class.getName(), series.getComponent().getClassName());
        assertTrue(series.getLongExtra("id", 0) > 0);

        click(root, "Películas");
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals("TODAS", list.getStringExtra("tipo"));
        assertFalse(list.getBooleanExtra("series", true));

        // MENU makes the sidebar overlay visible and BACK hides it again.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Catalog.settle();
        assertEquals(View.VISIBLE, ((FrameLayout) home.sidebar.overlay).getVisibility());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Catalog.settle();
        assertEquals(View.GONE, ((FrameLayout) home.sidebar.overlay).getVisibility());
    }

    @Test
    public void scanNowFillsAnEmptyCatalogFromTheNas() throws Exception {
        new Catalog(context).source();
        MainActivity home = start();
        click(home.rowsContainer, "Escanear ahora");
        for (int i = 0; i < 60 && !Catalog.texts(home.rowsContainer).contains("Coco"); i++) {
            Thread.sleep(500);
            Catalog.settle();
        }
        assertTrue(Catalog.texts(home.rowsContainer).toString(), Catalog.texts(home.rowsContainer).contains("Coco"));
        assertTrue(home.updateText.getText().toString().startsWith("Nuevo en tu biblioteca"));
    }

    @Test
    public void installedAppReloadsTheHome() {
        new Catalog(context);
        MainActivity home = start();
        int loads = home.refreshCount;
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        Catalog.settle();
        // One ACTION_PACKAGE_ADDED broadcast raises refreshCount by exactly one.
        assertEquals(loads + 1, home.refreshCount);
    }

    @Test
    public void homeQueryKinds() {
        Catalog c = library();
        long now = System.currentTimeMillis();
        // Roma is partway (600 of 6000) and last touched 5 s ago. Toy Story is watched 9 s ago.
        // Dark's S1E1 is watched 1 s ago.
        c.progress("/peliculas/Roma.mp4", 600, 6000, false, now - 5000);
        c.progress("/peliculas/Toy Story.mp4", 0, 6000, true, now - 9000);
        c.progress(darkFirst, 0, 3000, true, now - 1000);
        CatalogRepository repo = new CatalogRepository(context);
        List<?> continuing = new HomeQuery(repo, 0).query();
        // Kind 0 yields Dark, the most recent, then Roma. Watched Toy Story is absent. Dark's
        // entry is badged SIGUIENTE and points to season 2.
        assertEquals(Arrays.asList("Dark", "Roma"), titles(continuing));
        assertEquals("SIGUIENTE", ((LibraryItem) continuing.get(0)).badge);
        assertEquals(2, ((LibraryItem) continuing.get(0)).season);
        // Kind 1 yields the three movies alphabetically, kind 6 only Coco, kind 8 the two Pixar
        // movies, and kind 9 a row whose element 1 is "Pixar".
        assertEquals(Arrays.asList("Coco", "Roma", "Toy Story"), titles(new HomeQuery(repo, 1).query()));
        assertEquals(Arrays.asList("Coco"), titles(new HomeQuery(repo, 6).query()));
        assertEquals(Arrays.asList("Coco", "Toy Story"), titles(new HomeQuery(repo, 8).query()));
        assertEquals(Arrays.asList("Pixar"), titles(new HomeQuery(repo, 9).query()));

        addKidsProfile();
        CastvUi.setActiveProfile(context, 3);
        // With the family-filtered profile 3 active, kind 4 yields Coco and Toy Story. They are
        // sorted because their order is not checked.
        assertEquals(Arrays.asList("Coco", "Toy Story"), sorted(new HomeQuery(new CatalogRepository(context), 4).query()));
    }

    /** Saves a family-filtered profile "Niños" with id 3 beside the default one. */
    void addKidsProfile() {
        Category kids = new Category();
        // Id 3 is the value setActiveProfile and getActiveProfileId use in the tests.
        kids.categoryId = 3;
        kids.name = "Niños";
        kids.familyFilter = true;
        ArrayList<Category> profiles = CastvUi.loadProfiles(context);
        profiles.add(kids);
        CastvUi.saveProfiles(context, profiles);
    }

    @Test
    public void shelvesFollowTheStoredOrderAndHideHiddenOnesAndTheProfileSwitches() {
        library();
        MainActivity home = start();
        ArrayList<String> order = new ArrayList<>(Arrays.asList("p_mejores", "p_nuevas", "colecciones"));
        // Stores the shelf order and, as the second list, the shelves to hide, so Colecciones must
        // vanish after the reload.
        home.settings.saveShelfOrder(order, new ArrayList<>(Arrays.asList("colecciones")));
        home.reloadContent();
        Catalog.settle();
        List<String> texts = Catalog.texts(home.rowsContainer);
        assertTrue(texts.indexOf("Mejor calificadas") < texts.indexOf("Películas · Lo nuevo"));
        assertFalse(texts.contains("Colecciones"));

        addKidsProfile();
        // The listener built with 0 opens the profile picker. Item 1 is the profile added after
        // the default one, so picking it makes profile 3 active.
        new app.ui.MainClickListener(home, 0).onClick(null);
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 1, 0);
        Catalog.settle();
        assertEquals(3, CastvUi.getActiveProfileId(context));
        // A fresh home under the new profile shows Coco but not Roma.
        texts = Catalog.texts(start().rowsContainer);
        assertTrue(texts.contains("Coco"));
        assertFalse(texts.contains("Roma"));
    }

    @Test
    public void resumeWithNewRevRecreatesAndHomeAgainScrollsUpAndTrimEvictsImages() {
        library();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Catalog.settle();
        MainActivity home = controller.get();
        home.mainScroll.scrollTo(0, 400);
        assertTrue(home.mainScroll.getScrollY() > 0);
        // A new MAIN intent on the shown activity must scroll back to the top. computeScroll
        // finishes a smooth scroll before the check.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        Catalog.settle();
        home.mainScroll.computeScroll();
        assertEquals(0, home.mainScroll.getScrollY());

        app.ui.ImageLoader.CACHE.put("x", android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
        // TRIM_MEMORY_BACKGROUND keeps cached images, while TRIM_MEMORY_MODERATE empties the
        // shared ImageLoader cache.
        home.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertNotNull(app.ui.ImageLoader.CACHE.get("x"));
        home.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertNull(app.ui.ImageLoader.CACHE.get("x"));

        // An unchanged resume keeps the same instance. After "rev" changes to 7, a resume must
        // replace the activity.
        controller.pause().resume();
        assertSame(home, controller.get());
        context.getSharedPreferences("ckastv", 0).edit().putInt("rev", 7).commit();
        controller.pause().resume();
        Catalog.settle();
        assertNotSame(home, controller.get());
    }

    @Test
    public void pendingUpdateShowsItsInstallCard() throws Exception {
        new Catalog(context).source();
        java.io.File apk = new java.io.File(context.getFilesDir(), "castv-pendiente.apk");
        java.nio.file.Files.write(apk.toPath(), new byte[]{1});
        ActualizarActivityTest.archive(context, apk.getPath(), context.getPackageName(), 20500, "castv");
        // These preferences point the home at the pending APK and its version, which the card's
        // label shows.
        app.ui.ConnectorLink.getPrefs(context).edit().putString("enlace_pend_version", "2.5.0").putString("enlace_pend_archivo", apk.getPath()).commit();
        MainActivity home = start();
        List<String> texts = Catalog.texts(home.rowsContainer);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Actualización de CASTV 2.5.0 lista", "Instalar")));
    }

    @Test
    public void entradasListsTheTvInputsOrSaysThereAreNone() {
        new Catalog(context);
        MainActivity home = start();
        View root = home.getWindow().getDecorView();
        click(root, "Entradas");
        // With no launcher activities the picker only toasts. After one is registered, item 0 of
        // the dialog starts it.
        assertEquals("No se encontraron entradas", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        android.content.ComponentName tv = new android.content.ComponentName("com.tcl.tv", "com.tcl.tv.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(tv);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(tv, new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        click(root, "Entradas");
        android.app.AlertDialog inputs = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        inputs.getListView().performItemClick(null, 0, 0);
        Catalog.settle();
        assertEquals(tv, shadowOf(home).getNextStartedActivity().getComponent());
    }

    private static List<String> titles(List<?> items) {
        ArrayList<String> out = new ArrayList<>();
        // HomeQuery rows are either LibraryItem objects or Object[] arrays whose element 1 holds
        // the name.
        for (Object item : items) out.add(item instanceof LibraryItem ? ((LibraryItem) item).title : String.valueOf(((Object[]) item)[1]));
        return out;
    }

    private static List<String> sorted(List<?> items) {
        List<String> out = titles(items);
        // sort(null) uses natural String order. A null title here would throw.
        out.sort(null);
        return out;
    }
}


/*
 * Tests AppSettings on a Robolectric application: secret encoding round trips, the fixed shelf
 * list with saved order and hidden shelves, and the rev counter that writes bump.
 */
package app.ui;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void secretsRoundTripAndPlainValuesComeBackAsIs() {
        // An encoded secret must differ from its input yet decode back exactly, including the ñ.
        String stored = AppSettings.encodeSecret("clave ñ 123");
        assertNotEquals("clave ñ 123", stored);
        assertEquals("clave ñ 123", AppSettings.decodeSecret(stored));
        assertEquals("", AppSettings.decodeSecret(AppSettings.encodeSecret("")));
        assertEquals("", AppSettings.decodeSecret(null));
        assertEquals("", AppSettings.encodeSecret(null));
        // A plain stored value, not produced by encodeSecret, comes back trimmed.
        assertEquals("llave-plana", AppSettings.decodeSecret(" llave-plana "));
        // normalizeApiKey decodes and strips the surrounding spaces and quotes, leaving abc.
        assertEquals("abc", AppSettings.normalizeApiKey(AppSettings.encodeSecret(" \"abc\" ")));
    }

    @Test
    public void shelvesKeepTheStoredOrderAndAlwaysAll14() {
        AppSettings settings = new AppSettings(context, 0);
        assertEquals(14, settings.getShelves().size());
        // The second list marks shelves hidden. The unknown id is dropped, the total stays 14 and
        // shelves not named keep their places after the saved ones, so continuar comes third.
        settings.saveShelfOrder(new ArrayList<>(Arrays.asList("p_azar", "apps", "com.otra.app")),
                new ArrayList<>(Arrays.asList("apps", "com.otra.app")));
        ArrayList<String> shelves = settings.getShelves();
        assertEquals(14, shelves.size());
        assertEquals(Arrays.asList("p_azar", "apps", "continuar"), shelves.subList(0, 3));
        assertFalse(shelves.contains("com.otra.app"));
        assertFalse(settings.isShelfVisible("apps"));
        assertTrue(settings.isShelfVisible("p_azar"));
        assertEquals("Películas · Al azar", AppSettings.shelfLabel("p_azar"));
        // An id with no known label is returned as its own label.
        assertEquals("otra", AppSettings.shelfLabel("otra"));
    }

    @Test
    public void putStringAndRefreshBumpRev() {
        AppSettings settings = new AppSettings(context, 0);
        // putString raises rev by one and refresh raises it again, so each bump is counted from
        // the starting value.
        int rev = settings.prefs.getInt("rev", 0);
        settings.putString("acento", "#0EA5E9");
        assertEquals("#0EA5E9", settings.getAccentColor());
        assertEquals(rev + 1, settings.prefs.getInt("rev", 0));
        settings.refresh();
        assertEquals(rev + 2, settings.prefs.getInt("rev", 0));
    }
}

/*
 * Tests profile storage in CastvUi: a fresh store yields only the default profile, saving keeps
 * profile 0 first, and switching profiles updates both the preference and the database.
 */
package app.ui;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastvUiProfilesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void profilesAreNeverEmptyAndProfile0ComesFirst() {
        ArrayList<Category> profiles = CastvUi.loadProfiles(context);
        // With nothing saved, loadProfiles returns one profile, id 0, named Principal.
        assertEquals(1, profiles.size());
        assertEquals(0, profiles.get(0).categoryId);
        assertEquals("Principal", profiles.get(0).name);

        Category kids = new Category();
        kids.categoryId = 2;
        kids.name = "Niños";
        kids.familyFilter = true;
        // Kids is inserted before profile 0, yet after saving and loading id 0 is first and kids
        // keeps familyFilter at index 1.
        profiles.add(0, kids);
        CastvUi.saveProfiles(context, profiles);
        profiles = CastvUi.loadProfiles(context);
        assertEquals(0, profiles.get(0).categoryId);
        assertTrue(profiles.get(1).familyFilter);
    }

    @Test
    public void setActiveProfileWritesPreferenceAndDatabase() {
        // setActiveProfile must raise the static dataVersion counter, so the starting value is
        // kept for comparison.
        long version = CkastvDatabase.dataVersion;
        CastvUi.setActiveProfile(context, 2);
        assertEquals(2, CastvUi.getActiveProfileId(context));
        assertEquals(2, CkastvDatabase.getInstance(context).getProfile());
        assertTrue(CkastvDatabase.dataVersion > version);
    }
}

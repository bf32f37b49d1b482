/*
 * Robolectric tests of ThemeManager's theme listing and opening and of the ThemePackage it
 * returns, using the "default" and "broken" themes. Opening must succeed before the package's
 * files and drawables are read, and a failed open leaves the manager closed. The last test writes
 * a ThemePackageInfo to a Parcel and reads it back through CREATOR.
 */
package com.prinedex.theme.themepackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    /**
     * JUnit builds a new instance for each test, so no test sees a theme left open by another.
     */
    private final ThemeManager manager = new ThemeManager(RuntimeEnvironment.getApplication());

    @Test
    public void opensTheDefaultLockThemeAndReadsItsFiles() {
        assertTrue(manager.openTheme("default", "fg"));
        assertTrue(manager.isOpen());
        ThemePackage pkg = manager.getThemePackage();
        assertEquals("fg", pkg.getPackageName());
        assertEquals("default", pkg.getThemeName());
        assertTrue(pkg.getThemeFile("liveback_info.xml").contains("<theme-name>"));
        // A missing file reads as an empty string, not null.
        assertEquals("", pkg.getThemeFile("missing.xml"));

        manager.closeTheme();
        assertFalse(manager.isOpen());

        // each package opened reads its own file of a name
        assertTrue(manager.openTheme("default", "bg"));
        // pkg was fetched before closeTheme, yet its drawables follow each later openTheme: bg.png
        // is 48 pixels wide in default/bg and 480 in engine/components.
        assertEquals(48, pkg.loadDrawable("bg.png", true).getIntrinsicWidth());
        assertTrue(manager.openTheme("engine", "components"));
        assertEquals(480, pkg.loadDrawable("bg.png", true).getIntrinsicWidth());
    }

    @Test
    public void listsThemesAndTheirPackages() {
        List<String> themes = Arrays.asList(manager.getThemes());
        assertEquals(manager.getThemeCount(), themes.size());
        assertTrue(themes.contains("default"));
        assertTrue(themes.contains("broken"));

        ArrayList infos = manager.loadThemePackageInfo("default");
        // "default" holds two packages, fg and bg.
        assertEquals(2, infos.size());
        ThemePackageInfo fg = manager.loadThemePackageInfo("default", "fg");
        assertEquals("fg", fg.packageName);
        assertFalse(fg.label.length() == 0);
    }

    @Test
    public void refusesAPackageWithoutLabel() {
        assertNull(manager.loadThemePackageInfo("broken", "nolabel"));
        // A package without a label makes both the single-package lookup and the whole theme's
        // lookup return null.
        assertNull(manager.loadThemePackageInfo("broken"));
        assertFalse(manager.openTheme("broken", "nolabel"));
        assertFalse(manager.openTheme("default", "missing"));
        assertFalse(manager.isOpen());

        assertTrue(manager.openTheme("default", "fg"));
        // A failed open also closes a theme that was open.
        assertFalse(manager.openTheme(null, ""));
        assertFalse(manager.isOpen());
    }

    @Test
    public void readsAThemePreview() {
        Drawable preview = manager.getPreview("default");
        assertEquals(120, preview.getIntrinsicWidth());
        assertEquals(200, preview.getIntrinsicHeight());
        // "broken" has no preview, so null is returned.
        assertNull(manager.getPreview("broken"));
    }

    @Test
    public void infoSurvivesAParcelRoundTrip() {
        ThemePackageInfo info = ThemePackageInfo.parse("fg", "<theme-name>Lock</theme-name>\n"
                + "<versionCode>7</versionCode><versionName>2.1</versionName>"
                + "<theme-description_en>Plain</theme-description_en><packageType>lock</packageType>");
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ThemePackageInfo copy = (ThemePackageInfo) ThemePackageInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("fg", copy.packageName);
        assertEquals("Lock", copy.label);
        assertEquals(7, copy.versionCode);
        assertEquals("2.1", copy.versionName);
        assertEquals("Plain", copy.description);
        assertEquals("lock", info.packageType);
        // packageType does not survive the round trip: the copy has an empty string where the
        // original has "lock".
        assertEquals("", copy.packageType);
    }
}

/*
 * Checks the two routes GuideActivity takes on start, decided by whether the manager package is
 * installed. Without it, a dialog asks the user to install the manager; OK opens the manager's
 * market page, and cancelling finishes with nothing started. With the manager installed, its theme
 * selection screen opens straight away. Each route ends with the activity finishing.
 */
package net.elrivo.keyguard.DLTO_1333674027383;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void withoutTheManagerAsksToInstallItAndOpensTheMarket() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_install_manager),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Checks only that the dialog's icon has some drawable, not which one.
        assertNotNull(((ImageView) dialog.findViewById(R.id.id_setting_custdlg_icon)).getDrawable());

        dialog.findViewById(R.id.id_setting_custdlg_ok).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link must name the manager's package exactly.
        assertEquals("market://details?id=net.elrivo.keyguard.manager", market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheDialogFinishes() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();

        ShadowDialog.getLatestDialog().cancel();
        // Dialog.cancel delivers its cancel callback through a message, so the main looper is
        // idled before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheManagerOpensItsThemeSelection() {
        PackageInfo manager = new PackageInfo();
        manager.packageName = "net.elrivo.keyguard.manager";
        // Only the package name is set, with no ApplicationInfo, and that is enough for the
        // activity to open the manager's selection screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(manager);

        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();

        Intent selection = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.elrivo.keyguard.manager", selection.getComponent().getPackageName());
        assertEquals("net.elrivo.keyguard.manager.settings.SelectionActivity",
                selection.getComponent().getClassName());
        // The theme extra must be this app's own package name.
        assertEquals(activity.getPackageName(), selection.getStringExtra("theme"));
        assertTrue(activity.isFinishing());
    }
}

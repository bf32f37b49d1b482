/*
 * Starts AuthenticationService once in Robolectric, with no manager installed and no licence data
 * set up. It then checks the single broadcast that comes back: it is sent to the manager app by
 * action and package, it names this app's package, and it carries a result of 0.
 */
package net.elrivo.keyguard.DLTO_1333674027383;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {

    @Test
    public void answersTheManagerThatTheLicenceIsNotAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent().setClassName(app, AuthenticationService.class.getName());
        Robolectric.buildService(AuthenticationService.class, start).create().startCommand(0, 1);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent result = sent.get(0);
        assertEquals("net.elrivo.keyguard.manager.action.authenticate", result.getAction());
        assertEquals("net.elrivo.keyguard.manager", result.getPackage());
        assertEquals(app.getPackageName(), result.getStringExtra("package"));
        // The default of -2 keeps a missing result extra from passing as 0.
        assertEquals(0, result.getIntExtra("result", -2));
    }
}

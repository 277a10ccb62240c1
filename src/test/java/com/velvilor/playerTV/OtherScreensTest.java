/*
 * Robolectric tests of the options screen, the logout screen and the screen-off handling, all
 * against the stub server that setUp starts once and shares. logouts counts the "user/logout"
 * requests the stub has seen; since the count grows across tests, each test compares against its
 * own earlier count. Asynchronous replies are waited for with Stub.await, which runs the main
 * looper until a condition holds.
 */
package com.velvilor.playerTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.velvilor.playerTV.activities.LoginActivity;
import com.velvilor.playerTV.activities.LogoutActivity;
import com.velvilor.playerTV.activities.OptionsActivity;
import com.velvilor.playerTV.utils.VelviLorUtils;

import java.security.Permission;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Stub.server();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int logouts() {
        // Counts over every request the shared server has recorded, across all tests.
        return (int) Stub.server.requests.stream().filter("user/logout"::equals).count();
    }

    @Test
    public void optionsShowTheAccountAndLogOut() throws Exception {
        // The options screen is expected to show the email as the user name and the stored code as
        // the password.
        VelviLorUtils.saveCredentials(app, "ivan", "123456");
        VelviLorUtils.setEmail("ivan@example.com");
        VelviLorUtils.setUser(new JSONObject("{\"sub_till\": \"2027-06-30\", \"paying\": true}"));
        OptionsActivity o = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertEquals("ivan@example.com", text(o, R.id.username));
        assertEquals("123456", text(o, R.id.pass));
        assertEquals(app.getString(R.string.expires) + " 2027-06-30", text(o, R.id.subscriptionExpires));

        // A user that is not paying gets the "expired" text; getSubscription reads the user again,
        // and with no user at all it shows the no-subscription text.
        VelviLorUtils.setUser(new JSONObject("{\"sub_till\": \"2026-11-30\", \"paying\": false}"));
        o.getSubscription();
        assertEquals(app.getString(R.string.expired) + " 2026-11-30", text(o, R.id.subscriptionExpires));
        VelviLorUtils.setUser(null);
        o.getSubscription();
        assertEquals(app.getString(R.string.noSubscription), text(o, R.id.subscriptionExpires));

        int before = logouts();
        o.findViewById(R.id.logout).performClick();
        // Logout goes through the server, so the test waits until an activity start appears.
        Stub.await(() -> shadowOf(o).peekNextStartedActivity() != null);
        Intent login = shadowOf(o).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default of true makes a missing extra fail; false means login opens on the form, not
        // the duplicate-session panel.
        assertFalse(login.getBooleanExtra("showWarning", true));
        assertNull(VelviLorUtils.getCredentials().pass);
        assertEquals(before + 1, logouts());

        o.findViewById(R.id.back).performClick();
        assertTrue(o.isFinishing());
    }

    @Test
    public void logoutScreenLogsOutOnceAndOpensLogin() {
        int before = logouts();
        // Logging out from the application starts the logout screen, built next from that intent.
        CheckIdleMode.logout(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<LogoutActivity> c = Robolectric.buildActivity(LogoutActivity.class, intent).setup();
        Stub.await(() -> logouts() == before + 1);
        // A pause and resume, then time and a looper run, must not send a second logout.
        c.pause().resume();
        VelviLorUtils.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, logouts());

        c.get().findViewById(R.id.login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOffEndsTheAppUnlessInteractive() {
        PowerManager power = app.getSystemService(PowerManager.class);
        // While the device counts as interactive, screen off starts nothing.
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(power).setIsInteractive(false);
        // Turns System.exit into an exception so the test JVM survives; the empty checkPermission
        // lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            fail("System.exit was not called");
        } catch (SecurityException e) {
            // The app exits with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Before exiting, the app started an intent with EXIT true, and a login screen given it
        // finishes itself at once.
        Intent exit = shadowOf(app).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue(Robolectric.buildActivity(LoginActivity.class, exit).setup().get().isFinishing());

        // The manifest registers StartOnBoot as the first receiver of boot completed.
        assertEquals(StartOnBoot.class.getName(), app.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).get(0).activityInfo.name);
    }
}

/*
 * Drives LoginActivity under Robolectric against the WebServer held in Stub.server, which setUp
 * prepares through Stub.server() before each test. Two helpers reach the screen the two ways the
 * app does: login fills and submits the form of a fresh activity, while open stores credentials
 * first so the activity logs in by itself. awaitStarted waits for the next started activity and
 * then takes it, so each Intent is read once. visible and text check views and resolve string
 * resources. The tests cover reaching PlayerActivity, blank input, a stored "-" code, the failure
 * panels, version checks and key handling.
 */
package com.velvilor.playerTV.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.velvilor.playerTV.R;
import com.velvilor.playerTV.Stub;
import com.velvilor.playerTV.utils.VelviLorUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.WebServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from this call; failuresShowTheirPanels later stops the server and
        // puts a new WebServer into Stub.server on the same port.
        Stub.server();
    }

    /** Opens the login screen as a new user does, types the user and the code, and presses Login. */
    static LoginActivity login(String user, String code) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The form is awaited before typing, because its visibility is settled after setup
        // returns; storedCredentialsLogInWithoutTheForm shows that it can stay hidden.
        Stub.await(() -> visible(a, R.id.loginForm));
        ((EditText) a.findViewById(R.id.user)).setText(user);
        ((EditText) a.findViewById(R.id.pass)).setText(code);
        // performClick runs the click listener at once, but whatever the login then does arrives
        // later, which is why callers wait through awaitStarted or Stub.await.
        a.findViewById(R.id.loginButton).performClick();
        return a;
    }

    /** Opens the login screen with the code stored, as a later start of the app does. */
    static LoginActivity open(String code) {
        // Saved under the user "tester" before the activity is built, so its startup already finds
        // them.
        VelviLorUtils.saveCredentials(RuntimeEnvironment.getApplication(), "tester", code);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static boolean visible(LoginActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Intent awaitStarted(LoginActivity a) {
        // peekNextStartedActivity only looks, so waiting does not consume the Intent;
        // getNextStartedActivity then removes it, and a second call sees the next one or null.
        Stub.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static String text(int id, Object... args) {
        // Formats with getString, so a message with arguments, such as faileToUpgradeTo with
        // "1.0.1", compares equal to the toast text the app built.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void formLoginReachesPlayer() {
        // In the server's data, code 123456 belongs to uid 1 with the address checked below.
        Intent next = awaitStarted(login("ivan", "123456"));
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        // A form login asks the player to show help; PlayerActivityTest checks that the help view
        // is visible after this path.
        assertTrue(next.getBooleanExtra("showHelp", false));
        assertEquals(1, VelviLorUtils.getUid());
        assertEquals("ivan@example.com", VelviLorUtils.getEmail());
        assertEquals("123456", VelviLorUtils.getCredentials().pass);
    }

    @Test
    public void blankFieldOnlyToasts() {
        // The request count is taken first, so the last assertion proves that a code of one space
        // counts as unfilled and sends nothing.
        int asked = Stub.server.requests.size();
        LoginActivity a = login("ivan", " ");
        assertEquals(text(R.string.fillThemAll), ShadowToast.getTextOfLatestToast());
        assertTrue(visible(a, R.id.loginForm));
        assertEquals(asked, Stub.server.requests.size());
    }

    @Test
    public void storedCredentialsLogInWithoutTheForm() {
        LoginActivity a = open("123456");
        assertEquals(PlayerActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
        // Checked after the start, once the activity has logged in with the stored code without
        // showing the form.
        assertFalse(visible(a, R.id.loginForm));
    }

    @Test
    public void dashCodeShowsTheFormWithoutAsking() {
        int asked = Stub.server.requests.size();
        LoginActivity a = open("-");
        // A stored "-" makes the activity show the form, and the request count, taken before,
        // proves that it asked the server nothing.
        Stub.await(() -> visible(a, R.id.loginForm));
        assertEquals(asked, Stub.server.requests.size());
    }

    @Test
    public void failuresShowTheirPanels() throws Exception {
        // 403: the code is unknown.
        LoginActivity a = login("ivan", "000000");
        // Code 000000 brings the noCoverage panel, whose toTheSite button starts an ACTION_VIEW
        // intent.
        Stub.await(() -> visible(a, R.id.noCoverage));
        a.findViewById(R.id.toTheSite).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        // A reply without an email cannot be read.
        LoginActivity b = open("777777");
        // A reply that cannot be read gives the errorLoggingIn toast and falls back to the form,
        // even though the credentials came from storage.
        Stub.await(() -> text(R.string.errorLoggingIn).equals(ShadowToast.getTextOfLatestToast()));
        Stub.await(() -> visible(b, R.id.loginForm));

        // No reply at all: the server is down, then back for the retry.
        int port = Stub.server.getPort();
        Stub.server.stop();
        LoginActivity c = open("123456");
        // With the server stopped, open gets no reply at all and shows the tryAgain panel, whose
        // settings button opens the system settings.
        Stub.await(() -> visible(c, R.id.tryAgain));
        c.findViewById(R.id.settings).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(c).getNextStartedActivity().getAction());
        Stub.server = new WebServer(port, new File("stubs/server/data"), new File(System.getProperty("stubRoot")));
        // The retry sends the stored code again, now to the restarted server, and goes on to the
        // player.
        c.findViewById(R.id.retry).performClick();
        assertEquals(PlayerActivity.class.getName(), awaitStarted(c).getComponent().getClassName());
    }

    @Test
    public void newerVersionIsDownloadedAndRefusedByThePackageCheck() {
        // uid 12 is in the targeted range "5,10-20"; uid 28 comes after the reversed pair "30-25".
        for (String code : new String[] {"111111", "333333"}) {
            LoginActivity a = open(code);
            Stub.await(() -> text(R.string.faileToUpgradeTo, "1.0.1").equals(ShadowToast.getTextOfLatestToast()));
            // Version 1.0.1 was downloaded into cacheDir/apk and removed after the package check
            // refused it: the folder exists but is empty, and neither an installer nor the player
            // was started.
            File apks = new File(a.getCacheDir(), "apk");
            assertTrue(apks.isDirectory());
            assertEquals(0, apks.list().length);
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void versionThatIsNotNewerGoesOn() {
        // uid 27 lies inside "30-25" only if the pair were read backwards; uid 40 comes after the
        // garbage key "beta", which ends the search.
        for (String code : new String[] {"222222", "444444"}) {
            Intent next = awaitStarted(open(code));
            // These uids are not offered the newer version, so login goes straight on to the
            // player.
            assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void missingOrUnreadableVersionInfoToastsAndGoesOn() throws Exception {
        File info = new File(System.getProperty("stubRoot"), "latestapk-version-2.json");
        File away = new File(info.getPath() + ".away");
        // Renaming the served file away gives the 404 case; each later case writes a new file at
        // that path, and the finally block deletes it and renames the kept file back for the other
        // tests.
        assertTrue(info.renameTo(away));
        try {
            // Not there (404), without this variant's object, and cut short so that it does not parse.
            for (String served : new String[] {null, "{\"other\": {}}", "{\"playerTV\": {"}) {
                if (served != null) {
                    FileUtils.writeStringToFile(info, served, StandardCharsets.UTF_8);
                }
                // Cleared each round, so the toast checked is the one this round showed and not
                // the last round's.
                ShadowToast.reset();
                Intent next = awaitStarted(open("123456"));
                assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(text(R.string.noversionInformation), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            info.delete();
            away.renameTo(info);
        }
    }

    @Test
    public void digitsMoveFocusBackIsSwallowedExitCloses() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Stub.await(() -> visible(a, R.id.loginForm));
        ((EditText) a.findViewById(R.id.pass)).setText("12345");
        assertFalse(a.findViewById(R.id.loginButton).isFocused());
        ((EditText) a.findViewById(R.id.pass)).append("6");
        assertTrue(a.findViewById(R.id.loginButton).isFocused());

        // dispatchKeyEvent returns true because the activity consumes BACK, and the activity does
        // not finish, so BACK cannot leave the login screen.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());

        // An intent with EXIT set to true makes the newly built activity finish during setup.
        Intent exit = new Intent(a, LoginActivity.class).putExtra("EXIT", true);
        assertTrue(Robolectric.buildActivity(LoginActivity.class, exit).setup().get().isFinishing());
    }
}

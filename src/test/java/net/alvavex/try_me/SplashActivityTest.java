/*
 * Drives SplashActivity as the launcher starts it and checks which screen it hands over to. When
 * logged out it goes to the account screen after its timer. When logged in it reads the profile
 * and goes to the main screen. A newer configured version opens the update screen, and with no
 * network it shows a toast and closes. It also checks the push installation record. Each test runs
 * between a Backend restart and end, and config edits are undone in finally blocks so later tests
 * launch against version 1.0 again.
 */
package net.alvavex.try_me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.parse.ParseInstallation;

import net.alvavex.try_me.shared.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start job: SplashActivity from the launcher, against the REST replacement and parse-server. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        Backend.restart();
        // A fixed ANDROID_ID, which installationReachesParseSubscribedWhileNotificationsOn expects
        // to find as the installation's UniqueId.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
    }

    @After
    public void tearDown() {
        Backend.end();
    }

    private static ActivityController<SplashActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, so whatever the splash
        // schedules at start-up is already under way when the controller is returned.
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    @Test
    public void loggedOutReachesAccountAfterItsTimer() {
        SplashActivity splash = launch().get();
        assertNotNull(splash.findViewById(R.id.progressBar));
        long start = System.currentTimeMillis();
        // The elapsed-time check below needs nextStarted to report the next activity no sooner
        // than 2900 ms after setup returned, which is the splash timer running out.
        Intent next = Backend.nextStarted();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - start >= 2900);
    }

    @Test
    public void loggedInReadsProfileAndReachesMain() {
        // Logging in before launch makes the splash take the logged-in path.
        Backend.logIn("demo@example.com", "demo-token-0001");
        launch();
        Intent next = Backend.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A new User reads back what the start stored: the log-in email, a non-empty display name
        // and two address items from the profile read.
        User user = new User(RuntimeEnvironment.getApplication());
        assertEquals("demo@example.com", user.getEmail());
        assertTrue(user.getDisplayName().length() > 0);
        assertEquals(2, user.getAddressItems().size());
    }

    @Test
    public void newerConfigVersionOpensCheckUpdate() throws Exception {
        String id = Backend.parseConfigId();
        // 9.0 is newer than the app's version, so the splash must open CheckUpdateActivity instead
        // of going on.
        Backend.parse("PUT", "classes/config/" + id, "{\"version\":\"9.0\"}");
        try {
            launch();
            Intent next = Backend.nextStarted();
            assertEquals(CheckUpdateActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            // Puts 1.0 back even when an assertion fails, so later tests do not launch against
            // 9.0.
            Backend.parse("PUT", "classes/config/" + id, "{\"version\":\"1.0\"}");
        }
    }

    @Test
    public void configVersion19IsOlderThanApp110AndTheStartGoesOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.10";
        String id = Backend.parseConfigId();
        // Compared as one decimal, 1.9 would beat 1.10. Compared part by part, 9 is below 10, so
        // the config is older and the start must go on to AccountActivity.
        Backend.parse("PUT", "classes/config/" + id, "{\"version\":\"1.9\"}");
        try {
            launch();
            assertEquals(AccountActivity.class.getName(), Backend.nextStarted().getComponent().getClassName());
        } finally {
            Backend.parse("PUT", "classes/config/" + id, "{\"version\":\"1.0\"}");
        }
    }

    @Test
    public void withoutNetworkItToastsAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the splash sees no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = launch().get();
        assertTrue(splash.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_connect_to_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installationReachesParseSubscribedWhileNotificationsOn() throws Exception {
        launch();
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // Parse REST query form: the where clause is a URL-encoded JSON object matching this
        // device's installation id.
        final String where = "installations?where=" + java.net.URLEncoder.encode("{\"installationId\":\"" + installationId + "\"}", "UTF-8");
        // The installation is saved after launch returns, so the test polls until the record shows
        // "tryme".
        Backend.until(() -> Backend.parse("GET", where, null).contains("\"tryme\""));
        String found = Backend.parse("GET", where, null);
        assertTrue(found, found.contains("\"UniqueId\":\"robolectric-device\"") && found.contains("\"time\""));
        // with no device token here, the start saves it once and not again and again
        long end = System.currentTimeMillis() + 1500;
        // Waits 1.5 s. Any further save in that time would change the answer, at least its
        // updatedAt, and break the equality below.
        Backend.until(() -> System.currentTimeMillis() > end);
        assertEquals(found, Backend.parse("GET", where, null));
    }
}

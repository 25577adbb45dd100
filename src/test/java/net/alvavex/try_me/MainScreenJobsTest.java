/*
 * Robolectric tests that drive MainActivity and the screens it opens (VideoActivity, HelpActivity,
 * CheckUpdateActivity, SplashActivity) against the backend that Backend.restart brings up before
 * each test and Backend.end takes down after it. setUp fixes the device's ANDROID_ID, logs in the
 * demo user and turns off the video that otherwise opens on the main screen's resume; only the
 * try-today and help tests turn it back on. Helpers build and resume the activity, click drawer
 * rows, idle the main looper, write test images and fetch the picture the server now serves.
 * MediaProvider answers the media authority so photo picks resolve to files the test wrote.
 * Results are read from views, toasts, started intents, the clipboard, broadcasts and backend
 * queries.
 */
package net.alvavex.try_me;

import static net.alvavex.try_me.CampaignJobsTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.parse.ParseInstallation;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import layout.FavoriteFragment;
import layout.InboxFragment;
import layout.ProductFragment;
import layout.RedeemHistoryFragment;
import layout.RewardFragment;
import layout.SettingFragment;

import net.alvavex.try_me.shared.Setting;
import net.alvavex.try_me.shared.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Main screen jobs: drawer, profile photo, share code, try today, help, settings, logout, check update. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    /**
     * Written as ANDROID_ID in setUp; the splash check later queries Parse installations by
     * UniqueId equal to this value, so both places must use the same string.
     */
    private static final String DEVICE = "main-screen-device";
    private Application app;

    /**
     * The order matters: the backend is restarted before logIn so the login lands in fresh state,
     * and ANDROID_ID and the video flag are set before any test builds an activity.
     */
    @Before
    public void setUp() throws Exception {
        Backend.restart();
        app = (Application) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        Backend.logIn("demo@example.com", "demo-token-0001");
        Application.skipOpenVideoForTest = true;
    }

    /**
     * skipOpenVideoForTest is static, so it must be reset here or a test that sets it would change
     * how the next test's main screen resumes.
     */
    @After
    public void tearDown() {
        Application.skipOpenVideoForTest = false;
        Backend.end();
    }

    // ------------------------------------------------------------------ helpers

    private static ActivityController<MainActivity> main() {
        // setup() runs the activity through create, start, postCreate, resume and visible, so the
        // returned screen is already on its first resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the id is
     * absent from the layout.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row's view from the adapter and clicks it with the position as both position and
     * id; the looper idle afterwards runs posted work such as fragment commits and dialog shows
     * before the caller asserts. The tests use 0 for try today, 1 to 6 for the screens, 7 for help
     * and 8 for logout.
     */
    private static void menu(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.sidebar_menu);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles a while and answers whatever activity was started meanwhile (null if none). */
    private static Intent startedWithin(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }
        return next;
    }

    /** The device's home screen, which takes badge counts by broadcast. */
    private void installLauncher() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        pm.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, homeFilter);
        ComponentName badges = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /**
     * The file's bytes follow the format argument alone, not the name, so "tall.PNG" holds PNG
     * data only because PNG is passed; quality 90 applies only to lossy formats.
     */
    private static void writeImage(File file, int width, int height, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    /** The demo user's picture as the replacement serves it now. */
    private static byte[] servedPicture() throws Exception {
        JsonObject data = Backend.api("GET", "v1.4/account/profile", "demo-token-0001", null).getAsJsonObject("data");
        String url = data.get("picture_url").getAsString();
        assertTrue(url, url.contains("/uploads/"));
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Width and height are compared as one "WxH" string so a failure shows both sides. PNG is
     * recognised from the signature's first two bytes, 0x89 then 'P'; a JPEG starts with 0xFF
     * 0xD8, so its check gives false.
     */
    private static void assertImage(byte[] bytes, int width, int height, boolean png) {
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(width + "x" + height, b.getWidth() + "x" + b.getHeight());
        assertEquals(png, (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P');
    }

    /** Plays the media store's part: content://media/... answers the path in its DATA column. */
    public static class MediaProvider extends ContentProvider {
        static String path;
        static MatrixCursor cursor;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection: every query gets a fresh one-row cursor
         * holding path, which may be null.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/*"; }
        /** Its scan of a camera's output file, answered with the file itself. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void openingTheDrawerRefreshesTheProfileShownInTheHeader() {
        // The header shows "0" from the stored user before any refresh; opening the drawer fetches
        // the profile and the credit becomes "120".
        MainActivity main = main().get();
        assertEquals("0", text(main, R.id.sidebar_credit_remain));
        ((DrawerLayout) main.findViewById(R.id.navigation_drawer)).openDrawer(GravityCompat.START, false);
        Backend.until(() -> text(main, R.id.sidebar_credit_remain).equals("120"));

        // A second MainActivity built afterwards shows the same name, credit and code, which
        // proves the refreshed profile was saved and not only drawn in the first screen's header.
        MainActivity next = main().get();
        assertEquals("Somchai Jaidee", text(next, R.id.text_profile_title));
        assertEquals("120", text(next, R.id.sidebar_credit_remain));
        assertEquals("TRYDEMO1", text(next, R.id.sidebar_reference_code));
    }

    @Test
    public void aFailedProfileRefreshKeepsTheMainScreenOpen() throws Exception {
        // The stub server is stopped and a plain HttpServer bound on the same port answers every
        // path with a 503 and an error body, so the drawer's refresh fails.
        MainActivity main = main().get();
        ((stubserver.TryMeServer) Backend.field(Backend.class, "server")).stop();
        HttpServer down = HttpServer.create(new InetSocketAddress(Backend.PORT), 0);
        down.createContext("/", ex -> {
            byte[] body = "{\"status\":\"error\",\"message\":\"Service unavailable\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(503, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        down.start();
        // The failure must surface as the cannot_connect_server toast while the activity keeps
        // running; the finally block frees the port even when an assertion fails.
        try {
            ((DrawerLayout) main.findViewById(R.id.navigation_drawer)).openDrawer(GravityCompat.START, false);
            Backend.until(() -> app.getString(R.string.cannot_connect_server).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(main.isFinishing());
        } finally {
            down.stop(0);
        }
    }

    @Test
    public void cameraPhotoIsScaledUploadedServedAndShown() throws Exception {
        // The test writes a 400x300 JPEG to the camera's EXTRA_OUTPUT file and returns a null data
        // intent. Upload scales the shorter side, 300, to 200: factor 2/3, so 400 becomes 266.67,
        // truncated to 266, and JPEG stays JPEG.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MainActivity main = main().get();
        main.findViewById(R.id.img_profile).performClick();
        dialog().findViewById(R.id.btn_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(new File(output.getPath()).getParentFile().isDirectory());  // the camera can write there
        writeImage(new File(output.getPath()), 400, 300, Bitmap.CompressFormat.JPEG);

        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Backend.until(() -> "Your profile picture has been updated".equals(ShadowToast.getTextOfLatestToast()));
        assertImage(servedPicture(), 266, 200, false);
        ImageView photo = (ImageView) main.findViewById(R.id.img_profile);
        Backend.until(() -> photo.getDrawable() != null);
    }

    @Test
    public void shareCodeDialogCopiesSharesAndCloses() {
        // The reference code is saved before the activity starts so the share dialog has it to
        // show. Three rounds follow: copy puts the code on the clipboard with a toast, share
        // closes the dialog and starts FacebookActivity, and close only dismisses.
        User user = new User(app);
        user.setReferenceCode("TRYDEMO1");
        user.save();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);  // granted at install, as on a device
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");  // no Play services
        MainActivity main = main().get();
        View code = main.findViewById(R.id.sidebar_reference_code);

        code.performClick();
        dialog().findViewById(R.id.button_dialog_copy_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TRYDEMO1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.share_code_dialog_copy_code_result), ShadowToast.getTextOfLatestToast());

        code.performClick();
        dialog().findViewById(R.id.button_dialog_share_code).performClick();
        assertFalse(dialog().isShowing());
        assertEquals("com.facebook.FacebookActivity", Backend.nextStarted().getComponent().getClassName());

        code.performClick();
        MaterialDialog dialog = dialog();
        dialog.findViewById(R.id.button_dialog_close_share_dialog).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tryTodayPlaysListsItemsClosesAndReopensFromDrawer() throws Exception {
        // Turning the flag back off lets the first resume start VideoActivity with isTryToDay and
        // youtubeID; pause and stop put the main screen behind the video as on a device.
        Application.skipOpenVideoForTest = false;
        Backend.installYouTube();
        ActivityController<MainActivity> controller = main();
        MainActivity main = controller.get();
        Intent intent = Backend.nextStarted();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isTryToDay", false));
        assertEquals("tryToday001", intent.getStringExtra("youtubeID"));
        controller.pause().stop();

        // The video screen is built from the very intent the main screen started, so it sees the
        // same extras; the try-today list must reach 3 rows and row 1 must open its detail dialog.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        LinearLayout rows = (LinearLayout) video.findViewById(R.id.trytoday_container);
        Backend.until(() -> rows.getChildCount() == 3);
        assertEquals("Sports Water Bottle", ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText().toString());
        rows.getChildAt(1).performClick();
        Backend.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog item = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) item.findViewById(R.id.textview_trytoday_content_description)).getText().toString().startsWith("Get your free bottle"));
        item.findViewById(R.id.imageview_trytoday_close_dialog).performClick();
        assertFalse(item.isShowing());

        // The close button stays invisible at first and becomes visible once 8 seconds of looper
        // time pass; closing finishes with RESULT_OK.
        View close = video.findViewById(R.id.btn_close_video);
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());

        // After the result is delivered and the main screen resumes, nothing may start within a
        // second, so the video is not shown a second time; drawer row 0 still opens it on demand.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        assertNull(startedWithin(1000));

        menu(main, 0);
        assertEquals(VideoActivity.class.getName(), Backend.nextStarted().getComponent().getClassName());
    }

    @Test
    public void backInTryTodayAsksAndQuittingClosesTheApp() {
        // Back in the video asks for confirmation; the positive button finishes the video, and on
        // its next resume the main screen finishes too, so the app closes.
        Application.skipOpenVideoForTest = false;
        Backend.installYouTube();
        ActivityController<MainActivity> controller = main();
        Intent intent = Backend.nextStarted();
        controller.pause().stop();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();

        video.onBackPressed();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(video.isFinishing());
        controller.restart().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void helpPlaysTheTutorialThenHelpPageThenReturnsWithoutTryToday() throws Exception {
        // The first nextStarted discards the try-today video from the initial resume, so the next
        // intent read is the one drawer row 7 starts.
        Application.skipOpenVideoForTest = false;
        Backend.installYouTube();
        ActivityController<MainActivity> controller = main();
        Backend.nextStarted();  // the try-today video on the first resume

        menu(controller.get(), 7);
        Intent intent = Backend.nextStarted();
        assertTrue(intent.getBooleanExtra("isTutorial", false));
        controller.pause().stop();
        // The tutorial's WebView loads SERVICE_URL plus v1.4/helps, and the video finishes by
        // itself once 31 seconds of looper time pass, after which HelpActivity is started.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        WebView page = (WebView) video.findViewById(R.id.webview_video_description);
        assertEquals(Application.SERVICE_URL + "v1.4/helps", shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(video.isFinishing());

        Intent help = Backend.nextStarted();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        helpActivity.findViewById(R.id.btn_help_continue).performClick();
        assertTrue(helpActivity.isFinishing());

        // Continuing from help finishes HelpActivity, and the main screen's resume must then start
        // nothing, the try-today video included.
        controller.restart().resume();
        assertNull(startedWithin(1000));
    }

    @Test
    public void notificationSwitchMovesTheParseChannelAndSplashAppliesTheSavedChoice() throws Exception {
        // The installation is found through a where clause on installationId, URL-encoded into the
        // query. The switch starts on and the device subscribed to the "tryme" channel; three
        // clicks (the label, the switch, the switch) turn it off, on and off, and each change is
        // awaited in the backend.
        ActivityController<MainActivity> controller = main();
        menu(controller.get(), 6);
        Switch toggle = (Switch) controller.get().findViewById(R.id.switch_notification);
        assertTrue(toggle.isChecked());
        String installation = ParseInstallation.getCurrentInstallation().getInstallationId();
        final String mine = "installations?where=" + URLEncoder.encode("{\"installationId\":\"" + installation + "\"}", "UTF-8");
        Backend.until(() -> Backend.parse("GET", mine, null).contains("\"tryme\""));
        controller.get().findViewById(R.id.text_notification).performClick();
        Backend.until(() -> !Backend.parse("GET", mine, null).contains("\"tryme\""));
        toggle.performClick();
        Backend.until(() -> Backend.parse("GET", mine, null).contains("\"tryme\""));
        toggle.performClick();
        Backend.until(() -> !Backend.parse("GET", mine, null).contains("\"tryme\""));
        controller.pause().stop();
        // After the last click the saved Setting must be off, which is what the splash below
        // reads.
        assertFalse(new Setting(app).getNotification());

        // the next start applies the saved choice: with it off, the splash never subscribes again
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // This query matches both UniqueId and installationId, so it finds the record only once
        // the splash has stored DEVICE on it.
        final String device = "installations?where=" + URLEncoder.encode(
                "{\"UniqueId\":\"" + DEVICE + "\",\"installationId\":\"" + installation + "\"}", "UTF-8");
        Backend.until(() -> Backend.parse("GET", device, null).contains(DEVICE));
        // The 1500 ms wait gives the splash time to subscribe if it were going to, and also drains
        // whatever activity it starts; the record must still lack "tryme".
        startedWithin(1500);
        assertFalse(Backend.parse("GET", device, null).contains("\"tryme\""));
    }

    @Test
    public void logoutConfirmedClearsUserRemovesBadgeAndOpensAccount() {
        // The launcher must be installed before the main screen starts so the logout's badge
        // broadcast has a receiver to reach.
        installLauncher();
        MainActivity main = main().get();
        menu(main, 8);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(new User(app).getIsLogin());
        assertEquals("", new User(app).getEmail());
        // The last broadcast is the badge reset: -1 is the default so a missing extra fails, and 0
        // means the badge is cleared.
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(AccountActivity.class.getName(), Backend.nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void checkUpdateButtonOpensTheStorePage() {
        // The activity is built without extras; the button must start ACTION_VIEW on the market
        // details URI of this package.
        CheckUpdateActivity update = Robolectric.buildActivity(CheckUpdateActivity.class).setup().get();
        update.findViewById(R.id.btn_check_update).performClick();
        Intent store = Backend.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=net.alvavex.try_me", store.getDataString());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void drawerEntriesOpenTheirScreensWithTheirTitles() {
        // There are 9 rows. For each case the row label, the fragment in main_container and the
        // toolbar title must all match; position 1 comes last, so its check follows a switch away
        // from SettingFragment.
        MainActivity main = main().get();
        ListView list = (ListView) main.findViewById(R.id.sidebar_menu);
        assertEquals(9, list.getAdapter().getCount());
        Object[][] cases = {
                {2, RewardFragment.class, R.string.menu_reward},
                {3, FavoriteFragment.class, R.string.menu_favorite},
                {4, InboxFragment.class, R.string.menu_inbox},
                {5, RedeemHistoryFragment.class, R.string.menu_redeem},
                {6, SettingFragment.class, R.string.menu_setting},
                {1, ProductFragment.class, R.string.menu_campaign},
        };
        for (Object[] c : cases) {
            int position = (Integer) c[0];
            View row = list.getAdapter().getView(position, null, list);
            assertEquals(main.getString((Integer) c[2]), ((TextView) row.findViewById(R.id.sidebar_menu_text)).getText().toString());
            menu(main, position);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
            assertEquals(c[1], shown.getClass());
            assertEquals(main.getString((Integer) c[2]), text(main, R.id.toolbar_title));
        }
    }

    @Test
    public void pickedPhotosAreScaledToAShorterSideOf200AndKeepTheirFormat() throws Exception {
        // The provider is registered under "media" so the picked content URIs resolve through its
        // query. Each case scales the shorter side to 200: 150x600 by 4/3 gives 200x800, 100x50 by
        // 4 gives 400x200, 300x100 by 2 gives 600x200. Only PNG is expected to come back as PNG;
        // the WebP case is only checked to be not PNG.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(MediaProvider.class));
        MainActivity main = main().get();
        Object[][] cases = {
                {"tall.PNG", 150, 600, Bitmap.CompressFormat.PNG, 200, 800, true},
                {"small.jpeg", 100, 50, Bitmap.CompressFormat.JPEG, 400, 200, false},
                {"wide.webp", 300, 100, Bitmap.CompressFormat.WEBP, 600, 200, false},
        };
        for (Object[] c : cases) {
            File file = new File(app.getCacheDir(), (String) c[0]);
            writeImage(file, (Integer) c[1], (Integer) c[2], (Bitmap.CompressFormat) c[3]);
            MediaProvider.path = file.getPath();
            main.findViewById(R.id.img_profile).performClick();
            dialog().findViewById(R.id.btn_choose_from_library).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
            // Clearing toasts first makes the wait below see only this pick's toast, not the
            // previous case's.
            ShadowToast.reset();
            // Every case returns a content URI; since query ignores the URI, the path set above
            // decides which file is read.
            shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://media/external/images/media/7")));
            Backend.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Your profile picture has been updated", ShadowToast.getTextOfLatestToast());
            assertImage(servedPicture(), (Integer) c[4], (Integer) c[5], (Boolean) c[6]);
        }

        // With a null path the upload must fail with cannot_upload_photo, and the cursor from this
        // last query must have been closed by the app.
        MediaProvider.path = null;  // a cloud provider's photo: no file path
        main.findViewById(R.id.img_profile).performClick();
        dialog().findViewById(R.id.btn_choose_from_library).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals(app.getString(R.string.cannot_upload_photo), ShadowToast.getTextOfLatestToast());
        assertTrue(MediaProvider.cursor.isClosed());
    }
}

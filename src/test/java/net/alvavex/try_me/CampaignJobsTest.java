/*
 * Robolectric tests drive MainActivity's campaign screens against the REST replacement that
 * Backend runs. Each test begins in setUp through start(), which restarts the server, stores a
 * logged-in user with a full profile and two addresses, builds the activity and waits for the
 * eight-row campaign list; tearDown clears the video flag and ends the server and Parse state. The
 * tests tap rows, hearts, buttons and dialog actions, then pump the paused main looper with
 * waitFor until the screen reaches the expected state. They then check the server's side through
 * Backend.api and through its private store, read by reflection. Several tests act while holding
 * the store's monitor so that, as their comments state, the server's answer arrives only after the
 * block ends.
 */
package net.alvavex.try_me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.internal.NativeProtocol;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import layout.CodeResultFragment;
import layout.CodeSubmitFragment;
import layout.FavoriteFragment;
import layout.ProductFragment;
import layout.RedeemLocationFragment;
import net.alvavex.try_me.model.FavoriteContent;
import net.alvavex.try_me.model.ProductContent;
import net.alvavex.try_me.shared.App;
import net.alvavex.try_me.shared.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The campaign jobs in MainActivity, against the REST replacement. */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobsTest {
    /**
     * Token of the seeded account the app is logged in as; the same value goes out as X-API-Token
     * when the tests query the replacement directly, so both sides see one user's state.
     */
    static final String DEMO = "demo-token-0001";
    /**
     * Built anew by setUp for every test; the helpers read its current fragment each time instead
     * of keeping fragment references.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = start("demo@example.com", DEMO, "0812345678", "1990-05-15", "male");
    }

    @After
    public void tearDown() {
        // The flag is static, so it is set back before the next test's start sets it again.
        Application.skipOpenVideoForTest = false;
        // Resets Parse and stops the server, which frees the fixed port so the next
        // Backend.restart can bind it again.
        Backend.end();
    }

    // ---- helpers, shared with layout.CodeSubmitRulesTest. open(): taps the row, runs the AdsActivity it
    // starts (no YouTube app: it closes at once), hands back its result and waits for the detail.

    public static MainActivity start(String email, String token, String tel, String birthday, String gender) throws Exception {
        // Comes first because the list wait at the end of this method needs a freshly seeded
        // server that is already answering.
        Backend.restart();
        // A fixed ANDROID_ID, so the device id the app reads is the same in every run.
        Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // Set before the activity is built, so the app sees it from its first screen on.
        Application.skipOpenVideoForTest = true;
        // a fresh process: the app keeps these lists in static fields
        ProductContent.clear();
        // Tests read ProductContent.ITEMS, ITEM_MAP and FavoriteContent.ITEMS directly, so entries
        // left from an earlier test would break index and lookup checks.
        FavoriteContent.clear();
        // logIn already saves the user; the setters below change that same object, and the second
        // save stores the profile.
        User user = Backend.logIn(email, token);
        user.setFirstname("Somchai");
        user.setLastname("Jaidee");
        user.setTelNo(tel);
        user.setBirthday(birthday);
        user.setGender(gender);
        // The first address is complete and is what the redeem location screen offers as option 1
        // ("99/1 ..."). The second is all blank, which the location test expects to trigger the
        // blank-address toast for option 2.
        user.setAddressItems("[{\"state\":\"Bangkok\",\"city\":\"Pathum Wan\",\"district\":\"Lumphini\",\"post_code\":\"10330\","
                + "\"home_no\":\"99/1\",\"road\":\"Phloen Chit\"},{\"state\":\"\",\"city\":\"\",\"district\":\"\",\"post_code\":\"\"}]");
        // Saved before the activity is built, so the profile is already in storage when the app
        // first reads it.
        user.save();
        // setup() runs create, start, postCreate, resume and visible, but network callbacks still
        // wait until the main looper is idled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // list() stays null until the list fragment has a view. Eight is the number of campaign
        // rows the tests expect from the seeded server.
        waitFor(() -> list(main) != null && list(main).getAdapter().getItemCount() == 8);
        return main;
    }

    /**
     * Unlike Backend.until, this moves the paused looper's clock on by 10 ms each round, so
     * delayed posts such as timers also run. For example, a one-second tick takes about 100
     * rounds. The 20 s limit is measured on the real clock. The condition is checked before any
     * idling. The timeout AssertionError is an Error, so the catch below does not wrap it; only
     * exceptions from the condition or the sleep are wrapped.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Fragment current(MainActivity main) {
        // The fragment shown in R.id.main_container, or null if none is attached; view and text
        // assume one that has a view and throw otherwise.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public static View view(MainActivity main, int id) {
        return current(main).getView().findViewById(id);
    }

    public static String text(MainActivity main, int id) {
        return ((TextView) view(main, id)).getText().toString();
    }

    static RecyclerView list(MainActivity main) {
        Fragment f = current(main);
        // Null both with no fragment and before the fragment's view exists, so polling conditions
        // can check for null before using the list.
        return f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.list);
    }

    static View row(MainActivity main, String title) {
        RecyclerView list = list(main);
        // The list is laid out in a 1080 x 20000 px box so every row is bound as a child; a
        // RecyclerView only creates children for rows that fit, and getChildAt would miss the
        // others.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        // Matches the exact title text; the first matching child wins, and a missing title fails
        // the test.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.text_product_list_title)).getText().toString().equals(title)) return list.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    static int heart(View button) {
        // The drawable the heart's background was created from, compared with icon_favorite or
        // icon_unfavorite to read its state.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    static int heart(MainActivity main, String title) {
        return heart(row(main, title).findViewById(R.id.button_list_favorite));
    }

    public static void open(MainActivity main, String title) {
        // A row tap starts AdsActivity instead of the detail; the detail appears only after
        // MainActivity receives the ad screen's result.
        row(main, title).performClick();
        Intent ads = Backend.nextStarted();
        // Built here because Robolectric only records started activities and does not run them.
        Activity activity = Robolectric.buildActivity(AdsActivity.class, ads).setup().get();
        assertTrue(activity.isFinishing());
        // Hands the ad screen's own result code back to MainActivity, as if that screen had
        // returned.
        shadowOf(main).receiveResult(ads, shadowOf(activity).getResultCode(), null);
        detail(main);
    }

    static void detail(MainActivity main) {
        // Done once the detail is resumed and one of its three end states shows (submit button,
        // not-available block or remaining-code text); which one appears depends on the campaign.
        waitFor(() -> current(main) instanceof CodeSubmitFragment && current(main).isResumed()
                && (view(main, R.id.btn_submit_coupon).getVisibility() == View.VISIBLE
                || view(main, R.id.container_not_available).getVisibility() == View.VISIBLE || text(main, R.id.text_remain_redeem_code).length() > 0));
    }

    public static void back(MainActivity main) {
        // Presses back only when away from the list, so calling this on the list just waits for it
        // to be resumed with all eight rows.
        if (!(current(main) instanceof ProductFragment)) main.onBackPressed();
        waitFor(() -> current(main) instanceof ProductFragment && current(main).isResumed() && list(main).getAdapter().getItemCount() == 8);
    }

    public static void focus(MainActivity main, View box) {
        box.requestFocus();
        // requestFocus alone does not set the activity's current focus under Robolectric, so the
        // shadow is told as well.
        shadowOf(main).setCurrentFocus(box);
    }

    public static MaterialDialog dialog() {
        // The latest dialog created, which may already be dismissed; this is why waitForDialog
        // also checks isShowing and the text.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void waitForDialog(String text) {
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getContentView() != null
                && dialog().getContentView().getText().toString().contains(text));
    }

    public static void press(DialogAction action) {
        // The idle runs whatever the action's callback posted before the next assertion.
        dialog().getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String campaign(String id, String key, String token) throws Exception {
        // Fetches the full campaign list as the given user and reads one field as a string; JSON
        // booleans come back as "true" or "false".
        for (JsonElement e : Backend.api("GET", "v1.4/campaign/get", token, null).getAsJsonArray("data"))
            if (e.getAsJsonObject().get("objectId").getAsString().equals(id)) return e.getAsJsonObject().get(key).getAsString();
        throw new AssertionError("no campaign " + id);
    }

    static int stock(String id) throws Exception {
        // Always asked as the demo user; after a redeem the tests expect 99 for c1 and 19 for c7.
        return Backend.api("GET", "v1.4/campaign/count-redeem/" + id, DEMO, null).get("data").getAsInt();
    }

    static Object store(String name) throws Exception {
        // Reads a named private field of the server's state by reflection, for values no API call
        // returns, such as video tokens and user answers.
        return Backend.field(Backend.store(), name);
    }

    // ---- the jobs

    @Test
    public void campaignListShowsRowsRefreshesAndBackAsksToClose() throws Exception {
        // In the seed, Free Coffee Sample (c3) starts as a favourite and Green Tea Latte (c1) does
        // not.
        assertEquals(R.drawable.icon_favorite, heart(main, "Free Coffee Sample"));
        assertEquals(R.drawable.icon_unfavorite, heart(main, "Green Tea Latte"));

        // Marks c1 as a favourite on the server without the app knowing, so only a refresh can
        // show it in the row.
        Backend.api("PUT", "v1.4/account/favorite-campaign/c1", DEMO, null);
        // The listener is taken from the layout's private mListener field and called directly,
        // because setRefreshing(true) alone does not call onRefresh.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(main, R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) Backend.field(swipe, "mListener")).onRefresh();
        waitFor(() -> !swipe.isRefreshing() && heart(main, "Green Tea Latte") == R.drawable.icon_favorite);

        // Back on the campaign list asks before closing; a positive answer finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.confirm_close_app_title), dialog().getTitleView().getText().toString());
        press(DialogAction.POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void heartAndUnheartFromListRowAndDetail() throws Exception {
        row(main, "Green Tea Latte").findViewById(R.id.button_list_favorite).performClick();
        waitFor(() -> heart(main, "Green Tea Latte") == R.drawable.icon_favorite);
        // Each toggle is checked on the server too, not only by the icon.
        assertEquals("true", campaign("c1", "is_favorite", DEMO));
        row(main, "Green Tea Latte").findViewById(R.id.button_list_favorite).performClick();
        waitFor(() -> heart(main, "Green Tea Latte") == R.drawable.icon_unfavorite);
        assertEquals("false", campaign("c1", "is_favorite", DEMO));

        open(main, "Free Coffee Sample");
        // c3 starts as a favourite, so tapping the heart in its detail removes it.
        view(main, R.id.button_favorite).performClick();
        waitFor(() -> heart(view(main, R.id.button_favorite)) == R.drawable.icon_unfavorite);
        assertEquals("false", campaign("c3", "is_favorite", DEMO));
    }

    @Test
    public void heartAnsweredAfterItsRowShowsAnotherCampaignMarksTheTappedOne() throws Exception {
        // The holder is kept because the test rebinds this same holder to another campaign before
        // the answer arrives.
        RecyclerView.ViewHolder holder = list(main).getChildViewHolder(row(main, "Green Tea Latte"));
        View button = holder.itemView.findViewById(R.id.button_list_favorite);
        button.performClick();
        // scrolled before the answer: the holder shows Free Coffee Sample now
        list(main).getAdapter().bindViewHolder(holder, ProductContent.ITEMS.indexOf(ProductContent.ITEM_MAP.get("c3")));
        // The answer must update c1, the campaign tapped, not c3, which the holder shows now; c3
        // was already a favourite, so its heart on the rebound button is filled too.
        waitFor(() -> ProductContent.ITEM_MAP.get("c1").isFavorite());
        assertTrue(ProductContent.ITEM_MAP.get("c3").isFavorite());
        assertEquals(R.drawable.icon_favorite, heart(button));
        assertEquals("true", campaign("c1", "is_favorite", DEMO));
    }

    @Test
    public void heartTappedTwiceBeforeItsAnswerStaysGiven() throws Exception {
        View button = row(main, "Green Tea Latte").findViewById(R.id.button_list_favorite);
        synchronized (Backend.store()) {  // both taps go out before either answer
            button.performClick();
            // Idling between the taps runs what the first tap posted before the second tap
            // happens.
            shadowOf(Looper.getMainLooper()).idle();
            button.performClick();
        }
        // Waits until every request is finished and its callback has run. Two quick taps still
        // leave c1 a favourite on both the client and the server.
        Backend.answered();
        assertTrue(ProductContent.ITEM_MAP.get("c1").isFavorite());
        assertEquals(R.drawable.icon_favorite, heart(button));
        assertEquals("true", campaign("c1", "is_favorite", DEMO));
    }

    @Test
    public void favouritesFollowHeartsOnBothListsUnheartRemovesRowOpens() throws Exception {
        row(main, "Green Tea Latte").findViewById(R.id.button_list_favorite).performClick();
        waitFor(() -> heart(main, "Green Tea Latte") == R.drawable.icon_favorite);
        ListView menu = (ListView) main.findViewById(R.id.sidebar_menu);
        // Sidebar position 3 opens favourites and position 1 opens the campaign list; favourites
        // holds two rows here, c3 from the seed and c1 just hearted.
        menu.performItemClick(null, 3, 3);
        waitFor(() -> current(main) instanceof FavoriteFragment && list(main).getAdapter().getItemCount() == 2);
        row(main, "Free Coffee Sample").performClick();
        // A favourites row starts the ad with that campaign's video id too, here c3's.
        assertEquals("adVideoC3xx", Backend.nextStarted().getStringExtra("youtubeID"));

        row(main, "Free Coffee Sample").findViewById(R.id.button_list_favorite).performClick();
        waitFor(() -> list(main).getAdapter().getItemCount() == 1);
        assertEquals("false", campaign("c3", "is_favorite", DEMO));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(main, R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) Backend.field(swipe, "mListener")).onRefresh();
        // Checked without waiting: right after onRefresh the removed row must not come back.
        assertEquals(1, list(main).getAdapter().getItemCount());

        row(main, "Green Tea Latte").findViewById(R.id.button_list_favorite).performClick();
        // Removing the last favourite empties the list; after switching to the campaign list and
        // back, the empty-state text must show.
        waitFor(() -> list(main).getAdapter().getItemCount() == 0);
        menu.performItemClick(null, 1, 1);
        waitFor(() -> current(main) instanceof ProductFragment && list(main).getAdapter().getItemCount() == 8);
        menu.performItemClick(null, 3, 3);
        waitFor(() -> current(main) instanceof FavoriteFragment && current(main).isResumed());
        assertEquals(View.VISIBLE, view(main, R.id.textview_no_item).getVisibility());
    }

    @Test
    public void unheartAnsweredAfterItsRowShowsAnotherFavouriteRemovesTheTappedOne() throws Exception {
        row(main, "Green Tea Latte").findViewById(R.id.button_list_favorite).performClick();
        waitFor(() -> heart(main, "Green Tea Latte") == R.drawable.icon_favorite);
        ((ListView) main.findViewById(R.id.sidebar_menu)).performItemClick(null, 3, 3);
        waitFor(() -> current(main) instanceof FavoriteFragment && list(main).getAdapter().getItemCount() == 2);
        RecyclerView.ViewHolder holder = list(main).getChildViewHolder(row(main, "Free Coffee Sample"));
        holder.itemView.findViewById(R.id.button_list_favorite).performClick();
        // scrolled before the answer: the holder shows the other favourite now
        list(main).getAdapter().bindViewHolder(holder, 1 - holder.getAdapterPosition());
        waitFor(() -> list(main).getAdapter().getItemCount() == 1);
        assertEquals("Green Tea Latte", FavoriteContent.ITEMS.get(0).getTitle());
        assertEquals("false", campaign("c3", "is_favorite", DEMO));
    }

    @Test
    public void openingCampaignPlaysAdCountsDownVerifiesWatchThenDetail() throws Exception {
        // With the YouTube app present the ad really plays, showing its countdown and skip button.
        Backend.installYouTube();
        row(main, "Green Tea Latte").performClick();
        Intent ads = Backend.nextStarted();
        assertEquals("adVideoC1xx", ads.getStringExtra("youtubeID"));
        AdsActivity activity = Robolectric.buildActivity(AdsActivity.class, ads).setup().get();
        TextView countdown = (TextView) activity.findViewById(R.id.textview_timer_countdown);
        // The count shown is read rather than assumed, and the next second must lower it by
        // exactly one.
        int shown = Integer.parseInt(countdown.getText().toString());  // the set-up may let the clock run a little
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_skip_video).getVisibility());
        assertEquals(String.valueOf(shown - 1), countdown.getText().toString());
        activity.onBackPressed();  // blocked until skip is available
        // Back does nothing while the skip button is still hidden.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        // After seven more seconds skip is offered and the countdown is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_skip_video).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textview_timer_countdown).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(22000));  // the stand-in's 30 s video ends
        waitFor(activity::isFinishing);
        // The server's videoTokens map is keyed by the token the ad intent carried; element 2 of
        // its entry must read "watched" once the app reports the full view.
        assertEquals("watched", ((String[]) ((Map<?, ?>) store("videoTokens")).get(ads.getStringExtra("videoToken")))[2]);

        shadowOf(main).receiveResult(ads, shadowOf(activity).getResultCode(), null);
        detail(main);
        assertEquals("Green Tea Latte", text(main, R.id.text_product_title));
    }

    @Test
    public void aScreenRebuiltWhileTheDetailLoadsIgnoresTheLateCount() throws Exception {
        row(main, "Green Tea Latte").performClick();
        Intent ads = Backend.nextStarted();
        Activity activity = Robolectric.buildActivity(AdsActivity.class, ads).setup().get();
        // Holding the store keeps the count answer back until the old screen is destroyed.
        synchronized (Backend.store()) {  // the count arrives after the rebuild
            shadowOf(main).receiveResult(ads, shadowOf(activity).getResultCode(), null);
            waitFor(() -> current(main) instanceof CodeSubmitFragment && main.findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE);
            // recreate destroys this MainActivity and builds a new one, which is read afterwards
            // through MainActivity.instance.
            main.recreate();
            waitFor(main::isDestroyed);
        }
        // Waits at least one more second so the late answer reaches the destroyed screen; the new
        // screen must still show its eight rows.
        long late = System.currentTimeMillis() + 1000;  // the count reaches the old screen meanwhile
        waitFor(() -> System.currentTimeMillis() > late && list(MainActivity.instance).getAdapter().getItemCount() == 8);
    }

    @Test
    public void redeemWithCodeThenSubmitMakesItUsedAndShowsResult() throws Exception {
        open(main, "Green Tea Latte");
        EditText code = (EditText) view(main, R.id.edt_code_input);
        focus(main, code);
        // Typed lowercase without a separator; the box shows it uppercased with a hyphen after
        // four characters.
        code.setText("bbbb2222");
        assertEquals("BBBB-2222", code.getText().toString());
        view(main, R.id.btn_verify_code).performClick();
        waitForDialog("Green Tea Latte");
        // Verifying a code leaves it unused; only submitting it later marks it used.
        assertEquals("unused", campaign("c1", "redeem_status", DEMO));
        press(DialogAction.POSITIVE);
        back(main);
        open(main, "Green Tea Latte");
        assertEquals(main.getString(R.string.text_submit_e_coupon), text(main, R.id.btn_submit_coupon));
        view(main, R.id.btn_submit_coupon).performClick();
        assertEquals(main.getString(R.string.confirm_use_right_title), dialog().getTitleView().getText().toString());
        press(DialogAction.POSITIVE);
        waitFor(() -> current(main) instanceof CodeResultFragment && current(main).isResumed());
        assertTrue(text(main, R.id.result_text).contains("BBBB-2222"));
        assertEquals("used", campaign("c1", "redeem_status", DEMO));
        // The redeem count for c1 is 99 after one use.
        assertEquals(99, stock("c1"));
    }

    @Test
    public void redeemWithQuestionsSendsEveryAnswer() throws Exception {
        open(main, "Crunchy Snack Survey");
        ViewGroup questions = (ViewGroup) view(main, R.id.container_question);
        ((ViewGroup) ((ViewGroup) questions.getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        ViewGroup multiple = (ViewGroup) ((ViewGroup) questions.getChildAt(1)).getChildAt(1);
        multiple.getChildAt(0).performClick();
        multiple.getChildAt(2).performClick();
        ((EditText) ((ViewGroup) questions.getChildAt(2)).getChildAt(1)).setText("Very crunchy");
        view(main, R.id.btn_verify_code).performClick();
        waitForDialog("Crunchy Snack Survey");
        assertEquals("unused", campaign("c2", "redeem_status", DEMO));  // the replacement checks every answer
    }

    @Test
    public void redeemLocationChecksTheChoiceAndPostalDeliveryAwaitsDelivery() throws Exception {
        open(main, "Sports Water Bottle");
        view(main, R.id.btn_submit_coupon).performClick();
        waitFor(() -> current(main) instanceof RedeemLocationFragment && current(main).isResumed());
        // Option 1 is the user's first stored address, and the campaign offers two custom
        // locations.
        assertTrue(text(main, R.id.text_redeem_location_option_1).startsWith("99/1"));
        assertEquals(2, ((ViewGroup) view(main, R.id.radio_group_custom_location)).getChildCount());
        assertEquals("Lumphini Park Run, 1 Dec, 6-10 am", text(main, R.id.textview_redeem_option_4_location_title));

        View submit = view(main, R.id.button_submit_redeem_location);
        submit.performClick();
        // Checked in order: nothing chosen, option 3 with no custom location chosen, then option 2
        // whose address is blank.
        assertEquals(main.getString(R.string.text_redeem_location_not_select_redeem_location), ShadowToast.getTextOfLatestToast());
        view(main, R.id.radio_redeem_location_option_3).performClick();
        submit.performClick();
        assertEquals(main.getString(R.string.text_redeem_location_not_select_custom_location), ShadowToast.getTextOfLatestToast());
        view(main, R.id.radio_redeem_location_option_2).performClick();
        submit.performClick();
        assertEquals(main.getString(R.string.text_redeem_location_text_address_2_is_blank), ShadowToast.getTextOfLatestToast());
        view(main, R.id.radio_redeem_location_option_1).performClick();
        submit.performClick();
        waitFor(() -> current(main) instanceof CodeResultFragment && current(main).isResumed());
        assertTrue(text(main, R.id.result_text).contains("to: 99/1"));
        assertEquals("awaiting_delivery", campaign("c7", "redeem_status", DEMO));
        // After one postal redeem, c7 awaits delivery and its count is 19.
        assertEquals(19, stock("c7"));
    }

    @Test
    public void leavingTheRedeemLocationBeforeItsAnswerKeepsTheRedeem() throws Exception {
        open(main, "Sports Water Bottle");
        view(main, R.id.btn_submit_coupon).performClick();
        waitFor(() -> current(main) instanceof RedeemLocationFragment && current(main).isResumed());
        view(main, R.id.radio_redeem_location_option_1).performClick();
        Fragment location = current(main);
        // The redeem request leaves, then the user goes back before the server answers.
        synchronized (Backend.store()) {  // the server answers after the user has left
            view(main, R.id.button_submit_redeem_location).performClick();
            waitFor(() -> main.findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE);
            main.onBackPressed();
            // Detached once getActivity returns null.
            waitFor(() -> location.getActivity() == null);
        }
        // The recent redeem is still stored for the user although the location screen is gone.
        waitFor(() -> !new App(main).getRecentRedeemUsed("demo@example.com").equals(""));
        assertTrue(current(main) instanceof CodeSubmitFragment);
        assertEquals("awaiting_delivery", campaign("c7", "redeem_status", DEMO));
    }

    @Test
    public void redeemWithoutCodeThenResultSharesOnFacebookAndCloses() throws Exception {
        open(main, "Free Coffee Sample");
        assertEquals(main.getString(R.string.text_submit_code), text(main, R.id.btn_submit_coupon));
        view(main, R.id.btn_submit_coupon).performClick();
        waitForDialog("Free Coffee Sample");
        assertEquals("unused", campaign("c3", "redeem_status", DEMO));
        press(DialogAction.POSITIVE);
        back(main);
        open(main, "Free Coffee Sample");
        view(main, R.id.btn_submit_coupon).performClick();
        press(DialogAction.POSITIVE);
        waitFor(() -> current(main) instanceof CodeResultFragment && current(main).isResumed());
        assertTrue(text(main, R.id.result_text).contains("Enjoy your Free Coffee Sample"));

        shadowOf(getApplication()).grantPermissions(android.Manifest.permission.INTERNET);  // granted at install
        shadowOf(getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");  // no Play services
        view(main, R.id.button_share_facebook).performClick();
        Intent share = Backend.nextStarted();  // the SDK's own FacebookActivity: answered here as Facebook would
        Bundle results = new Bundle();
        results.putString("post_id", "post-42");
        shadowOf(main).receiveResult(share, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(share, results, null));
        // The first seeded user's answers list on the server; the share is expected there with c3
        // and the returned post id.
        List<?> answers = (List<?>) Backend.field(((List<?>) store("users")).get(0), "answers");
        waitFor(() -> answers.toString().contains("{\"campaign\":\"c3\",\"post_id\":\"post-42\"}"));

        // Closing the result returns to the campaign list.
        view(main, R.id.button_close_result).performClick();
        waitFor(() -> current(main) instanceof ProductFragment);
    }

    @Test
    public void buyShowsTheServersMessage() throws Exception {
        open(main, "Premium Shampoo");
        // This campaign shows a purchase block instead of a code, and the text in the dialog comes
        // from the server's reply.
        assertEquals(View.VISIBLE, view(main, R.id.container_purchase_block).getVisibility());
        view(main, R.id.button_redeem_purchase).performClick();
        waitForDialog("Thank you for your order of Premium Shampoo");
    }
}

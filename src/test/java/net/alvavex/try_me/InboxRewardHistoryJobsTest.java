/*
 * Robolectric tests that drive MainActivity through the inbox, reward and redeem history screens
 * against the Backend test server, and then check both what the UI shows and what the server's own
 * API answers. Each test starts from setUp, which restarts Backend, fixes the device id, turns off
 * the opening video and empties the static content lists. Each test ends in tearDown. The helpers
 * log a seed user in, open a sidebar entry, lay a RecyclerView out so its rows exist, and tap
 * views while running the main looper. Tests that hold the Backend.store() lock use it to make the
 * server answer only after the user has navigated away.
 */
package net.alvavex.try_me;

import static net.alvavex.try_me.CampaignJobsTest.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import adapter.InboxRecyclerViewAdapter;
import adapter.RedeemHistoryRecyclerViewAdapter;
import layout.InboxFragment;
import layout.InboxNewsFragment;
import layout.ProductFragment;
import layout.RedeemHistoryFragment;
import layout.RewardFragment;
import layout.RewardLocationFragment;

import net.alvavex.try_me.model.HistoryContent;
import net.alvavex.try_me.model.InboxContent;
import net.alvavex.try_me.model.ProductContent;
import net.alvavex.try_me.model.RewardContent;
import net.alvavex.try_me.shared.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Inbox, rewards and redeem history in MainActivity, against the REST replacement. */
@RunWith(RobolectricTestRunner.class)
public class InboxRewardHistoryJobsTest {
    /**
     * The seed user's API token. main() logs in with it and api() sends it, so the server-side
     * checks read the same account that the activity uses.
     */
    private static final String TOKEN = "demo-token-0001";

    @Before
    public void setUp() throws Exception {
        // Restarting first gives every test the seed data again, because the deletes, claims and
        // redeems below change it.
        Backend.restart();
        // A fixed ANDROID_ID gives the app the same device id in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // skipOpenVideoForTest is static, so tearDown sets it back to false for other test
        // classes.
        Application.skipOpenVideoForTest = true;
        // a fresh process: the app keeps these lists in static fields
        InboxContent.clear();
        HistoryContent.clear();
        RewardContent.clear();
        // ProductContent is emptied as well, so the history tests can wait for the campaign list
        // that this activity's start fills, rather than one left by an earlier test.
        ProductContent.clear();
    }

    @After
    public void tearDown() {
        // Resetting the flag before Backend.end means it is restored even if ending the backend
        // throws.
        Application.skipOpenVideoForTest = false;
        Backend.end();
    }

    // ------------------------------------------------------------------ helpers

    /** MainActivity for a logged-in seed user holding the credits the start would have read. */
    private static MainActivity main(String email, String token, int credits) {
        // The credits are saved before the activity is built so that MainActivity starts from this
        // balance. Most tests use 120, which the sidebar and inbox header then show.
        User user = Backend.logIn(email, token);
        user.setCredits(credits);
        user.save();
        // setup() runs the activity through create, start and resume, so the fragment it opens is
        // attached when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void menu(MainActivity main, String title) {
        ListView menu = (ListView) main.findViewById(R.id.sidebar_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by their Menu title rather than by position, so a reordered
            // sidebar still works.
            if (title.equals(((Menu) menu.getItemAtPosition(i)).getTitle())) {
                menu.performItemClick(null, i, i);
                // The condition is already true, so this call is made only for what Backend.until
                // does besides checking, which gives the click's fragment change a chance to run.
                Backend.until(() -> true);
                return;
            }
        }
        // A title that no entry carries fails the test here instead of later with a null fragment.
        throw new AssertionError("no menu " + title);
    }

    /**
     * Returns the RecyclerView with this id inside the current fragment once its adapter holds at
     * least atLeast items. It then measures and lays the list out in a fixed 1080 by 4000 box so
     * that view holders exist, because findViewHolderForAdapterPosition gives null for rows that
     * are not laid out.
     */
    private static RecyclerView list(MainActivity main, int id, int atLeast) {
        final RecyclerView list = (RecyclerView) current(main).getView().findViewById(id);
        // The adapter fills from a server answer, so the count must be waited for. Callers that
        // need an exact count assert it themselves.
        Backend.until(() -> list.getAdapter().getItemCount() >= atLeast);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Lays the list out again before the lookup, because a delete or a pin leaves the holders
     * stale until the next layout. A position outside the laid-out rows would fail with a
     * NullPointerException on itemView.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Finds a row by its action string in the static InboxContent.ITEMS. The index is then used as
     * an adapter position, so this relies on the adapter listing ITEMS in the same order.
     */
    private static int inboxPosition(String action) {
        for (int i = 0; i < InboxContent.ITEMS.size(); i++) {
            if (InboxContent.ITEMS.get(i).getAction().equals(action)) return i;
        }
        throw new AssertionError("no inbox item " + action);
    }

    /** A tap; ButterKnife ignores a second tap until the main looper has run. */
    private static void click(View view) {
        // performClick returns true only when a click listener ran, so this assertion also catches
        // a view that has no listener.
        assertTrue(view.performClick());
        // Running the main looper's queued tasks also lets the UI updates posted by the click
        // happen before the caller reads any views.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity main, int id) {
        // Reads a TextView anywhere in the activity's hierarchy, such as the sidebar credit, the
        // inbox header or the toolbar title.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Taps a button whose request meets a proxy's error page, not JSON: the loading overlay must go. */
    private static void tapAgainstErrorPage(MainActivity main, View button, String path) throws Exception {
        // Requests to path are answered with a 502 error page from here on. The returned counter
        // counts those answers.
        AtomicInteger answered = Backend.page(path, 502);
        click(button);
        // Waiting for exactly one answer shows that the tap sent its request before the path is
        // released.
        Backend.until(() -> answered.get() == 1);
        // Later requests to path get normal answers again.
        Backend.noPage(path);
        // The overlay shown for the request must be hidden even though the answer was not JSON.
        Backend.until(() -> main.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
    }

    /** The MainActivity intent that a tap on an inbox notification for this action leads to. */
    private static Intent pushed(String action) {
        // Running SplashActivity with openInbox and an action imitates a tapped notification. The
        // intent it starts next is what the tests hand to MainActivity.
        Robolectric.buildActivity(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("openInbox", true).putExtra("action", action)).setup();
        return Backend.nextStarted();
    }

    /** What the replacement answers the user now (its own API). */
    private static String api(String path) throws Exception {
        // Asks the server directly with the seed token and returns the body as text, so tests can
        // check stored state with contains on the JSON.
        return Backend.api("GET", path, TOKEN, null).toString();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void inboxListsItemsOpensNewsClaimsPointsAnswersFeedbackAndDeletes() throws Exception {
        // 120 credits at the start: the claim below adds 20, which gives the 140 checked in the
        // header, the sidebar and the saved User.
        MainActivity main = main("demo@example.com", TOKEN, 120);
        // A pending notification count that opening the inbox must reset to 0.
        Application.instance.countNotification = 3;
        menu(main, main.getString(R.string.menu_inbox));
        assertTrue(current(main) instanceof InboxFragment);
        assertEquals(0, Application.instance.countNotification);
        // The seed inbox holds six items: news n1 and n2, points p1 and p2, and feedback c1 and
        // c3.
        RecyclerView list = list(main, R.id.list_inbox, 6);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("120", text(main, R.id.textview_summary_point));

        // a point item: its points once, in the inbox header and the sidebar, then its dialog
        View point = row(list, inboxPosition("point:p1"));
        click(point.findViewById(R.id.button_inbox_item_receive_point));
        // The dialog appears only after the server has answered the claim.
        Backend.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Welcome gift: 20 points", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_dialog_point_message)).getText().toString());
        assertEquals("140", text(main, R.id.textview_summary_point));
        assertEquals("140", text(main, R.id.sidebar_credit_remain));
        // A fresh User read from the activity shows that the new balance was saved, not only
        // displayed.
        assertEquals(140, new User(main).getCredits());
        ShadowDialog.getLatestDialog().findViewById(R.id.close_inbox_dialog).performClick();

        // a feedback item: the answer goes to the replacement, the row turns read
        final View feedback = row(list, inboxPosition("feedback:c1"));
        click(feedback.findViewById(R.id.button_inbox_item_feedback_response));
        // The feedback button opens a dialog with a rating bar and a comment box. The rating of 4
        // and the comment are what submit sends.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar_feedback)).setRating(4);
        ((EditText) dialog.findViewById(R.id.edittext_feedback_comment)).setText("Tasty");
        dialog.findViewById(R.id.button_feedback_submit).performClick();
        // The feedback balloon going away shows that the server accepted the answer and the row is
        // now read.
        Backend.until(() -> feedback.findViewById(R.id.balloon_inbox_feedback).getVisibility() == View.GONE);
        // The server's inbox JSON must list c1 as read. The exact field order of that JSON is part
        // of this check.
        assertTrue(api("v1.4/inbox/get").contains("\"action\":\"feedback:c1\",\"message\":\"How did you like the Green Tea Latte?\",\"is_read\":\"read\""));

        // swipe left pins the row, its Delete removes it on the replacement and in the list
        InboxRecyclerViewAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), InboxRecyclerViewAdapter.class);
        int p2 = inboxPosition("point:p2");
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(p2);
        // performAction applies the swipe result. The next assertion checks that the ITEMS entry
        // is now pinned.
        adapter.onSwipeItem(holder, p2, 2).performAction();
        assertTrue(InboxContent.ITEMS.get(p2).isPinned());
        // row() lays the list out again so the pinned state is bound before Delete is tapped.
        row(list, p2).findViewById(R.id.button_delete).performClick();
        // Six items minus the deleted one leaves five once the server has answered.
        Backend.until(() -> InboxContent.ITEMS.size() == 5);
        assertFalse(api("v1.4/inbox/get").contains("point:p2"));

        // a news item opens its page, with the token
        View news = row(list, inboxPosition("news:n1"));
        // Tapping the row body, not one of its buttons, opens the news page.
        news.findViewById(R.id.container).performClick();
        Backend.until(() -> current(main) instanceof InboxNewsFragment);
        WebView page = (WebView) current(main).getView().findViewById(R.id.webview_inbox_news);
        // The news id n1 in the URL is the part of the action after "news:".
        assertEquals(Application.SERVICE_URL + "v1.4/news/view/n1", shadowOf(page).getLastLoadedUrl());
        assertEquals(TOKEN, shadowOf(page).getLastAdditionalHttpHeaders().get("X-API-Token"));
        assertEquals("Welcome to Try Me!", text(main, R.id.toolbar_title));
    }

    @Test
    public void inboxDeletesRemoveTheirOwnRowsAndAnErrorPageEndsEachWait() throws Exception {
        MainActivity main = main("demo@example.com", TOKEN, 120);
        menu(main, main.getString(R.string.menu_inbox));
        RecyclerView list = list(main, R.id.list_inbox, 6);
        // Both buttons are taken before either tap. After the first delete, the second button's
        // holder still has its old binding, so this checks that each delete removes its own item
        // and not whatever now sits at the old position.
        View lower = row(list, inboxPosition("news:n2")).findViewById(R.id.button_delete);
        View higher = row(list, inboxPosition("point:p2")).findViewById(R.id.button_delete);
        lower.performClick();
        Backend.until(() -> InboxContent.ITEMS.size() == 5);  // answered before the rows are laid out again
        higher.performClick();
        Backend.until(() -> InboxContent.ITEMS.size() == 4);
        // n2 and p2 are gone, and the other four remain.
        assertEquals("[news:n1, point:p1, feedback:c1, feedback:c3]",
                InboxContent.ITEMS.stream().map(InboxContent.InboxItem::getAction).collect(Collectors.toList()).toString());

        // Each of the three request kinds (news delete, point claim and feedback send) meets a 502
        // page and must still hide the loading overlay.
        tapAgainstErrorPage(main, row(list, inboxPosition("news:n1")).findViewById(R.id.button_delete), "v1.4/news/delete/");
        tapAgainstErrorPage(main, row(list, inboxPosition("point:p1")).findViewById(R.id.button_inbox_item_receive_point), "v1.3/account/get-point");
        click(row(list, inboxPosition("feedback:c1")).findViewById(R.id.button_inbox_item_feedback_response));
        tapAgainstErrorPage(main, ShadowDialog.getLatestDialog().findViewById(R.id.button_feedback_submit), "v1.3/feedback/send");
        // None of the failed requests removed an item, so four remain.
        assertEquals(4, InboxContent.ITEMS.size());
    }

    @Test
    public void notificationOpensTheInboxOnItsNewsItem() {
        Backend.logIn("demo@example.com", TOKEN);
        // These are the extras that a notification tap carries.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("openInbox", true).putExtra("action", "news:n2");
        Robolectric.buildActivity(SplashActivity.class, push).setup();
        Intent next = Backend.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from the intent that SplashActivity started is what carries the
        // push into the app.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Backend.until(() -> current(main) instanceof InboxNewsFragment);
        WebView page = (WebView) current(main).getView().findViewById(R.id.webview_inbox_news);
        assertEquals(Application.SERVICE_URL + "v1.4/news/view/n2", shadowOf(page).getLastLoadedUrl());
        assertEquals("New campaigns this week", text(main, R.id.toolbar_title));
        // After the item is opened, the push state is cleared, so it is not acted on a second
        // time.
        assertFalse(Application.instance.isOpenInbox);
        assertEquals("", Application.instance.pushAction);
        // back leads to the inbox
        main.onBackPressed();
        Backend.until(() -> current(main) instanceof InboxFragment);
    }

    @Test
    public void aPushForAnItemNotInTheInboxOrAnInboxLeftBeforeItLoadedOpensNoItem() throws Exception {
        Backend.logIn("demo@example.com", TOKEN);
        // back before the inbox has loaded (the server answers late): the campaign list stays
        Intent next = pushed("news:n2");
        final MainActivity left;
        // While this thread holds the store lock, the server cannot answer, so the inbox request
        // is still pending when back is pressed.
        synchronized (Backend.store()) {
            left = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            Backend.until(() -> current(left) instanceof InboxFragment);
            Fragment inbox = current(left);
            left.onBackPressed();
            // CampaignJobsTest.waitFor is used here instead of Backend.until while the lock is
            // held. A null getActivity shows the inbox fragment is detached.
            CampaignJobsTest.waitFor(() -> inbox.getActivity() == null);
        }
        // Once the lock is released, the late answer fills all six items and clears pushAction.
        // The activity must still stay on the campaign list and not open n2.
        Backend.until(() -> InboxContent.ITEMS.size() == 6 && "".equals(Application.instance.pushAction));
        assertTrue(current(left) instanceof ProductFragment);

        // an item deleted since the push was sent: the inbox shows its list
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, pushed("news:n9")).setup().get();
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) current(main).getView().findViewById(R.id.swipe_inbox);
        // Both conditions together show that the load and the lookup for n9 have finished.
        Backend.until(() -> "".equals(Application.instance.pushAction) && !swipe.isRefreshing());
        assertTrue(current(main) instanceof InboxFragment);
        // The list is shown whole instead of an item page.
        assertEquals(6, list(main, R.id.list_inbox, 6).getAdapter().getItemCount());
    }

    @Test
    public void anErrorPageInsteadOfTheInboxStopsTheSpinnerWithAMessage() throws Exception {
        MainActivity main = main("demo@example.com", TOKEN, 120);
        menu(main, main.getString(R.string.menu_inbox));
        list(main, R.id.list_inbox, 6);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) current(main).getView().findViewById(R.id.swipe_inbox);
        // The first load must finish before the refresh, otherwise the spinner check below could
        // see the first request.
        Backend.until(() -> !swipe.isRefreshing());
        Backend.page("v1.4/inbox/get", 502);
        ((SwipeRefreshLayout.OnRefreshListener) Backend.field(swipe, "mListener")).onRefresh();
        Backend.until(() -> main.getString(R.string.cannot_connect_server).equals(ShadowToast.getTextOfLatestToast()));
        // The spinner stops even though the answer was an error page.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void rewardIsUsedAtItsEventLocationAndItsPointsLeaveTheCredits() throws Exception {
        // 120 credits and the 100-point reward in row 1 leave 20 after use.
        MainActivity main = main("demo@example.com", TOKEN, 120);
        menu(main, main.getString(R.string.menu_reward));
        assertTrue(current(main) instanceof RewardFragment);
        RecyclerView list = list(main, R.id.list_reward, 3);
        // Rows are read by position, so the server's seed order matters: row 1 is the Movie
        // Ticket.
        assertEquals("Movie Ticket", ((TextView) row(list, 1).findViewById(R.id.textview_reward_title)).getText().toString());

        // the toolbar's info link
        main.findViewById(R.id.toolbar_right_link).performClick();
        // This start is read from the activity's shadow rather than from Backend.nextStarted.
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("reward", info.getStringExtra("info"));

        click(row(list, 1).findViewById(R.id.button_use_point));
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming opens the location picker. The balance is checked only after a location is
        // submitted.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        Backend.until(() -> current(main) instanceof RewardLocationFragment);
        View location = current(main).getView();
        // Only the locations this reward offers are visible: option 1 is hidden, and option 4
        // shows the event location.
        assertEquals(View.GONE, location.findViewById(R.id.radio_redeem_location_option_1).getVisibility());
        assertEquals(View.VISIBLE, location.findViewById(R.id.radio_redeem_location_option_4).getVisibility());
        assertEquals("Try Me booth, CentralWorld, every weekend",
                ((TextView) location.findViewById(R.id.textview_redeem_option_4_location_title)).getText().toString());

        click(location.findViewById(R.id.radio_redeem_location_option_4));
        click(location.findViewById(R.id.button_submit_redeem_location));
        // An accepted submit returns to the reward list.
        Backend.until(() -> current(main) instanceof RewardFragment);
        assertEquals("20", text(main, R.id.sidebar_credit_remain));
        assertEquals(20, new User(main).getCredits());
        // The server also holds 20, so the balance did not change only on the device.
        assertTrue(api("v1.4/account/profile").contains("\"credits\":20"));
    }

    @Test
    public void leavingTheRewardLocationBeforeItsAnswerKeepsTheNewBalance() throws Exception {
        MainActivity main = main("demo@example.com", TOKEN, 120);
        menu(main, main.getString(R.string.menu_reward));
        click(row(list(main, R.id.list_reward, 3), 1).findViewById(R.id.button_use_point));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Backend.until(() -> current(main) instanceof RewardLocationFragment);
        click(current(main).getView().findViewById(R.id.radio_redeem_location_option_4));
        synchronized (Backend.store()) {  // the server answers after the user has left
            click(current(main).getView().findViewById(R.id.button_submit_redeem_location));
            // The visible overlay shows that the request was sent before back is pressed.
            Backend.until(() -> main.findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE);
            Fragment location = current(main);
            main.onBackPressed();
            CampaignJobsTest.waitFor(() -> location.getActivity() == null);
        }
        // After the lock is released, the late answer still saves 120 minus 100 as the credits.
        Backend.until(() -> new User(main).getCredits() == 20);
        assertTrue(current(main) instanceof RewardFragment);
        // The overlay is hidden even though the fragment that showed it is gone.
        assertEquals(View.GONE, main.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void redeemHistoryListsOpensThroughTheAdAndDeletes() throws Exception {
        Backend.installYouTube();
        MainActivity main = main("demo@example.com", TOKEN, 120);
        Backend.until(() -> ProductContent.ITEMS.size() > 0);  // the campaign list the start opened
        menu(main, main.getString(R.string.menu_redeem));
        assertTrue(current(main) instanceof RedeemHistoryFragment);
        RecyclerView list = list(main, R.id.list, 1);
        View row = row(list, 0);
        // The seed history has one row: the Toothpaste Trial campaign, marked as used.
        assertEquals("Toothpaste Trial", ((TextView) row.findViewById(R.id.text_redeem_history_product_title)).getText().toString());
        assertEquals(main.getString(R.string.text_redeem_status_used), ((TextView) row.findViewById(R.id.text_redeem_history_redeem_status)).getText().toString());

        row.findViewById(R.id.container).performClick();
        // Tapping a history row starts AdsActivity for that row's campaign.
        Intent ads = Backend.nextStarted();
        assertEquals(AdsActivity.class.getName(), ads.getComponent().getClassName());
        assertEquals("tryToday001", ads.getStringExtra("youtubeID"));  // c8 has no ad of its own

        RedeemHistoryRecyclerViewAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(list.getAdapter(), RedeemHistoryRecyclerViewAdapter.class);
        // The same swipe-then-delete path as the inbox, here for the only history row.
        adapter.onSwipeItem(list.findViewHolderForAdapterPosition(0), 0, 2).performAction();
        assertTrue(HistoryContent.ITEMS.get(0).isPinned());
        row(list, 0).findViewById(R.id.button_delete).performClick();
        Backend.until(() -> HistoryContent.ITEMS.isEmpty());
        // With no rows left, the empty-history text is shown.
        assertEquals(View.VISIBLE, current(main).getView().findViewById(R.id.text_no_redeem_history).getVisibility());
        assertTrue(api("v1.4/campaign/get-redeem-history").contains("\"data\":[]"));
    }

    @Test
    public void historyDeletesRemoveTheirOwnRowsAndAnErrorPageEndsTheWait() throws Exception {
        Backend.api("POST", "v1.4/campaign/verify-redeem/c3", TOKEN, "{}");  // a second row, above Toothpaste Trial
        MainActivity main = main("demo@example.com", TOKEN, 120);
        menu(main, main.getString(R.string.menu_redeem));
        RecyclerView list = list(main, R.id.list, 2);
        View lower = row(list, 0).findViewById(R.id.button_delete), higher = row(list, 1).findViewById(R.id.button_delete);
        // A failed delete comes first: the error page answers, the overlay goes and both rows
        // stay.
        tapAgainstErrorPage(main, lower, "v1.4/campaign/delete-redeem-history/");
        assertEquals(2, HistoryContent.ITEMS.size());

        // The same captured button is tapped again, now with normal answers.
        lower.performClick();
        Backend.until(() -> HistoryContent.ITEMS.size() == 1);  // answered before the rows are laid out again
        // higher was bound at position 1. After the first delete it must still remove its own
        // item, which leaves none.
        higher.performClick();
        Backend.until(() -> HistoryContent.ITEMS.isEmpty());
        assertTrue(api("v1.4/campaign/get-redeem-history").contains("\"data\":[]"));
    }

    @Test
    public void historyRowOfACampaignNoLongerListedFetchesIt() {
        MainActivity main = main("demo@example.com", TOKEN, 120);
        Backend.until(() -> ProductContent.ITEMS.size() > 0);
        // Removing c8 from both the list and the map leaves the history row's campaign unknown on
        // the device, so opening it must fetch the campaign from the server.
        ProductContent.ITEMS.remove(ProductContent.ITEM_MAP.remove("c8"));
        menu(main, main.getString(R.string.menu_redeem));
        RecyclerView list = list(main, R.id.list, 1);
        row(list, 0).findViewById(R.id.container).performClick();
        Intent ads = Backend.nextStarted();
        assertEquals(AdsActivity.class.getName(), ads.getComponent().getClassName());
        // A videoToken extra on the started AdsActivity shows that the fetched campaign was used.
        assertNotNull(ads.getStringExtra("videoToken"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void inboxRowsFollowTheirTypeAndReadStateAndPointsAreClaimedOnce() throws Exception {
        final MainActivity main = main("demo@example.com", TOKEN, 120);
        menu(main, main.getString(R.string.menu_inbox));
        RecyclerView list = list(main, R.id.list_inbox, 6);
        // Each action prefix (news, point and feedback) selects its own view holder class.
        assertTrue(list.findViewHolderForAdapterPosition(inboxPosition("news:n1")) instanceof InboxRecyclerViewAdapter.NewsViewHolder);
        assertTrue(list.findViewHolderForAdapterPosition(inboxPosition("point:p1")) instanceof InboxRecyclerViewAdapter.PointViewHolder);
        assertTrue(list.findViewHolderForAdapterPosition(inboxPosition("feedback:c3")) instanceof InboxRecyclerViewAdapter.FeedbackViewHolder);
        // n1 is unread and shows its balloon, while n2 is already read and hides it.
        assertEquals(View.VISIBLE, row(list, inboxPosition("news:n1")).findViewById(R.id.balloon_inbox_news).getVisibility());
        assertEquals(View.GONE, row(list, inboxPosition("news:n2")).findViewById(R.id.balloon_inbox_news).getVisibility());

        View point = row(list, inboxPosition("point:p1"));
        click(point.findViewById(R.id.button_inbox_item_receive_point));
        Backend.until(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(View.GONE, point.findViewById(R.id.balloon_inbox_point).getVisibility());
        // Resetting ShadowDialog makes getLatestDialog null, so the null check below shows that
        // the second tap opened no dialog.
        ShadowDialog.reset();
        click(point.findViewById(R.id.button_inbox_item_receive_point));  // a read row ignores the tap
        Backend.until(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        // The credits stay at 140: 120 plus one 20-point claim, not two.
        assertEquals(140, new User(main).getCredits());
        assertTrue(api("v1.4/account/profile").contains("\"credits\":140"));

        // reloading keeps one row per action
        main.onBackPressed();
        menu(main, main.getString(R.string.menu_inbox));
        list(main, R.id.list_inbox, 6);
        Backend.until(() -> !((android.support.v4.widget.SwipeRefreshLayout) current(main).getView().findViewById(R.id.swipe_inbox)).isRefreshing());
        // The reload replaces the items instead of adding to them, so there are six and not
        // twelve.
        assertEquals(6, InboxContent.ITEMS.size());
    }

    @Test
    public void aRewardNeedsCreditsAtLeastItsPointsAndTheServerHasTheLastWord() throws Exception {
        // 100 credits here: the 100-point reward is usable, the 500-point one is not
        MainActivity main = main("poor@example.com", "poor-token-0003", 100);
        menu(main, main.getString(R.string.menu_reward));
        RecyclerView list = list(main, R.id.list_reward, 3);
        // The button is enabled when the credits reach the reward's points: row 1 needs 100 of the
        // 100 held, and row 2 needs 500.
        assertTrue(row(list, 1).findViewById(R.id.button_use_point).isEnabled());
        assertFalse(row(list, 2).findViewById(R.id.button_use_point).isEnabled());
        // A reward the user cannot afford shows the not-enough text on its disabled button.
        assertEquals(main.getString(R.string.reward_point_not_enough), ((TextView) row(list, 2).findViewById(R.id.button_use_point)).getText().toString());

        // the replacement holds 10: it refuses with a message and the list returns
        click(row(list, 1).findViewById(R.id.button_use_point));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Backend.until(() -> current(main) instanceof RewardLocationFragment);
        click(current(main).getView().findViewById(R.id.radio_redeem_location_option_4));
        click(current(main).getView().findViewById(R.id.button_submit_redeem_location));
        // The server checks its own balance of 10 against the 100 points, refuses, and its message
        // is shown as a toast.
        Backend.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("You do not have enough points"));
        Backend.until(() -> current(main) instanceof RewardFragment);
        // The server's balance stays at 10.
        assertTrue(Backend.api("GET", "v1.4/account/profile", "poor-token-0003", null).toString().contains("\"credits\":10"));
    }

    @Test
    public void anEmptyRedeemHistoryShowsItsText() {
        // The seed history of this user is empty.
        MainActivity main = main("poor@example.com", "poor-token-0003", 10);
        menu(main, main.getString(R.string.menu_redeem));
        final View view = current(main).getView();
        Backend.until(() -> view.findViewById(R.id.text_no_redeem_history).getVisibility() == View.VISIBLE);
        // The list and its title are both hidden while the empty text shows.
        assertEquals(View.GONE, view.findViewById(R.id.list).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.list_title).getVisibility());
    }
}

/*
 * Runs the account screens end to end under Robolectric against Backend, which every test restarts
 * and ends. The first group covers registering by email or Facebook, logging in, resetting a
 * password, a first profile through the tutorial video and help page to MainActivity, editing the
 * profile from the drawer, and opening the info page. The second group checks the form rules: the
 * first missing field toasted in a fixed order, the chained address spinners and login refusals.
 * Helpers click, type and pick, then settle the paused main looper so posted work and layout run,
 * while Backend.until and answered wait for server replies. Results are read from the UI, the
 * stored User, the server API and, by reflection, the backend's memory; two shadows stand in for
 * Analytics sends and Facebook Graph requests.
 */
package net.alvavex.try_me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import layout.ForgotPasswordFragment;
import layout.LoginFragment;
import layout.RegisterFragment;
import layout.UpdateProfileFragment;
import layout.WelcomeFragment;

import net.alvavex.try_me.shared.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: register, log in, forgot password, Facebook, update profile, info page. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts with Backend.restart and ends with Backend.end, so the backend's life
        // matches the test's.
        Backend.restart();
    }

    @After
    public void tearDown() throws Exception {
        // The static flag and the system property outlive the test's Application, so they are
        // reset here, whatever the test set.
        Application.skipOpenVideoForTest = false;
        // Only the drawer test sets this property; clearing it keeps later tests on Robolectric's
        // default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        Backend.end();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void registerByEmailCreatesAccountWithSurveyThenWelcome() throws Exception {
        // Registers a new email through the whole form, then reads the created account back from
        // the server.
        AccountActivity a = start();
        click(a, R.id.btn_open_register);
        fillRegister(a, "new@example.com");
        EditText idCard = (EditText) a.findViewById(R.id.input_register_id_card_no);
        // The first five digits arrive in one insert, as a paste would.
        type(idCard, 0, "10377");
        // Each character goes in at the field's current cursor, so it lands wherever the field's
        // formatting has left that cursor.
        for (char c : "000999".toCharArray()) {
            idCard.getText().insert(idCard.getSelectionStart(), String.valueOf(c));
        }
        // The start pasted, a doubled 7 taken away, the rest typed, the forgotten second digit
        // put in after the first; a 14th digit is refused.
        idCard.getText().delete(5, 6);
        type(idCard, idCard.length(), "9");
        type(idCard, idCard.length(), "9");
        type(idCard, 1, "1");
        type(idCard, idCard.length(), "7");
        // Choice 1 reveals the referrer box (the rules test checks this), so the referrer is
        // filled only after this click.
        click(a, R.id.checkbox_survey_choice_1);
        set(a, R.id.edittext_register_referrer, "TRYDEMO1");
        click(a, R.id.checkbox_survey_choice_3);
        click(a, R.id.btn_submit_register);

        // Registration answers asynchronously; until polls for the welcome screen.
        Backend.until(() -> shown(a) instanceof WelcomeFragment);
        assertTrue(dialogText().startsWith("Registration complete"));
        // The questionnaire is sent on its own and awaited separately. The answers are stored as
        // the ids of the ticked choices, 1 and 3.
        Backend.until(() -> serverUser("new@example.com", "answers").contains("[\"1\",\"3\"]"));
        // Logs in through the API to read back what the form sent.
        String jwt = Backend.api("POST", "v1.4/oauth", null, "email=new%40example.com&password=secret99").getAsJsonObject("data").get("jwt").getAsString();
        JsonObject profile = Backend.api("GET", "v1.4/account/profile", jwt, null).getAsJsonObject("data");
        assertEquals("TRYDEMO1", profile.get("referrer").getAsString());
        // The date chosen in pickBirthday.
        assertEquals("1995-03-07", profile.get("birthday").getAsString());
        // In digits: 10377 pasted and 000999 typed give 10377000999. Dropping one 7 leaves
        // 1037000999, and two 9s make 103700099999. A 1 after the first digit gives 1103700099999,
        // thirteen digits, so the final 7 is refused.
        assertEquals("1103700099999", profile.get("id_card").getAsString());
        // The postal code that the address spinners filled in.
        assertEquals("10200", profile.getAsJsonArray("address").get(0).getAsJsonObject().get("post_code").getAsString());
    }

    /** The questionnaire answered by an error page, once as a success (200) and once as a failure (500). */
    @Test
    public void registrationOutlivesAQuestionnaireAnsweredByAPage() throws Exception {
        // Two rounds, each with its own email address, so the second registration cannot collide
        // with the first.
        for (int code : new int[] {200, 500}) {
            // The questionnaire endpoint now answers with a page instead of its usual reply,
            // carrying this status.
            Backend.page("v1.4/questionnaires", code);
            AccountActivity a = start();
            click(a, R.id.btn_open_register);
            fillRegister(a, "page" + code + "@example.com");
            click(a, R.id.checkbox_survey_choice_2);
            click(a, R.id.btn_submit_register);
            Backend.until(() -> shown(a) instanceof WelcomeFragment);
            // Waits for every outstanding reply and its callback, so an error in handling the page
            // surfaces within this round.
            answered();
            // Restores normal answers before the next round and before later tests.
            Backend.noPage("v1.4/questionnaires");
        }
    }

    @Test
    public void loginByEmailReadsProfileCountsInboxAndOpensMain() throws Exception {
        AccountActivity a = start();
        click(a, R.id.textview_open_login);
        set(a, R.id.input_login_email, "demo@example.com");
        set(a, R.id.input_login_password, "secret123");
        click(a, R.id.btn_submit_login);

        // nextStarted gives the next started activity's intent: the login ends by starting
        // MainActivity and finishing the account screen.
        assertEquals(MainActivity.class.getName(), Backend.nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
        User user = new User(a);
        assertTrue(user.getIsLogin());
        assertEquals("demo-token-0001", user.getToken());
        assertEquals("Somchai Jaidee", user.getDisplayName());
        assertEquals(2, user.getAddressItems().size());
        // Counts the server's un_read inbox items to compare with the app's notification count.
        int unread = 0;
        for (com.google.gson.JsonElement item : Backend.api("GET", "v1.4/inbox/get", "demo-token-0001", null).getAsJsonArray("data")) {
            unread += item.getAsJsonObject().get("is_read").getAsString().equals("un_read") ? 1 : 0;
        }
        assertTrue(unread > 0);
        assertEquals(unread, Application.instance.countNotification);
        // The toast greets the user by first name.
        assertEquals("Welcome back, Somchai", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordRefusesUnknownEmailThenSendsForKnownAndShowsLogin() {
        AccountActivity a = start();
        click(a, R.id.textview_open_login);
        // Forgot password is reached from the login screen.
        click(a, R.id.btn_forgot_password);
        assertTrue(shown(a) instanceof ForgotPasswordFragment);

        set(a, R.id.input_forgot_password_email, "nobody@example.com");
        click(a, R.id.btn_submit_forgot_password);
        Backend.until(() -> ShadowDialog.getLatestDialog() != null);
        // An unknown email is refused in a dialog, and the screen stays where it was.
        assertEquals("No account uses this email", dialogText());
        assertTrue(shown(a) instanceof ForgotPasswordFragment);

        set(a, R.id.input_forgot_password_email, "demo@example.com");
        click(a, R.id.btn_submit_forgot_password);
        // A known email returns to the login screen with a toast.
        Backend.until(() -> shown(a) instanceof LoginFragment);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We have sent a link"));
    }

    /** Each answer lands after its screen's activity is gone; the requests still did their work. */
    @Test
    public void answersLandingAfterTheActivityIsGoneAreDropped() throws Exception {
        // Each round builds its own controller, submits, and destroys the activity before the
        // reply is handled, then checks what the request did on the server.
        ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup();
        click(c.get(), R.id.textview_open_login);
        click(c.get(), R.id.btn_forgot_password);
        set(c.get(), R.id.input_forgot_password_email, "demo@example.com");
        leave(c, R.id.btn_submit_forgot_password);

        c = Robolectric.buildActivity(AccountActivity.class).setup();
        click(c.get(), R.id.btn_open_register);
        fillRegister(c.get(), "gone@example.com");
        click(c.get(), R.id.checkbox_survey_choice_2);
        leave(c, R.id.btn_submit_register);
        // The questionnaire reached the server even though the screen that sent it was gone.
        assertTrue(serverUser("gone@example.com", "answers").contains("[\"2\"]"));

        // Gives the app a logged-in Facebook account before the screen opens.
        Backend.logIn("fb@example.com", "fb-token-0002");
        c = Robolectric.buildActivity(AccountActivity.class).setup();
        // true takes the first-profile path, which opens the profile editor.
        c.get().onLoginFacebookSuccess(true);
        settle();
        set(c.get(), R.id.input_update_profile_firstname, "Malee");
        set(c.get(), R.id.input_update_profile_lastname, "Facebook");
        set(c.get(), R.id.input_update_profile_tel_no, "0822222222");
        set(c.get(), R.id.input_update_profile_birthday, "1992-01-31");
        fillAddress(c.get().findViewById(R.id.container_update_profile_address_1));
        leave(c, R.id.btn_submit_update_profile);
        // The profile update arrived even though its screen was destroyed first.
        assertEquals("0822222222", Backend.api("GET", "v1.4/account/profile", "fb-token-0002", null).getAsJsonObject("data").get("phone_number").getAsString());
    }

    /** The form's Facebook variant, given the Graph object as WelcomeFragment does on "redirect". */
    @Test
    public void facebookRegistrationSendsIdAndVerifiedAndCreatesAccount() throws Exception {
        AccountActivity a = start();
        // The Graph object as WelcomeFragment would pass it, here with gender and verified
        // present.
        facebookForm(a, "{\"id\":\"100000000000077\",\"name\":\"Kanya Test\",\"first_name\":\"Kanya\","
                + "\"last_name\":\"Test\",\"email\":\"kanya@example.com\",\"gender\":\"female\",\"verified\":\"true\"}");
        // The email comes from the Graph data.
        assertEquals("kanya@example.com", ((EditText) a.findViewById(R.id.input_register_email)).getText().toString());
        // The Facebook form hides the password fields.
        assertEquals(View.GONE, a.findViewById(R.id.container_password).getVisibility());
        set(a, R.id.input_register_tel_no, "0811111111");
        pickBirthday(a);
        fillAddress(a.findViewById(R.id.container_register_address_1));
        click(a, R.id.checkbox_agree);
        click(a, R.id.btn_submit_register);

        Backend.until(() -> shown(a) instanceof WelcomeFragment);
        // A Facebook login with the same id reports is_first true; the first-profile test shows it
        // turns false once that flow is done.
        JsonObject login = Backend.api("POST", "v1.4/oauth/facebook", null, "{\"id\":\"100000000000077\",\"verified\":\"true\"}");
        assertTrue(login.getAsJsonObject("data").get("is_first").getAsBoolean());
        // The gender came from the Graph data, since the form never set it.
        assertEquals("female", serverUser("kanya@example.com", "gender"));
    }

    /**
     * Builds the Facebook variant of the form with the Graph data and swaps it into
     * login_container, skipping WelcomeFragment.
     */
    private static void facebookForm(AccountActivity a, String graph) throws Exception {
        RegisterFragment register = RegisterFragment.newInstance(true);
        register.setInitData(new JSONObject(graph));
        a.getSupportFragmentManager().beginTransaction().replace(R.id.login_container, register).commit();
        settle();
    }

    /** Facebook often leaves out gender and verified: the form still opens, with no gender chosen. */
    @Test
    public void facebookRegistrationOpensWithoutGenderOrVerified() throws Exception {
        AccountActivity a = start();
        facebookForm(a, "{\"id\":\"100000000000078\",\"name\":\"Niran Test\",\"first_name\":\"Niran\","
                + "\"last_name\":\"Test\",\"email\":\"niran@example.com\"}");
        // With no gender in the Graph data, the none choice is checked.
        assertTrue(((RadioButton) a.findViewById(R.id.radio_register_none)).isChecked());
    }

    /** After a Facebook login with is_first (entered where the SDK's part ends): profile, tutorial, help, main. */
    @Test
    public void firstProfileAfterFacebookLoginGoesThroughTutorialAndHelpToMain() throws Exception {
        // The seeded account has only a first name, so the editor must be given the rest.
        User fb = Backend.logIn("fb@example.com", "fb-token-0002");
        fb.setFirstname("Malee");
        fb.save();
        AccountActivity a = start();
        a.onLoginFacebookSuccess(true);
        settle();
        // The header is visible in this first-profile entry to the editor.
        assertEquals(View.VISIBLE, a.findViewById(R.id.update_profile_header).getVisibility());
        set(a, R.id.input_update_profile_lastname, "Facebook");
        set(a, R.id.input_update_profile_tel_no, "0822222222");
        set(a, R.id.input_update_profile_birthday, "1992-01-31");
        fillAddress(a.findViewById(R.id.container_update_profile_address_1));
        click(a, R.id.btn_submit_update_profile);

        // Submitting starts the video activity with isTutorial set.
        Intent video = Backend.nextStarted();
        assertTrue(video.getBooleanExtra("isTutorial", false));
        Backend.installYouTube();
        Robolectric.buildActivity(VideoActivity.class, video).setup();
        settle();
        // Nothing is started right away: help does not open while the video screen has just
        // started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Moves looper time on 31 seconds, after which HelpActivity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Intent help = Backend.nextStarted();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Application.mainActivity is null here, so Continue starts a new MainActivity.
        click(Robolectric.buildActivity(HelpActivity.class, help).setup().get(), R.id.btn_help_continue);
        assertEquals(MainActivity.class.getName(), Backend.nextStarted().getComponent().getClassName());
        // The Facebook id used for the fb account in this class now reports is_first false.
        assertFalse(Backend.api("POST", "v1.4/oauth/facebook", null, "{\"id\":\"100000000000001\",\"verified\":\"true\"}")
                .getAsJsonObject("data").get("is_first").getAsBoolean());
    }

    @Test
    public void facebookReturningUserReadsProfileAndOpensMain() {
        Backend.logIn("fb@example.com", "fb-token-0002");
        AccountActivity a = start();
        // false takes the returning-user path: the profile is read and MainActivity is started,
        // with no editor.
        a.onLoginFacebookSuccess(false);
        assertEquals(MainActivity.class.getName(), Backend.nextStarted().getComponent().getClassName());
        assertEquals("Malee Facebook", new User(a).getDisplayName());
        assertEquals(2, new User(a).getAddressItems().size());
    }

    /** From Facebook's callback on (Graph's answer given by OfflineGraph): a failed Graph request, then an answer after the activity is gone. */
    @Test
    @Config(shadows = OfflineGraph.class, instrumentedPackages = "com.facebook")
    public void facebookLoginReportsAFailedGraphRequestAndOutlivesItsActivity() throws Exception {
        // null makes OfflineGraph answer as a failed request.
        OfflineGraph.me = null;
        ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup();
        // Reads, by reflection, the callback map inside the shown fragment's callbackManager, and
        // from its first entry the Facebook callback the fragment registered.
        Map<?, ?> callbacks = (Map<?, ?>) Backend.field(Backend.field(shown(c.get()), "callbackManager"), "callbacks");
        @SuppressWarnings("unchecked")
        FacebookCallback<LoginResult> facebook = (FacebookCallback<LoginResult>) Backend.field(callbacks.values().iterator().next(), "val$callback");
        // A login result carrying only a token and ids; permissions and the other parts are null.
        LoginResult login = new LoginResult(new AccessToken("fb", "app", "100000000000001", null, null, null, null, null), null, null);
        facebook.onSuccess(login);
        // The failed Graph request hides the loading overlay and toasts the connection message.
        assertEquals(View.GONE, c.get().findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(c.get().getString(R.string.cannot_connect_server), ShadowToast.getTextOfLatestToast());

        OfflineGraph.me = new JSONObject("{\"id\":\"100000000000001\",\"name\":\"Malee Facebook\",\"first_name\":\"Malee\",\"last_name\":\"Facebook\"}");
        // This time Graph answers with data, and the activity is destroyed before the server
        // replies it led to are handled.
        facebook.onSuccess(login);
        c.pause().stop().destroy();
        answered();
    }

    @Test
    public void updateProfileFromDrawerSavesAndShowsNewName() throws Exception {
        // Stored ID card 3100000000003 and two empty address entries give the editor known
        // starting values.
        User stored = Backend.logIn("demo@example.com", "demo-token-0001");
        stored.setIDCardNo("3100000000003");
        String none = "{\"state\":\"\",\"city\":\"\",\"district\":\"\",\"post_code\":\"\"}";
        stored.setAddressItems("[" + none + "," + none + "]");
        stored.save();
        // Stops MainActivity from opening its video while it starts.
        Application.skipOpenVideoForTest = true;
        // A pick reaches the listener once, at layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("isFromVideoActivity", false)).setup();
        MainActivity m = c.get();
        settle();
        // Kept so the test can check that saving returns to this same fragment.
        Fragment before = shown(m, R.id.main_container);
        click(m, R.id.imageview_icon_edit_profile);
        assertTrue(shown(m, R.id.main_container) instanceof UpdateProfileFragment);
        // An ID edit left unsaved; back on the screen, the stored number is what counts again.
        EditText idCard = (EditText) m.findViewById(R.id.input_update_profile_id_card_no);
        // A 5 inserted at position 2 and left unsaved; the pause, stop and restart below must
        // bring back the stored number.
        type(idCard, 2, "5");
        c.pause().stop().restart().start().resume();
        settle();
        // The second digit taken away and a 9 put in its place; a 14th digit refused.
        idCard.getText().delete(2, 3);
        type(idCard, 2, "9");
        // After the resume the field shows 3100000000003 again. Swapping the second digit, 1, for
        // a 9 gives 3900000000003, and the 7 would be a fourteenth digit, so it is refused.
        type(idCard, idCard.length(), "7");
        set(m, R.id.input_update_profile_firstname, "Somsak");
        set(m, R.id.input_update_profile_lastname, "Dee");
        set(m, R.id.input_update_profile_tel_no, "0833333333");
        set(m, R.id.input_update_profile_birthday, "1989-12-01");
        click(m, R.id.radio_update_profile_female);
        fillAddress(m.findViewById(R.id.container_update_profile_address_1));
        click(m, R.id.btn_submit_update_profile);

        // The drawer title changes only after the save completes; until waits for it.
        Backend.until(() -> "Somsak Dee".equals(((TextView) m.findViewById(R.id.text_profile_title)).getText().toString()));
        settle();
        assertEquals(before, shown(m, R.id.main_container));
        assertEquals("Somsak Dee", new User(m).getDisplayName());
        JsonObject p = Backend.api("GET", "v1.4/account/profile", "demo-token-0001", null).getAsJsonObject("data");
        assertEquals("0833333333", p.get("phone_number").getAsString());
        assertEquals("female", p.get("gender").getAsString());
        assertEquals("1989-12-01", p.get("birthday").getAsString());
        // 12/3 is the house number that fillAddress types.
        assertEquals("12/3", p.getAsJsonArray("address").get(0).getAsJsonObject().get("home_no").getAsString());
        assertEquals("3900000000003", p.get("id_card").getAsString());
    }

    @Test
    public void referrerInfoIconOpensInfoPage() {
        AccountActivity a = start();
        click(a, R.id.btn_open_register);
        click(a, R.id.imageview_icon_info);
        Intent info = Backend.nextStarted();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        // InfoActivity picks its text from this extra.
        assertEquals("referrer_code", info.getStringExtra("info"));
    }

    /** Back on register and forgot password finds the fragment in login_container and sends its event. */
    @Test
    @Config(shadows = RecordingTracker.class, instrumentedPackages = "com.google.android.gms.analytics")
    public void backFromRegisterAndForgotPasswordSendsItsEvent() {
        // Each back press must leave the screen and send one event, checked as
        // category/action/label.
        AccountActivity a = start();
        click(a, R.id.btn_open_register);
        a.onBackPressed();
        settle();
        assertTrue(shown(a) instanceof WelcomeFragment);
        assertEquals("register view/click/back", RecordingTracker.lastEvent());

        click(a, R.id.textview_open_login);
        click(a, R.id.btn_forgot_password);
        a.onBackPressed();
        settle();
        assertTrue(shown(a) instanceof LoginFragment);
        assertEquals("forgot password view/click/back", RecordingTracker.lastEvent());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void registerFormToastsFirstMissingFieldInItsOrder() {
        AccountActivity a = start();
        click(a, R.id.btn_open_register);
        // The referrer box follows choice 1: shown while it is ticked, hidden again once it is
        // unticked.
        View referrer = a.findViewById(R.id.container_register_referrer);
        assertEquals(View.GONE, referrer.getVisibility());
        click(a, R.id.checkbox_survey_choice_1);
        assertEquals(View.VISIBLE, referrer.getVisibility());
        click(a, R.id.checkbox_survey_choice_1);
        assertEquals(View.GONE, referrer.getVisibility());

        // For each step: submit, expect the toast for the first missing or wrong field, then
        // supply that field. Id 0 stands for the address block, and a null text means a click. The
        // confirm password secret98 counts as present, so its mismatch is toasted only once the
        // phone is in, with every field filled.
        Object[][] steps = {
                {R.id.input_register_email, "demo@example.com", R.string.please_input_email},
                {R.id.input_register_password, "secret99", R.string.please_input_password},
                {R.id.input_register_confirm_password, "secret98", R.string.please_input_confirm_password},
                {R.id.input_register_firstname, "Anong", R.string.please_input_firstname},
                {R.id.input_register_lastname, "Test", R.string.please_input_lastname},
                {R.id.input_register_birthday, "1995-03-07", R.string.please_input_birth_date},
                {0, null, R.string.text_address_house_no_invalid},
                {R.id.input_register_tel_no, "0800000000", R.string.please_input_tel},
                {R.id.input_register_confirm_password, "secret99", R.string.your_confirm_password_not_match},
                {R.id.checkbox_agree, null, R.string.text_alert_please_accept_agreement},
        };
        for (Object[] step : steps) {
            assertToast(a, (Integer) step[2]);
            if (step[0].equals(0)) {
                fillAddress(a.findViewById(R.id.container_register_address_1));
            } else if (step[1] == null) {
                click(a, (Integer) step[0]);
            } else {
                set(a, (Integer) step[0], (String) step[1]);
            }
        }
        click(a, R.id.btn_submit_register);
        Backend.until(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(a) instanceof RegisterFragment);
        // The overlay is hidden again after the refusal.
        assertEquals(View.GONE, a.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void addressBlockFillsSpinnersAndPostalCodeAndNamesFirstMissingPart() {
        AccountActivity a = start();
        click(a, R.id.btn_open_register);
        fillRegister(a, "x@example.com");
        View block = a.findViewById(R.id.container_register_address_1);
        // Position 0 of each spinner counts as no choice.
        select(block, R.id.spinner_address_province, 0);
        set(block, R.id.edittext_address_road, "");
        // Road is checked before province: with both missing, road is named.
        assertToast(a, R.string.text_address_road_invalid);
        set(block, R.id.edittext_address_road, "Road");
        assertToast(a, R.string.text_address_province_invalid);
        select(block, R.id.spinner_address_province, 1);
        // Choosing province 1 loads its districts, four entries, into the district spinner.
        assertEquals(4, ((Spinner) block.findViewById(R.id.spinner_address_district)).getCount());
        assertToast(a, R.string.text_address_district_invalid);
        select(block, R.id.spinner_address_district, 1);
        assertToast(a, R.string.text_address_sub_district_invalid);
        // No postal code appears until a sub-district is chosen.
        assertEquals("", ((EditText) block.findViewById(R.id.edt_address_postal_code)).getText().toString());
        select(block, R.id.spinner_address_sub_district, 2);
        assertEquals("วังบูรพาภิรมย์", ((Spinner) block.findViewById(R.id.spinner_address_sub_district)).getSelectedItem());
        // Choosing the sub-district at position 2 fills in postal code 10200.
        assertEquals("10200", ((EditText) block.findViewById(R.id.edt_address_postal_code)).getText().toString());
    }

    @Test
    public void loginToastsMissingFieldsAndShowsServerRefusalInDialog() {
        AccountActivity a = start();
        click(a, R.id.textview_open_login);
        // Email is checked before password, and both are toasted before any request is made.
        click(a, R.id.btn_submit_login);
        assertEquals(a.getString(R.string.please_input_email), ShadowToast.getTextOfLatestToast());
        set(a, R.id.input_login_email, "demo@example.com");
        click(a, R.id.btn_submit_login);
        assertEquals(a.getString(R.string.please_input_password), ShadowToast.getTextOfLatestToast());
        set(a, R.id.input_login_password, "wrong-one");
        click(a, R.id.btn_submit_login);
        Backend.until(() -> ShadowDialog.getLatestDialog() != null);
        // A server refusal comes as a dialog; the overlay hides and no login is stored.
        assertEquals("Invalid email or password", dialogText());
        assertEquals(View.GONE, a.findViewById(R.id.loading_overlay).getVisibility());
        assertFalse(new User(a).getIsLogin());
        assertTrue(shown(a) instanceof LoginFragment);
    }

    // ------------------------------------------------------------------ helpers

    /** Records what the app hands to Analytics (whose hits go nowhere here). */
    @Implements(Tracker.class)
    public static class RecordingTracker {
        /**
         * Static, so it collects hits across tests in this JVM; lastEvent reads only the newest.
         */
        static final List<Map<String, String>> hits = new ArrayList<>();

        @Implementation
        protected void send(Map<String, String> hit) {
            // Stores a copy, so later changes to the caller's map cannot alter the record.
            hits.add(new HashMap<>(hit));
        }

        static String lastEvent() {
            // With no hits each key reads null, giving "null/null/null".
            Map<String, String> h = hits.isEmpty() ? new HashMap<>() : hits.get(hits.size() - 1);
            // &ec, &ea and &el are the Analytics hit keys for category, action and label.
            return h.get("&ec") + "/" + h.get("&ea") + "/" + h.get("&el");
        }
    }

    /** Graph's answer to a request, which needs Facebook's servers: {@code me}, or none (null) as when it failed. */
    @Implements(GraphRequest.class)
    public static class OfflineGraph {
        /**
         * null answers as a failed request; an object answers as Graph's data for the request.
         */
        static JSONObject me;
        @RealObject
        GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() throws Exception {
            // This GraphResponse constructor, taking request, connection, raw body and JSON
            // object, is not public, so it is opened by reflection.
            Constructor<GraphResponse> answer = GraphResponse.class.getDeclaredConstructor(GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
            answer.setAccessible(true);
            // The callback runs inside executeAsync on the caller's thread, and no task is
            // returned.
            request.getCallback().onCompleted(answer.newInstance(request, null, "", me));
            return null;
        }
    }

    private static AccountActivity start() {
        // setup runs create, start, post-create, resume and visible; settle then runs the work
        // these steps posted.
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        settle();
        return a;
    }

    /** Runs posted work and due frames (layout, spinner callbacks). */
    private static void settle() {
        // Moves the paused main looper's clock on 100 ms and runs every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void click(Activity a, int id) {
        // Each click is settled, so the screen it leads to is in place before the next step.
        a.findViewById(id).performClick();
        settle();
    }

    private static void set(Activity a, int id, String text) {
        set(a.getWindow().getDecorView(), id, text);
    }

    private static void set(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void select(View block, int id, int position) {
        Spinner spinner = (Spinner) block.findViewById(id);
        // A spinner's entries can arrive later, so the test waits until the position exists.
        Backend.until(() -> spinner.getCount() > position);
        spinner.setSelection(position);
        settle();
    }

    private static void fillAddress(View block) {
        set(block, R.id.edittext_address_house_no, "12/3");
        set(block, R.id.edittext_address_road, "Rama IV");
        // Province, district and sub-district are chosen in that order, since each spinner's
        // entries depend on the one before it.
        select(block, R.id.spinner_address_province, 1);
        select(block, R.id.spinner_address_district, 1);
        select(block, R.id.spinner_address_sub_district, 1);
    }

    /** Puts the cursor at a place and types there, as a keyboard does. */
    private static void type(EditText field, int at, String text) {
        field.setSelection(at);
        // After the insert the cursor sits behind the new text, which the per-character loop in
        // the register test relies on.
        field.getText().insert(at, text);
    }

    /** Idles until the app's requests are all answered and their callbacks have run. */
    private static void answered() throws Exception {
        // Backend.answered waits for the server side; settle then runs the callbacks the replies
        // posted.
        Backend.answered();
        settle();
    }

    /** Submits, and the activity is destroyed before the answer comes. */
    private static void leave(ActivityController<?> c, int submit) throws Exception {
        c.get().findViewById(submit).performClick();
        // Pause, stop and destroy all run before answered, so every reply finds its activity gone.
        c.pause().stop().destroy();
        answered();
    }

    private static void pickBirthday(Activity a) {
        click(a, R.id.input_register_birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 2 is March, giving 1995-03-07.
        picker.updateDate(1995, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Fills every field a valid email registration needs; the caller then clicks submit.
     */
    private static void fillRegister(Activity a, String email) {
        set(a, R.id.input_register_email, email);
        set(a, R.id.input_register_password, "secret99");
        set(a, R.id.input_register_confirm_password, "secret99");
        set(a, R.id.input_register_firstname, "Anong");
        set(a, R.id.input_register_lastname, "Test");
        pickBirthday(a);
        set(a, R.id.input_register_tel_no, "0800000000");
        fillAddress(a.findViewById(R.id.container_register_address_1));
        click(a, R.id.checkbox_agree);
    }

    private static void assertToast(Activity a, int message) {
        // Submits the register form and reads the newest toast.
        click(a, R.id.btn_submit_register);
        assertEquals(a.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static Fragment shown(FragmentActivity a) {
        return shown(a, R.id.login_container);
    }

    private static Fragment shown(FragmentActivity a, int container) {
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    private static String dialogText() {
        // Content text of the newest dialog, found through CampaignJobsTest.
        return CampaignJobsTest.dialog().getContentView().getText().toString();
    }

    /** A field of a user in the replacement's memory (no endpoint reads back e.g. survey answers). */
    private static String serverUser(String email, String name) throws Exception {
        // Reflection reaches the store's private userByEmail. An unknown email gives an empty
        // string rather than null.
        Object store = Backend.store();
        Method byEmail = store.getClass().getDeclaredMethod("userByEmail", String.class);
        byEmail.setAccessible(true);
        Object user = byEmail.invoke(store, email);
        return user == null ? "" : String.valueOf(Backend.field(user, name));
    }
}

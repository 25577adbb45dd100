/*
 * Drives CodeSubmitFragment inside a Robolectric MainActivity against Backend and checks each gate
 * of the redeem flow: code-box formatting, gender and age conditions, the demographic question,
 * missing birthday, gender or phone, the one-redeem-a-day rule, and how a campaign's status or
 * type changes its controls. Each test signs in through CampaignJobsTest.start with a chosen
 * phone, birthday and gender, then opens a campaign by title. It checks toasts, dialog text, the
 * stored profile and the campaign's redeem_status on the server. The helpers start, open, view,
 * focus, dialog, press, waitFor, campaign, back and current come statically from CampaignJobsTest.
 * tearDown clears the static video flag and ends Backend after every test.
 */
package layout;

import static net.alvavex.try_me.CampaignJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonObject;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.Backend;
import net.alvavex.try_me.MainActivity;
import net.alvavex.try_me.R;
import net.alvavex.try_me.shared.App;
import net.alvavex.try_me.shared.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under CodeSubmitFragment's redeem steps, in MainActivity against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class CodeSubmitRulesTest {
    /**
     * The demo account's token; campaign lookups pass it so redeem_status is read as this user
     * sees it.
     */
    static final String DEMO = "demo-token-0001";
    MainActivity main;

    /**
     * The static flag and the backend outlive each test's Application, so both are reset here,
     * whatever the test set.
     */
    @After
    public void tearDown() {
        Application.skipOpenVideoForTest = false;
        Backend.end();
    }

    /**
     * Every demo test uses the same account and varies only the profile fields the redeem rules
     * read.
     */
    private void demo(String tel, String birthday, String gender) throws Exception {
        main = start("demo@example.com", DEMO, tel, birthday, gender);
    }

    /**
     * Inserts one character at a time at the cursor, or at 0 when there is no selection (-1), so
     * any formatting tied to text changes runs once per keystroke. Returns the text as it stands
     * afterwards.
     */
    private static String type(EditText box, String chars) {
        for (char c : chars.toCharArray()) box.getText().insert(Math.max(0, box.getSelectionStart()), String.valueOf(c));
        return box.getText().toString();
    }

    @Test
    public void codeBoxGroupsFourByFourAndOnlyTheCampaignsCodesPass() throws Exception {
        demo("0812345678", "1990-05-15", "male");
        open(main, "Green Tea Latte");
        EditText code = (EditText) view(main, R.id.edt_code_input);
        focus(main, code);
        // Letters come out in upper case.
        assertEquals("AB", type(code, "ab"));
        // A dash is added after the fourth character, so "abcd" reads "ABCD-".
        assertEquals("ABCD-", type(code, "cd"));
        assertEquals("ABCD-1234", type(code, "1234"));
        // A fifth digit is refused: the box already holds eight code characters, so the text stays
        // "ABCD-1234".
        assertEquals("ABCD-1234", type(code, "5"));
        code.setText("");
        // Typing straight through gives the same grouping: "abcde" becomes "ABCD-E".
        assertEquals("ABCD-E", type(code, "abcde"));
        code.setSelection(5);
        code.getText().delete(4, 5);  // backspace just after the dash
        // Removing the dash also takes away the D before it, leaving "ABCE". Those four characters
        // are regrouped with a trailing dash.
        assertEquals("ABCE-", code.getText().toString());
        code.setText("");
        // A well-formed code that this campaign does not accept.
        assertEquals("ZZZZ-9999", type(code, "zzzz9999"));
        view(main, R.id.btn_verify_code).performClick();
        // The refusal comes as a dialog, and the campaign stays active, so nothing was redeemed.
        waitForDialog("This code is not valid for this campaign");
        assertEquals("active", campaign("c1", "redeem_status", DEMO));
    }

    @Test
    public void genderThenAgeConditionsStopTheRedeemWithTheirToast() throws Exception {
        // A male demo user on a campaign for women: the gender check is the first to stop the
        // redeem, with a toast.
        demo("0812345678", "1990-05-15", "male");
        open(main, "Women's Face Cream");
        view(main, R.id.btn_submit_coupon).performClick();
        assertEquals(main.getString(R.string.redeem_submit_female_required), getTextOfLatestToast());
        User user = new User(main);
        // With gender now right, the 2015 birthday makes the user under 18, so the age rule stops
        // the redeem next, with its own message.
        user.setGender("female");
        user.setBirthday("2015-01-01");
        user.save();
        // Back and reopen, so the fragment starts over with the saved profile.
        back(main);
        open(main, "Women's Face Cream");
        view(main, R.id.btn_submit_coupon).performClick();
        assertEquals("This campaign is for people aged 18 years and over.", getTextOfLatestToast());
        assertEquals("active", campaign("c6", "redeem_status", DEMO));
    }

    @Test
    public void demographicObjectiveQuestionNeedsAnAnswerAndIsSent() throws Exception {
        // A second seeded account, female and born in 2005, for whom this campaign asks its
        // demographic question.
        main = start("poor@example.com", "poor-token-0003", "0899999999", "2005-01-01", "female");
        open(main, "Women's Face Cream");
        view(main, R.id.btn_submit_coupon).performClick();
        // Confirming with no choice ticked is refused with a toast, and the dialog stays open for
        // the answer.
        press(DialogAction.POSITIVE);
        assertEquals(main.getString(R.string.text_dialog_notify_for_select_demographic), getTextOfLatestToast());
        ((CheckBox) ((ViewGroup) dialog().getCustomView().findViewById(R.id.container_demographic_choice)).getChildAt(0)).setChecked(true);
        // Once the first choice is ticked, the redeem goes through, and the server status moves
        // from active to unused for this token.
        press(DialogAction.POSITIVE);
        waitForDialog("Women's Face Cream");
        assertEquals("unused", campaign("c6", "redeem_status", "poor-token-0003"));
    }

    @Test
    public void missingBirthdayAndGenderAreAskedInTurnBeforeTheVerify() throws Exception {
        // Empty birthday and empty gender: each is asked in its own dialog, birthday first, before
        // the verify.
        demo("0812345678", "", "");
        open(main, "Free Coffee Sample");
        view(main, R.id.btn_submit_coupon).performClick();
        ((EditText) dialog().getCustomView().findViewById(R.id.edt_demographic_birthdate)).setText("1990-05-15");
        press(DialogAction.POSITIVE);
        // The gender dialog takes the birthday dialog's place asynchronously, so the test waits
        // until its radio group exists.
        waitFor(() -> dialog().getCustomView() != null && dialog().getCustomView().findViewById(R.id.radio_group_demographic_gender) != null);
        // Confirming with no gender chosen toasts and keeps the dialog.
        press(DialogAction.POSITIVE);
        assertEquals(main.getString(R.string.text_dialog_notify_gender), getTextOfLatestToast());
        RadioGroup gender = (RadioGroup) dialog().getCustomView().findViewById(R.id.radio_group_demographic_gender);
        ((RadioButton) gender.getChildAt(0)).setChecked(true);
        press(DialogAction.POSITIVE);
        waitForDialog("Free Coffee Sample");
        // Both answers reached the server profile, and the redeem then completed.
        JsonObject profile = Backend.api("GET", "v1.4/account/profile", DEMO, null).getAsJsonObject("data");
        assertEquals("1990-05-15 male", profile.get("birthday").getAsString() + " " + profile.get("gender").getAsString());
        assertEquals("unused", campaign("c3", "redeem_status", DEMO));
    }

    @Test
    public void missingPhoneLeadsToTheProfileEditorAndBackWithTheCodeRestored() throws Exception {
        // Without a phone number, verify stops on a dialog that leads to the profile editor.
        demo("", "1990-05-15", "male");
        open(main, "Green Tea Latte");
        EditText code = (EditText) view(main, R.id.edt_code_input);
        focus(main, code);
        code.setText("AAAA1111");
        view(main, R.id.btn_verify_code).performClick();
        assertEquals(main.getString(R.string.text_dialog_notify_tel_text), dialog().getContentView().getText().toString());
        press(DialogAction.POSITIVE);
        waitFor(() -> current(main) instanceof UpdateProfileFragment);
        User user = new User(main);
        user.setTelNo("0812345678");  // as the editor saves it
        user.save();
        main.onBackPressed();
        // Waiting on the remaining-count text makes sure the code screen has reloaded before its
        // code box is read.
        waitFor(() -> current(main) instanceof CodeSubmitFragment && text(main, R.id.text_remain_redeem_code).length() > 0);
        // The eight characters set before leaving come back grouped as "AAAA-1111".
        assertEquals("AAAA-1111", text(main, R.id.edt_code_input));

        // with the phone now saved, verify goes on from the restored code, no box focused
        shadowOf(main).setCurrentFocus(null);
        view(main, R.id.btn_verify_code).performClick();
        waitForDialog("Green Tea Latte");
    }

    @Test
    public void oneRedeemADay() throws Exception {
        demo("0812345678", "1990-05-15", "male");
        // Records a redeem already made today for this email, so the next attempt meets the daily
        // limit.
        App app = new App(main);
        app.setRecentRedeemUsed("demo@example.com");
        app.save();
        open(main, "Free Coffee Sample");
        view(main, R.id.btn_submit_coupon).performClick();
        // The limit is shown in a dialog before any request, and the campaign stays active.
        assertEquals(main.getString(R.string.text_dialog_notify_redeem_already_used_in_this_day), dialog().getContentView().getText().toString());
        assertEquals("active", campaign("c3", "redeem_status", DEMO));
    }

    @Test
    public void eachStatusAndTypeShowsItsRedeemView() throws Exception {
        demo("0812345678", "1990-05-15", "male");
        open(main, "Crunchy Snack Survey");  // require_question: single, multiple and free-text items
        ViewGroup questions = (ViewGroup) view(main, R.id.container_question);
        assertEquals(View.VISIBLE, questions.getVisibility());
        // A single-choice item holds a RadioGroup as its second child, and a multiple-choice item
        // holds a group whose children are CheckBoxes.
        assertTrue(((ViewGroup) questions.getChildAt(0)).getChildAt(1) instanceof RadioGroup);
        assertTrue(((ViewGroup) ((ViewGroup) questions.getChildAt(1)).getChildAt(1)).getChildAt(0) instanceof CheckBox);
        EditText free = (EditText) ((ViewGroup) questions.getChildAt(2)).getChildAt(1);
        // Masking with TYPE_MASK_CLASS compares only the input class, so variation flags on the
        // free-text box do not matter.
        assertEquals(InputType.TYPE_CLASS_TEXT, free.getInputType() & InputType.TYPE_MASK_CLASS);
        // A question campaign shows no code box.
        assertEquals(View.GONE, view(main, R.id.edt_code_input).getVisibility());
        back(main);
        open(main, "Premium Shampoo");  // read_only
        assertEquals(View.GONE, view(main, R.id.container_redeem_code_block).getVisibility());
        assertEquals(View.GONE, view(main, R.id.btn_submit_coupon).getVisibility());
        back(main);
        open(main, "Sold-out Energy Drink");  // stock 0
        assertEquals(View.VISIBLE, view(main, R.id.container_not_available).getVisibility());
        assertEquals(View.GONE, view(main, R.id.container_redeem_code_block).getVisibility());
        back(main);
        open(main, "Toothpaste Trial");  // used
        assertEquals(main.getString(R.string.text_right_is_used), text(main, R.id.btn_submit_coupon));
        // A used right shows its used label on the submit button and hides verify.
        assertEquals(View.GONE, view(main, R.id.btn_verify_code).getVisibility());
        view(main, R.id.btn_submit_coupon).performClick();
        // Clicking the used button opens no dialog.
        assertNull(dialog());
    }
}

/*
 * Collects a new account's details on one form, checks the required fields and posts them as JSON.
 * The fromFacebook argument picks the endpoint: the password register endpoint or the Facebook
 * sign-in endpoint. onCreate reads that flag, onCreateView binds the views and sets up the ID card
 * formatter and agreement link, onViewCreated adds two address child fragments, and onStart clears
 * or prefills the form. A submit click copies the fields, validates them and calls submitRegister.
 * On success it sends the survey answers and reports to the host through RegisterFragmentListener.
 */
package layout;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnFocusChange;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.InfoActivity;
import net.alvavex.try_me.R;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves the submit button, the birthday input and the info icon, telling them
 * apart by view id.
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {
    /**
     * Bound fields are filled by ButterKnife.bind in onCreateView and cleared by the binder's
     * unbind. They are package-visible so that binder, in this package, can write them.
     */
    @Bind(R.id.input_register_firstname)
    EditText inputFirstname;
    @Bind(R.id.input_register_lastname)
    EditText inputLastname;
    @Bind(R.id.radio_register_none)
    RadioButton radioGenderNone;
    @Bind(R.id.radio_register_male)
    RadioButton radioGenderMale;
    @Bind(R.id.radio_register_female)
    RadioButton radioGenderFemale;
    @Bind(R.id.input_register_email)
    EditText inputEmail;
    @Bind(R.id.input_register_birthday)
    EditText inputBirthday;
    @Bind(R.id.input_register_password)
    EditText inputPassword;
    @Bind(R.id.input_register_confirm_password)
    EditText inputConfirmPassword;
    @Bind(R.id.input_register_id_card_no)
    EditText inputIDCardNo;
    @Bind(R.id.edittext_register_referrer)
    EditText editTextReferrer;
    @Bind(R.id.input_register_tel_no)
    EditText inputTelNo;
    @Bind(R.id.btn_submit_register)
    Button btnSubmitRegister;
    @Bind(R.id.checkbox_agree)
    CheckBox chkAgreement;
    @Bind(R.id.text_agreement)
    TextView textAgreement;

    /**
     * Survey answers. Each ticked box adds its number, 1 to 5, to the questionnaire sent after
     * registering, and box 1 also shows the referrer input.
     */
    @Bind(R.id.checkbox_survey_choice_1)
    CheckBox checkboxButtonSurvey1;
    @Bind(R.id.checkbox_survey_choice_2)
    CheckBox checkboxButtonSurvey2;
    @Bind(R.id.checkbox_survey_choice_3)
    CheckBox checkboxButtonSurvey3;
    @Bind(R.id.checkbox_survey_choice_4)
    CheckBox checkboxButtonSurvey4;
    @Bind(R.id.checkbox_survey_choice_5)
    CheckBox checkboxButtonSurvey5;

    @Bind(R.id.imageview_icon_info)
    ImageView imageViewIconInfo;

    @Bind(R.id.container_register_referrer)
    LinearLayout containerRegisterReferrer;
    @Bind(R.id.container_password)
    RelativeLayout containerPassword;

    /**
     * Request code passed when the info screen is started from the info icon.
     */
    private static final int OPEN_INFO = 2002;

    private Context context;
    private View registerView;

    private User user;
    private SimpleDateFormat dateFormat;
    private DatePickerDialog birthdayPickerDialog;
    /**
     * Only the first address is checked before submit, but both addresses are sent.
     */
    private AddressFragment addressFragment1;
    private AddressFragment addressFragment2;

    /**
     * Copied from the form on submit, or set by setInitData on the Facebook path. submitRegister
     * sends whatever they hold.
     */
    private String submitFirstname;
    private String submitLastname;
    private String submitGender;
    private String submitEmail;
    private String submitPassword;
    private String submitIDCardNo;
    private String submitTelNo;
    private String submitBirthday;

    /**
     * Used both as the tracker's screen name and as the category of every event this fragment
     * sends.
     */
    private String trackerScreenName = "login view";
    private Tracker tracker;

    private RegisterFragmentListener registerFragmentListener;
    private Utils utils;

    /**
     * The ID card number as typed, without dashes, held to at most 13 characters. The field shows
     * every character after the ninth as X, so this is the only place the full number is kept, and
     * submit sends it.
     */
    private String nonFormatIDCardNo = "";

    /**
     * Read from the arguments in onCreate. It decides whether onStart clears or prefills the form,
     * whether the password inputs show, and which endpoint and keys submitRegister uses.
     */
    private boolean mFromFacebook = false;
    private String submitFacebookID = "";
    private String submitVerified = "";

    /**
     * The flag goes into the arguments rather than a field, so it survives the fragment being
     * recreated; onCreate reads it back from there.
     */
    public static RegisterFragment newInstance(boolean fromFacebook) {
        Bundle args = new Bundle();
        args.putBoolean("fromFacebook", fromFacebook);

        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the caller adds the returned view to the container
        // itself.
        registerView = inflater.inflate(R.layout.fragment_register, container, false);
        // Binding has to come first, because every line below uses the bound fields.
        ButterKnife.bind(this, registerView);

        inputPassword.setTransformationMethod(new PasswordTransformationMethod());
        inputConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());

        btnSubmitRegister.setOnClickListener(this);
        imageViewIconInfo.setOnClickListener(this);

        // Locale.US keeps the date in ASCII digits as yyyy-MM-dd, whatever the device language,
        // for the birthday that is sent.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // TYPE_NULL keeps the soft keyboard from opening, so the birthday can only be set from the
        // picker that the click below opens.
        inputBirthday.setInputType(InputType.TYPE_NULL);
        inputBirthday.setOnClickListener(this);

        // The picker starts on today's date and writes the chosen date back as text.
        Calendar newCalendar = Calendar.getInstance();
        birthdayPickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar's month, so it is passed through
                // unchanged. For example, 1990, 0, 15 becomes 1990-01-15.
                newDate.set(year, monthOfYear, dayOfMonth);
                inputBirthday.setText(dateFormat.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // Keeps the ID card field shown as 1-2345-6789X-XX-X. Dashes follow the 1st, 5th, 10th and
        // 12th characters, and every character past the ninth shows as X, while nonFormatIDCardNo
        // keeps the real characters. onTextChanged reformats and rewrites the field, and
        // afterTextChanged splices the change into the real number.
        inputIDCardNo.addTextChangedListener(new TextWatcher() {
            // The last text this watcher wrote into the field. It is used to count dashes and to
            // restore the field when the input runs too long.
            String previousIDCardNo = "";
            // The real number as afterTextChanged last left it. It is put back at the start of the
            // next edit.
            String previousNonFormatIDCardNo = "";
            // Characters the current edit added, read from the raw typed text before masking. It
            // is empty when the edit added none.
            String resultChar = "";
            // Where the current edit's characters go in the tracked string: the count of cleaned
            // characters before the edit's start. Set in onTextChanged.
            int resultIndex = 0;
            // Limit on the cleaned text. Exactly 14 is accepted, then cut to 13; more than 14
            // makes setCodeEdit restore the previous text.
            int maxCodeLength = 14;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Restores the tracked number from this watcher's own copy, but only once that
                // copy holds something. An empty copy leaves nonFormatIDCardNo as it is.
                if (!previousNonFormatIDCardNo.equals("")) {
                    nonFormatIDCardNo = previousNonFormatIDCardNo;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // resultChar is set by formatIDCardNo only when the cleaned text got longer, so
                // the new characters go in where they were typed, held to 13 as formatIDCardNo
                // holds the display. Otherwise the characters the edit took away are cut out of
                // the tracked string where they were, down to the cleaned length.
                if (!resultChar.equals("")) {
                    // For example, with 12 tracked and 3 typed at the end, resultIndex is 2 and
                    // resultChar is 3, giving 123.
                    nonFormatIDCardNo = nonFormatIDCardNo.substring(0, resultIndex) + resultChar + nonFormatIDCardNo.substring(resultIndex);
                    nonFormatIDCardNo = nonFormatIDCardNo.substring(0, Math.min(nonFormatIDCardNo.length(), maxCodeLength - 1));
                } else {
                    String enteredIDCardNo = inputIDCardNo.getText().toString();
                    if (!enteredIDCardNo.equals("")) {
                        String cleanIDCardNo = cleanNonCodeCharacter(enteredIDCardNo);
                        // The cut length is the tracked length minus the cleaned length. Deleting
                        // the 5 from 12345 leaves 1234 cleaned, so with resultIndex 4 it keeps
                        // 1234 plus whatever follows index 5.
                        nonFormatIDCardNo = nonFormatIDCardNo.substring(0, resultIndex) + nonFormatIDCardNo.substring(resultIndex + nonFormatIDCardNo.length() - cleanIDCardNo.length());
                    } else {
                        nonFormatIDCardNo = "";
                    }
                }

                previousNonFormatIDCardNo = nonFormatIDCardNo;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String enteredIDCardNo = inputIDCardNo.getText().toString();
                // Where typed characters go in the tracked string. None is new until
                // formatIDCardNo finds one, so an emptied field adds none.
                resultIndex = cleanNonCodeCharacter(s.subSequence(0, start).toString()).length();
                resultChar = "";
                // Cleaning keeps X as well as digits, so masked positions in the field come back
                // here as X. Only nonFormatIDCardNo knows what those positions really hold.
                String cleanIDCardNo = cleanNonCodeCharacter(enteredIDCardNo);
                String formattedIDCardNo = formatIDCardNo(cleanIDCardNo);

                // The cursor position after the edit, used to place the cursor again once the text
                // is rewritten.
                int selectionStart = inputIDCardNo.getSelectionStart();

                formattedIDCardNo = handleDashedDeletion(enteredIDCardNo, formattedIDCardNo, selectionStart);

                // How much the rewrite grows or shrinks the text, so the cursor moves by the same
                // amount. For example, typing 1 into an empty field gives 1- against 1, a
                // difference of 1, so the cursor lands after the dash.
                int lengthDiff = formattedIDCardNo.length() - enteredIDCardNo.length();

                setCodeEdit(cleanIDCardNo, formattedIDCardNo, selectionStart, lengthDiff);
            }

            private String cleanNonCodeCharacter(String enteredCode) {
                // Keeps only digits and capital X. For example, 1-2345-6789X becomes 123456789X.
                return enteredCode.toString().replaceAll("[^0-9X]", "");
            }

            // For example, the 13 cleaned characters 1234567890123 come out as 1-2345-6789X-XX-X.
            private String formatIDCardNo(String idCardNo) {
                String formattedIDCardNo = "";
                for (int i = 0; i < idCardNo.length(); i++) {
                    // Side effect: only at the last character, and only while the input is at most
                    // 14 long, this records the characters newly typed or pasted at resultIndex,
                    // for afterTextChanged.
                    if (i == idCardNo.length() - 1 && idCardNo.length() <= maxCodeLength) {
                        if (nonFormatIDCardNo.length() < idCardNo.length()) {
                            // For example, with 12 tracked and 34 pasted at the end, the cleaned
                            // text is 1234 and resultIndex is 2, so resultChar is 34. The raw
                            // cleaned text still holds real digits here, so a digit typed past the
                            // ninth is captured before it is masked.
                            resultChar = idCardNo.substring(resultIndex, resultIndex + idCardNo.length() - nonFormatIDCardNo.length());
                        } else {
                            resultChar = "";
                        }

                    }
                    if (i < 9) { // characters after the ninth are masked with X
                        formattedIDCardNo += idCardNo.charAt(i);
                    } else {
                        formattedIDCardNo += "X";
                    }
                    // Dashes follow indexes 0, 4, 9 and 11, giving groups of 1, 4, 5, 2 and the
                    // rest. A dash is added even after the last character, so a lone 1 shows as
                    // 1-.
                    if (i == 0 || i == 4 || i == 9 || i == 11) {
                        formattedIDCardNo = formattedIDCardNo + "-";
                    }
                }
                // At 14 characters the last character appended is the masked 14th. Dropping it
                // makes the display the same as for 13.
                if (idCardNo.length() == maxCodeLength) {
                    formattedIDCardNo = formattedIDCardNo.substring(0, formattedIDCardNo.length() - 1);
                }

                return formattedIDCardNo;
            }

            // When the edit removed a dash, the character just before the cursor is taken out too
            // and the rest is reformatted, so backspacing over a dash deletes the digit in front
            // of it. For example, with 1-2345- and the cursor at the end, backspace leaves 1-2345
            // with cursor 6. Reformatting adds the dash back, and cutting index 5 gives 1-234.
            private String handleDashedDeletion(String enteredIDCardNo, String formattedIDCardNo, int selectionStart) {
                // Skipped for an empty field or result, and until the field has held more than one
                // character.
                if (!enteredIDCardNo.equals("") && !formattedIDCardNo.equals("") && previousIDCardNo != null && previousIDCardNo.length() > 1) {
                    int previousCodeDashedCount = dashedCount(previousIDCardNo);
                    int currentCodeDashedCount = dashedCount(enteredIDCardNo);

                    if (currentCodeDashedCount < previousCodeDashedCount) {
                        formattedIDCardNo = formattedIDCardNo.substring(0, selectionStart - 1) + formattedIDCardNo.substring(selectionStart);
                        // The character removed before the cursor is the cleaned one just before
                        // resultIndex.
                        resultIndex--;
                        String cleanCode = cleanNonCodeCharacter(formattedIDCardNo);
                        formattedIDCardNo = formatIDCardNo(cleanCode);
                    }
                }

                return formattedIDCardNo;
            }

            // Counts dashes by deleting every other character and taking the length.
            private int dashedCount(String formattedCode) {
                return formattedCode.replaceAll("[^-]", "").length();
            }

            // The watcher is removed while the text is set, so the rewrite does not start another
            // round of these callbacks on itself.
            private void setCodeEdit(String cleanIDCardNo, String formattedIDCardNo, int selectionStart, int lengthDiff) {
                inputIDCardNo.removeTextChangedListener(this);
                // Over 14 cleaned characters, for example from a long paste, the field goes back
                // to the last text written, with the cursor at its end.
                if (cleanIDCardNo.length() <= maxCodeLength) {
                    inputIDCardNo.setText(formattedIDCardNo);
                    inputIDCardNo.setSelection(selectionStart + lengthDiff);
                    previousIDCardNo = formattedIDCardNo;
                } else {
                    inputIDCardNo.setText(previousIDCardNo);
                    inputIDCardNo.setSelection(previousIDCardNo.length());
                }

                inputIDCardNo.addTextChangedListener(this);
            }
        });

        // Create agreement link text
        String agreementText = getString(R.string.text_register_agree_text_1) + " " + getString(R.string.text_register_agree_text_2) + getString(R.string.text_register_agree_text_3);
        SpannableString spannableString = new SpannableString(agreementText);
        // The clickable span covers the second piece, found at its first occurrence in the joined
        // string.
        int textIndex = agreementText.indexOf(getString(R.string.text_register_agree_text_2));
        int lastTextIndex = textIndex + getString(R.string.text_register_agree_text_2).length();
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Uses the context saved in onCreate. The dialog fills the screen with no title
                // bar and shows the terms page in its web view.
                Dialog agreementDialog = new Dialog(context, android.R.style.Theme_NoTitleBar);

                agreementDialog.setContentView(R.layout.fragment_agreement);

                WebView webView = (WebView) agreementDialog.findViewById(R.id.webview_agreement);
                webView.loadUrl("http://www.vendor.example/project/tryme/terms.html");

                agreementDialog.show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(ContextCompat.getColor(context, R.color.white));
                ds.setUnderlineText(true);
            }
        }, textIndex, lastTextIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textAgreement.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        textAgreement.setMovementMethod(LinkMovementMethod.getInstance());

        return registerView;
    }

    /**
     * Runs before onCreateView, so context, utils and the flag are ready when the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        utils = new Utils(context);
        user = new User(context);

        Bundle bundle = getArguments();
        // With no arguments, for example when the plain constructor is used, the fragment takes
        // the password path.
        if(bundle != null) {
            mFromFacebook = bundle.getBoolean("fromFacebook", false);
        }

        // [START shared_tracker]
        // Obtain the shared Tracker instance.
        Application application = (Application) getActivity().getApplication();
        tracker = application.getDefaultTracker();
        // [END shared_tracker]

        tracker.setScreenName(trackerScreenName);
        // One screen view is sent per onCreate, so a recreated fragment reports it again.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add address fragment to page
        addressFragment1 = new AddressFragment();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container_register_address_1, addressFragment1)
                .commit();
        addressFragment2 = new AddressFragment();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container_register_address_2, addressFragment2)
                .commit();
    }

    /**
     * Runs each time the fragment starts, so on the password path it wipes whatever was typed. On
     * the Facebook path it copies in the values stored by setInitData; that has to run first,
     * since submitGender is compared without a null check.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(!mFromFacebook) {
            inputFirstname.setText("");
            inputLastname.setText("");
            inputEmail.setText("");
            inputPassword.setText("");
            inputConfirmPassword.setText("");
            radioGenderNone.setChecked(true);
            inputIDCardNo.setText("");
            inputTelNo.setText("");
            inputBirthday.setText("");

            inputPassword.setVisibility(View.VISIBLE);
            inputConfirmPassword.setVisibility(View.VISIBLE);
        } else {
            inputFirstname.setText(submitFirstname);
            inputLastname.setText(submitLastname);
            inputEmail.setText(submitEmail);
            if(submitGender.equals(User.GENDER_MALE)) {
                radioGenderMale.setChecked(true);
            } else if(submitGender.equals(User.GENDER_FEMALE)) {
                radioGenderFemale.setChecked(true);
            } else {
                radioGenderNone.setChecked(true);
            }

            // Hiding the password container is what onClick checks to skip the password rules.
            containerPassword.setVisibility(View.GONE);
            inputConfirmPassword.setVisibility(View.GONE);
        }

        addressFragment1.isRequired();
    }

    /**
     * The host activity has to implement RegisterFragmentListener. Otherwise attaching fails with
     * a ClassCastException carrying a clearer message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            registerFragmentListener = (RegisterFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Must implement RegisterFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so the response handlers below, which may finish after the fragment is
        // gone, find no host to call.
        registerFragmentListener = null;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit_register) {
            // The click is tracked before any checks, so failed attempts are counted too.
            sendTracker("click", "register", 1L);

            submitEmail = inputEmail.getText().toString();
            String submitPasswordConfirm;
            submitPassword = inputPassword.getText().toString();
            submitPasswordConfirm = inputConfirmPassword.getText().toString();
            submitFirstname = inputFirstname.getText().toString();
            submitLastname = inputLastname.getText().toString();
            // The ID card is taken from the tracked real number, not from the masked text in the
            // field.
            submitIDCardNo = nonFormatIDCardNo;
            submitTelNo = inputTelNo.getText().toString();
            submitBirthday = inputBirthday.getText().toString();
            // If neither the male nor the female button is checked, including when the none button
            // is, gender stays the empty string.
            submitGender = "";

            if (radioGenderMale.isChecked()) {
                submitGender = User.GENDER_MALE;
            } else if (radioGenderFemale.isChecked()) {
                submitGender = User.GENDER_FEMALE;
            }

            // Password and confirm only count while their inputs are shown. The ID card and the
            // second address are not required.
            if (submitEmail.length() > 0
                    && ((containerPassword.getVisibility() == View.VISIBLE && submitPassword.length() > 0) || containerPassword.getVisibility() == View.GONE)
                    && submitFirstname.length() > 0
                    && submitLastname.length() > 0
                    && ((inputConfirmPassword.getVisibility() == View.VISIBLE && submitPasswordConfirm.length() > 0) || inputConfirmPassword.getVisibility() == View.GONE)
                    && submitBirthday.length() > 0
                    && submitTelNo.length() > 0
                    && addressFragment1.isValid()) {

                // The match is checked only while the password container is shown. For example,
                // abc against abd shows the mismatch message and nothing is sent.
                if(containerPassword.getVisibility() == View.VISIBLE && !submitPassword.equals(submitPasswordConfirm)) {
                    utils.showToastLongMessage(R.string.your_confirm_password_not_match);
                } else {
                    // The agreement is checked last, after every field has passed.
                    if(chkAgreement.isChecked()) {
                        submitRegister();
                    } else {
                        utils.showToastLongMessage(getString(R.string.text_alert_please_accept_agreement));
                    }
                }
            } else {
                // Only the first missing field is reported. Here the address is checked before the
                // phone number.
                if (submitEmail.length() == 0) {
                    utils.showToastLongMessage(R.string.please_input_email);
                } else if (containerPassword.getVisibility() == View.VISIBLE && submitPassword.length() == 0) {
                    utils.showToastLongMessage(R.string.please_input_password);
                } else if (inputConfirmPassword.getVisibility() == View.VISIBLE && submitPasswordConfirm.length() == 0) {
                    utils.showToastLongMessage(R.string.please_input_confirm_password);
                } else if (submitFirstname.length() == 0) {
                    utils.showToastLongMessage(R.string.please_input_firstname);
                } else if (submitLastname.length() == 0) {
                    utils.showToastLongMessage(R.string.please_input_lastname);
                } else if (submitBirthday.length() == 0) {
                    utils.showToastLongMessage(R.string.please_input_birth_date);
                } else if(!addressFragment1.isValid()) {
                    utils.showToastLongMessage(addressFragment1.getInvalidMessage());
                } else if (submitTelNo.length() == 0) {
                    utils.showToastLongMessage(R.string.please_input_tel);
                }
            }
        } else if (v.getId() == R.id.input_register_birthday) {
            birthdayPickerDialog.show();
        } else if (v.getId() == R.id.imageview_icon_info) {
            Intent intent = new Intent(getActivity(), InfoActivity.class);
            intent.putExtra("info", "referrer_code");
            startActivityForResult(intent, OPEN_INFO);
        }
    }

    /**
     * Ticking choice 1 clears any old referrer and shows its input; unticking hides it.
     * submitRegister then leaves the referrer out even if text remains in it.
     */
    @OnCheckedChanged(R.id.checkbox_survey_choice_1)
    public void onSelectSurveyByFriend(boolean isChecked) {
        if(isChecked) {
            editTextReferrer.setText("");
            containerRegisterReferrer.setVisibility(View.VISIBLE);
        } else {
            containerRegisterReferrer.setVisibility(View.GONE);
        }
    }

    @OnFocusChange({
            R.id.input_register_email,
            R.id.input_register_password,
            R.id.input_register_confirm_password,
            R.id.input_register_firstname,
            R.id.input_register_lastname,
            R.id.input_register_tel_no,
            R.id.edittext_register_referrer,
            R.id.input_register_id_card_no
    })
    void onFocusChange(View v, boolean hasFocus) {
        // Hides the keyboard when a bound input loses focus. Gaining focus does nothing here.
        if(!hasFocus) {
            InputMethodManager inputMethodManager = (InputMethodManager) Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Takes the Facebook profile fields. A missing key stops at that point; fields read before it
     * keep their new values and the rest keep their old ones. Verified and gender, which Facebook
     * often leaves out, are read with optString, so their absence gives "" and no gender.
     */
    public void setInitData(JSONObject jsonObject) {
        try {
            submitFacebookID = jsonObject.getString("id");
            submitFirstname = jsonObject.getString("first_name");
            submitLastname = jsonObject.getString("last_name");
            submitEmail = jsonObject.getString("email");
            submitVerified = jsonObject.optString("verified");
            // Any gender other than male or female maps to the no-gender value.
            if(jsonObject.optString("gender").equals("male")) {
                submitGender = User.GENDER_MALE;
            } else if(jsonObject.optString("gender").equals("female")) {
                submitGender = User.GENDER_FEMALE;
            } else {
                submitGender = User.GENDER_NO_GENDER;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the request body from the submit fields, tells the host that submitting has begun,
     * and posts it. The result reaches the host through the listener.
     */
    private void submitRegister() {
        JSONObject params = new JSONObject();
        String url;

        // A JSONException stops filling the body, but the request is still sent with whatever was
        // put in so far.
        try {
            params.put("email", submitEmail);
            params.put("first_name", submitFirstname);
            params.put("last_name", submitLastname);
            params.put("gender", submitGender);
            params.put("id_card", submitIDCardNo);
            params.put("phone_number", submitTelNo);
            // The referrer is sent only when survey choice 1 is ticked and the text is not empty.
            if(checkboxButtonSurvey1.isChecked() && !editTextReferrer.getText().toString().equals("")) {
                params.put("referrer", editTextReferrer.getText().toString());
            }

            // Both addresses are put in order, first then second, whether or not the second was
            // filled in.
            JSONArray address = new JSONArray();
            address.put(addressFragment1.getAddress().toJSONObject());
            address.put(addressFragment2.getAddress().toJSONObject());
            params.put("address", address);

            params.put("birthday", submitBirthday);

            if(mFromFacebook) {
                params.put("id", submitFacebookID);
                // Boolean.valueOf turns anything but true, in any case, into false, so a missing
                // verified value sends false.
                params.put("verified", Boolean.valueOf(submitVerified));
            } else {
                params.put("password", submitPassword);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(mFromFacebook) {
            url = "v1.4/oauth/facebook";
        } else {
            url = "v1.4/account/register";
        }

        // Sent as a JSON body with the JSON content type.
        StringEntity entity = new StringEntity(params.toString(), ContentType.APPLICATION_JSON);

        // The host is told before the request goes out; the handler below ends the round with
        // onSubmitRegisterSuccess or onSubmitRegisterFailure.
        registerFragmentListener.onBeginSubmitRegister();

        TryMeRestClient.post(url, entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString;
                try {
                    JsonParser parser = new JsonParser();
                    responseString = new String(responseBody, "UTF-8");
                    JsonObject jsonResult = parser.parse(responseString).getAsJsonObject();

                    // A status of ok counts as success. Any other status shows the server's
                    // message and reports failure.
                    if (jsonResult.get("status").getAsString().equals("ok")) {
                        if (jsonResult.has("data") && jsonResult.get("data").isJsonObject()) {
                            JsonObject data = jsonResult.get("data").getAsJsonObject();
                            // The survey answers go out only when data carries a non-null token,
                            // sent under that new account.
                            if (data.has("jwt") && !data.get("jwt").isJsonNull()) {
                                sendQuestionnaire(data.get("jwt").getAsString());
                            }
                        }
                        // After onDetach there is no host to tell, here and below; the
                        // questionnaire above is still sent.
                        if (registerFragmentListener != null) {
                            registerFragmentListener.onSubmitRegisterSuccess(jsonResult.get("message").getAsString());
                        }
                    } else {
                        utils.showToastLongMessage(jsonResult.get("message").getAsString());
                        if (registerFragmentListener != null) {
                            registerFragmentListener.onSubmitRegisterFailure();
                        }
                    }
                } catch (UnsupportedEncodingException | IllegalStateException | JsonParseException e) {
                    e.printStackTrace();
                    utils.showToastLongMessage(R.string.cannot_connect_server);
                    if (registerFragmentListener != null) {
                        registerFragmentListener.onSubmitRegisterFailure();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // After detach nothing is shown, not even the toast.
                if (registerFragmentListener == null) {
                    return;
                }
                utils.showToastLongMessage(R.string.cannot_connect_server);
                registerFragmentListener.onSubmitRegisterFailure();
            }
        });
    }

    /**
     * Sends the ticked survey numbers as an answer array under the given token. For example, boxes
     * 1 and 4 give the array 1, 4 as strings. With no box ticked no request is made. Both outcomes
     * are only logged, so the registration result does not depend on this call.
     */
    private void sendQuestionnaire(String userToken) {
        JSONObject params = new JSONObject();
        JSONArray answer = new JSONArray();

        if(checkboxButtonSurvey1.isChecked()) {
            answer.put("1");
        }
        if(checkboxButtonSurvey2.isChecked()) {
            answer.put("2");
        }
        if(checkboxButtonSurvey3.isChecked()) {
            answer.put("3");
        }
        if(checkboxButtonSurvey4.isChecked()) {
            answer.put("4");
        }
        if(checkboxButtonSurvey5.isChecked()) {
            answer.put("5");
        }

        if(answer.length() > 0) {
            try {
                params.put("answer", answer);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TryMeRestClient.post("v1.4/questionnaires", TryMeRestClient.getEntity(params.toString()), userToken, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String responseString;
                    try {
                        JsonParser parser = new JsonParser();
                        responseString = new String(responseBody, "UTF-8");
                        JsonObject jsonResult = parser.parse(responseString).getAsJsonObject();
                        Log.d("QUESTIONNAIRE", jsonResult.get("message").getAsString());
                    } catch (UnsupportedEncodingException | IllegalStateException | JsonParseException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // no body when the connection itself failed
                    if (responseBody == null) {
                        return;
                    }
                    JsonParser parser = new JsonParser();
                    String responseString;
                    try {
                        responseString = new String(responseBody, "UTF-8");
                        JsonObject jsonResult = parser.parse(responseString).getAsJsonObject();
                        Log.d("QUESTIONNAIRE", jsonResult.get("message").getAsString());
                    } catch (UnsupportedEncodingException | IllegalStateException | JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends one event with the screen name as its category. For example, the submit click sends
     * action click, label register, value 1.
     */
    private void sendTracker(String action, String label, long value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(trackerScreenName)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Implemented by the host activity, as checked in onAttach. onBeginSubmitRegister comes before
     * the request, and onSubmitRegisterSuccess carries the server's message.
     */
    public interface RegisterFragmentListener {
        void onBeginSubmitRegister();
        void onSubmitRegisterSuccess(String message);
        void onSubmitRegisterFailure();
    }
}

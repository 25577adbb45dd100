/*
 * Shows the user's profile for editing and sends changes to the server. onAttach takes the host
 * activity as listener, onCreate reads the title flag and sends a screen hit, onCreateView binds
 * views and builds the birthday picker and ID-number watcher, onViewCreated adds two address child
 * fragments, and onStart fills the inputs from a new User. The ID field shows a dashed, partly
 * masked form, so the real number lives in nonFormatIDCardNo, which the watcher, onStart, the
 * request and its response share. A save click validates, PUTs JSON, and on success stores the
 * returned values in the User and tells the host.
 */
package layout;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnFocusChange;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the submit button and the birthday field, which onClick
 * tells apart by view id.
 */
public class UpdateProfileFragment extends Fragment implements View.OnClickListener {

    public static final String ARG_SHOW_TITLE = "showTitle";
    public static final String ARG_REF_CODE = "refCode";

    @Bind(R.id.update_profile_header) TextView textUpdateProfile;
    @Bind(R.id.input_update_profile_firstname) EditText textFirstname;
    @Bind(R.id.input_update_profile_lastname) EditText textLastname;
    @Bind(R.id.radio_update_profile_male) RadioButton radioGenderMale;
    @Bind(R.id.radio_update_profile_female) RadioButton radioGenderFemale;
    @Bind(R.id.radio_update_profile_none) RadioButton radioGenderNone;
    @Bind(R.id.input_update_profile_id_card_no) EditText textIDCardNo;
    @Bind(R.id.input_update_profile_tel_no) EditText textTelNo;
    @Bind(R.id.input_update_profile_birthday) EditText textBirthday;
    @Bind(R.id.btn_submit_update_profile) Button buttonSubmitUpdateProfile;

    private Utils utils;
    private Context context;
    private User user;
    /**
     * The ID number as the user really entered it, including the digits the field masks, or empty
     * when there is none. This is what submitUpdateProfile sends.
     */
    private String nonFormatIDCardNo = "";
    /**
     * Boxed, but it is only set from arguments with a false default, so the unboxing in onStart
     * never meets null.
     */
    private Boolean showTitle = false;
    private AddressFragment addressFragment1;
    private AddressFragment addressFragment2;
    private DatePickerDialog birthdayPickerDialog;
    private SimpleDateFormat dateFormat;
    /**
     * The host activity, cast in onAttach and cleared in onDetach. onStart calls it without a null
     * check, so it relies on the fragment being attached.
     */
    private UpdateProfileFragmentListener updateProfileFragmentListener;

    /**
     * onStartUpdateProfile is called at each onStart and onBeginSubmitUpdateProfile when a save
     * request starts. Then comes either onSubmitUpdateProfileSuccess with the saved User or
     * onSubmitUpdateProfileFailure.
     */
    public interface UpdateProfileFragmentListener{
        void onStartUpdateProfile();
        void onBeginSubmitUpdateProfile();
        void onSubmitUpdateProfileSuccess(User user);
        void onSubmitUpdateProfileFailure();
    }

    // Analytic screen name
    private String trackerScreenName = "profile view";

    private Tracker tracker;

    /**
     * Puts the flags into the fragment arguments, which the framework keeps across recreation;
     * onCreate reads showTitle back from them.
     */
    public static UpdateProfileFragment newInstance(Boolean showTitle, String refCode){

        Bundle args = new Bundle();

        UpdateProfileFragment fragment = new UpdateProfileFragment();

        args.putBoolean(ARG_SHOW_TITLE, showTitle);
        args.putString(ARG_REF_CODE, refCode);

        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View updateProfileView = inflater.inflate(R.layout.fragment_update_profile, container, false);

        // Fills the @Bind fields through ButterKnife, and every use of those fields below depends
        // on this running first.
        ButterKnife.bind(this, updateProfileView);

        // Initial date format
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // TYPE_NULL keeps the soft keyboard from editing the field, so its text comes only from
        // the picker and from onStart. A tap opens the picker through onClick.
        textBirthday.setInputType(InputType.TYPE_NULL);
        textBirthday.setOnClickListener(this);

        // Birthday picker dialog, initially set to today
        Calendar newCalendar = Calendar.getInstance();
        // Built once per view, and onStart later moves its selection to the user's birthday.
        birthdayPickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar's month, so it passes straight through;
                // dateFormat then writes month 0 as 01.
                newDate.set(year, monthOfYear, dayOfMonth);
                textBirthday.setText(dateFormat.format(newDate.getTime()));
            }
        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        textIDCardNo.addTextChangedListener(new TextWatcher() {

            // The last text this watcher put in the field, or null before it has written any. Dash
            // counts are compared against it, and it is restored when input grows past the limit.
            String previousIDCardNo = null;
            String previousNonFormatIDCardNo = "";
            // Characters added by the current edit (one typed, or several pasted), or "" when the
            // edit did not lengthen the number. Set in onTextChanged, read in afterTextChanged.
            String resultChar = "";
            // Where the current edit's characters go in the raw number: the count of cleaned
            // characters before the edit's start. Set in onTextChanged.
            int resultIndex = 0;
            // setCodeEdit accepts cleaned text up to this many characters. A fourteenth character
            // is accepted but then dropped from both the display and the raw number.
            int maxCodeLength = 14;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Resets the raw number to the last value this watcher recorded. Once that value
                // is non-empty, a value assigned elsewhere (the update response) is replaced at the
                // next edit. onStart empties the field first, which clears that record.
                if (!previousNonFormatIDCardNo.equals("")){
                    nonFormatIDCardNo = previousNonFormatIDCardNo;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // A grown number gets the new characters where they were typed, and is held to 13
                // as formatIDCardNo holds the display. Otherwise the characters the edit took away
                // are cut out of the raw number where they were, down to the cleaned length.
                if (!resultChar.equals("")){
                    nonFormatIDCardNo = nonFormatIDCardNo.substring(0, resultIndex) + resultChar + nonFormatIDCardNo.substring(resultIndex);
                    nonFormatIDCardNo = nonFormatIDCardNo.substring(0, Math.min(nonFormatIDCardNo.length(), maxCodeLength - 1));
                } else{

                    String enteredIDCardNo = textIDCardNo.getText().toString();

                    if (!enteredIDCardNo.equals("")){
                        String cleanIDCardNo = cleanNonCodeCharacter(enteredIDCardNo);
                        nonFormatIDCardNo = nonFormatIDCardNo.substring(0, resultIndex) + nonFormatIDCardNo.substring(resultIndex + nonFormatIDCardNo.length() - cleanIDCardNo.length());
                    } else{
                        nonFormatIDCardNo = "";
                    }
                }

                previousNonFormatIDCardNo = nonFormatIDCardNo;

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Example: raw 123456789 shows as 1-2345-6789. Typing 0 at the end gives start 11,
                // resultIndex 9 and cleaned text 1234567890. formatIDCardNo finds 0 as new and
                // shows 1-2345-6789X-, and afterTextChanged makes the raw number 1234567890.
                String enteredIDCardNo = textIDCardNo.getText().toString();

                // Where typed characters go in the raw number. None is new until
                // formatIDCardNo finds one, so an emptied field adds none.
                resultIndex = cleanNonCodeCharacter(s.subSequence(0, start).toString()).length();
                resultChar = "";

                // 1. Clean all the formatting
                String cleanIDCardNo = cleanNonCodeCharacter(enteredIDCardNo);

                // 2. Format string with dash
                String formattedIDCardNo = formatIDCardNo(cleanIDCardNo);

                // 3. Get currently position for focus
                int selectionStart = textIDCardNo.getSelectionStart();

                // 4. Handle delete dash button; delete digit behind dash instead
                formattedIDCardNo = handleDashedDeletion(enteredIDCardNo, formattedIDCardNo, selectionStart);

                // 5. Calculate diff after format;
                int lengthDiff = formattedIDCardNo.length() - enteredIDCardNo.length();

                // 6. Set edit text selection to correct position
                setCodeEdit(cleanIDCardNo, formattedIDCardNo, selectionStart, lengthDiff);

            }

            // Keeps only digits and X, so the masking Xs of the display survive and count toward
            // the length, while dashes and any other characters are dropped.
            private String cleanNonCodeCharacter(String enteredCode){
                return enteredCode.toString().replaceAll("[^0-9X]", "");
            }

            // Inserts dashes and masks every digit after the ninth with "X"
            private String formatIDCardNo(String idCardNo){

                String formattedIDCardNo = "";

                for (int i = 0; i < idCardNo.length(); i++) {

                    // resultChar is decided once, at the last character: as many characters from
                    // resultIndex as the raw number is shorter than the cleaned text are new.
                    if (i == idCardNo.length() - 1 && idCardNo.length() <= maxCodeLength){

                        if (nonFormatIDCardNo.length() < idCardNo.length()){
                            // Example: raw 123 and cleaned 1234 after typing 4 at the end, with
                            // resultIndex 3, give resultChar 4. Pasting 45 there instead gives
                            // cleaned 12345, a difference of two, and resultChar 45.
                            resultChar = idCardNo.substring(resultIndex, resultIndex + idCardNo.length() - nonFormatIDCardNo.length());
                        }else{
                            resultChar = "";
                        }
                    }

                    if (i < 9){
                        formattedIDCardNo += idCardNo.charAt(i);
                    }else{
                        formattedIDCardNo += "X";
                    }

                    // Dashes follow the 1st, 5th, 10th and 12th characters, and one appears as
                    // soon as a group fills. So 12345 shows as 1-2345-, and 1234567890123 shows as
                    // 1-2345-6789X-XX-X.
                    if (i == 0 || i == 4 || i == 9 || i == 11) {
                        formattedIDCardNo += "-";
                    }
                }

                // At 14 characters the X added last is cut, so the fourteenth character never
                // shows. No dash follows index 12, so only that X goes.
                if (idCardNo.length() == maxCodeLength){
                    formattedIDCardNo = formattedIDCardNo.substring(0, formattedIDCardNo.length() - 1);
                }

                return formattedIDCardNo;
            }

            private String handleDashedDeletion(String enteredIDCardNo, String formattedIDCardNo, int selectionStart){

                // Runs only once this watcher has written text of two or more characters and both
                // texts are non-empty, so the first edit and an emptied field are formatted
                // normally.
                if (!enteredIDCardNo.equals("") && !formattedIDCardNo.equals("") && previousIDCardNo != null && previousIDCardNo.length() > 1) {

                    int previousCodeDashedCount = dashedCount(previousIDCardNo);
                    int currentCodeDashedCount = dashedCount(enteredIDCardNo);

                    // Example: from 1-234 (raw 1234), deleting the dash with the cursor just after
                    // it leaves 1234 with the cursor at 1. The 1 before the cursor is cut,
                    // resultIndex drops from 1 to 0, and the rest reformats to 2-34.
                    // afterTextChanged then cuts the raw number to 234.
                    if (currentCodeDashedCount < previousCodeDashedCount) {

                        // A dash was deleted: remove the character before the cursor instead and reformat
                        formattedIDCardNo = formattedIDCardNo.substring(0, selectionStart - 1) + formattedIDCardNo.substring(selectionStart);
                        // That character is the cleaned one just before resultIndex.
                        resultIndex--;
                        String cleanCode = cleanNonCodeCharacter(formattedIDCardNo);
                        formattedIDCardNo = formatIDCardNo(cleanCode);
                    }
                }

                return formattedIDCardNo;
            }

            private int dashedCount(String formattedCode){
                //we just find dash count
                return formattedCode.replaceAll("[^-]", "").length();
            }

            private void setCodeEdit(String cleanIDCardNo, String formattedIDCardNo, int selectionStart, int lengthDiff){

                // Even when setSelection throws, the catch below lets the listener be added back
                // afterwards.
                textIDCardNo.removeTextChangedListener(this);

                try{

                    if (cleanIDCardNo.length() <= maxCodeLength){

                        textIDCardNo.setText(formattedIDCardNo);

                        // lengthDiff moves the cursor past dashes the formatting added or removed.
                        // Typing 5 into 1-234 gives 1-2345 with the cursor at 6; the formatted
                        // 1-2345- is one longer, so the cursor lands at 7, after the new dash.
                        textIDCardNo.setSelection(selectionStart + lengthDiff);

                        utils.showLog(String.valueOf(selectionStart));
                        utils.showLog(String.valueOf(lengthDiff));

                        // Recorded only for accepted text, so both the dash comparison and the
                        // restore below use the last display shown.
                        previousIDCardNo = formattedIDCardNo;

                    }else{
                        // More than 14 cleaned characters, as from a long paste, brings back the
                        // last accepted display and moves the cursor to its end.
                        textIDCardNo.setText(previousIDCardNo);
                        textIDCardNo.setSelection(previousIDCardNo.length());
                    }

                }catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }

                // TextWatcher cannot be called recursively. Do set text & cursor position then add listener
                textIDCardNo.addTextChangedListener(this);

            }

        });

        buttonSubmitUpdateProfile.setOnClickListener(this);

        return updateProfileView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // New child fragments are made each time the view is created and replace whatever the
        // containers held. onStart fills them, and the submit path reads them through these
        // fields.
        addressFragment1 = new AddressFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.container_update_profile_address_1, addressFragment1).commit();

        addressFragment2 = new AddressFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.container_update_profile_address_2, addressFragment2).commit();

        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept for Utils and User, which onStart builds from it.
        this.context = getActivity();

        Bundle bundle = getArguments();

        if (bundle != null){
            // Only the title flag is read back from the arguments. Without arguments it stays
            // false.
            showTitle = bundle.getBoolean(ARG_SHOW_TITLE, false);
        }

        // Obtain the shared Tracker instance.
        Application application = (Application) getActivity().getApplication();
        tracker = application.getDefaultTracker();

        // Screen name
        tracker.setScreenName(trackerScreenName);
        // Sent in onCreate, so there is one screen hit per fragment creation, not one per return
        // to the screen.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onStart() {

        super.onStart();

        // Initial utility
        utils = new Utils(this.context);

        // Initial user instance
        user = new User(this.context);

        if (showTitle){
            textUpdateProfile.setVisibility(View.VISIBLE);
        }else{
            textUpdateProfile.setVisibility(View.GONE);
        }

        // Only the first address is marked required, which matches onClick validating only
        // addressFragment1.
        addressFragment1.isRequired();

        textFirstname.setText(user.getFirstname());
        textLastname.setText(user.getLastname());

        // A male or female gender locks all three options, so the gender cannot be changed here
        // once it is set. Any other value selects none and leaves the options enabled.
        if (user.getGender().equals(User.GENDER_MALE)){
            radioGenderMale.setChecked(true);
            disableGenderOptions();
        }else if(user.getGender().equals(User.GENDER_FEMALE)){
            radioGenderFemale.setChecked(true);
            disableGenderOptions();
        }else{
            radioGenderNone.setChecked(true);
        }

        // The string "null" is treated the same as a missing value.
        if (user.getIDCardNo() != null && !user.getIDCardNo().equals("null")){
            // This must be set before setText. The watcher runs on setText and cuts
            // nonFormatIDCardNo to the cleaned length, so the raw number has to be in place
            // already. Emptying the field first clears the watcher's record of an unsaved edit,
            // which it would otherwise put back in place of this number.
            textIDCardNo.setText("");
            nonFormatIDCardNo = user.getIDCardNo();
            textIDCardNo.setText(user.getFormatIDCardNo());
        }else{
            nonFormatIDCardNo = "";
            textIDCardNo.setText("");
        }

        textTelNo.setText(user.getTelNo());

        if (user.getAddressItem(0) != null){
            addressFragment1.setAddress(user.getAddressItem(0));
        }

        if (user.getAddressItem(1) != null){
            addressFragment2.setAddress(user.getAddressItem(1));
        }

        textBirthday.setText(user.getBirthday());

        // If the birthday is not in yyyy-MM-dd form, the parse failure is only logged and the
        // picker stays on today's date.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();

        try {
            Date date = df.parse(user.getBirthday());
            calendar.setTime(date);
            birthdayPickerDialog.getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        updateProfileFragmentListener.onStartUpdateProfile();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            // The host is the activity, not the context argument. An activity without the
            // interface fails here with the message below.
            updateProfileFragmentListener = (UpdateProfileFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement UpdateProfileFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the request callbacks in submitUpdateProfile can tell that the host is gone.
        updateProfileFragmentListener = null;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_submit_update_profile){

            // Counted before validation, so every tap on save is tracked, including taps that stop
            // at a missing field.
            sendTracker("click", "save", 1);

            // Checks stop at the first empty field and show its message. The ID number, gender and
            // second address are not required.
            if (textFirstname.getText().toString().equals("")){
                utils.showToastLongMessage(R.string.please_input_firstname);
            }else if (textLastname.getText().toString().equals("")){
                utils.showToastLongMessage(R.string.please_input_lastname);
            }else if (textBirthday.getText().toString().equals("")){
                utils.showToastLongMessage(R.string.please_input_birth_date);
            }else if (textTelNo.getText().toString().equals("")){
                utils.showToastLongMessage(R.string.please_input_tel);
            }else if (!addressFragment1.isValid()){
                utils.showToastLongMessage(addressFragment1.getInvalidMessage());
            }else{
                submitUpdateProfile();
            }

        }else if (v.getId() == R.id.input_update_profile_birthday){
            birthdayPickerDialog.show();
        }

    }

    @OnFocusChange({R.id.input_update_profile_firstname, R.id.input_update_profile_lastname, R.id.input_update_profile_id_card_no, R.id.input_update_profile_tel_no})
    void onFocusChange(View v, boolean hasFocus){
        // Acts only on losing focus: the keyboard is hidden through the window token of the field
        // that lost focus.
        if (!hasFocus){
            InputMethodManager inputMethodManager = (InputMethodManager) Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void disableGenderOptions(){
        radioGenderMale.setEnabled(false);
        radioGenderFemale.setEnabled(false);
        radioGenderNone.setEnabled(false);
    }

    private void submitUpdateProfile(){

        JSONObject requestParams = new JSONObject();

        try {

            requestParams.put("first_name", textFirstname.getText().toString());
            requestParams.put("last_name", textLastname.getText().toString());

            // The raw number, not the field's masked text, is what the server receives.
            requestParams.put("id_card", nonFormatIDCardNo);
            utils.showLog(nonFormatIDCardNo);

            requestParams.put("phone_number", textTelNo.getText().toString());

            JSONArray address = new JSONArray();
            address.put(addressFragment1.getAddress().toJSONObject());
            address.put(addressFragment2.getAddress().toJSONObject());
            requestParams.put("address", address);

            requestParams.put("birthday", textBirthday.getText().toString());

            // Stays empty when no gender is checked, as with the none option.
            String gender = "";

            if (radioGenderMale.isChecked()){
                gender = User.GENDER_MALE;
            }else if (radioGenderFemale.isChecked()){
                gender = User.GENDER_FEMALE;
            }

            requestParams.put("gender", gender);

        }catch (JSONException e){
            // A failing put skips the keys after it, but the request below is still sent with the
            // keys already added.
            e.printStackTrace();
        }

        StringEntity entity = TryMeRestClient.getEntity(requestParams.toString());

        TryMeRestClient.put("v1.4/account/update", entity, user.getToken(), new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // After onDetach there is no host to tell, here and in the answers below.
                if (updateProfileFragmentListener == null){
                    return;
                }
                updateProfileFragmentListener.onBeginSubmitUpdateProfile();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (updateProfileFragmentListener == null){
                    return;
                }

                try{

                    JsonParser parser = new JsonParser();

                    // The body is decoded as UTF-8 and must be a JSON object with a status field.
                    JsonObject jsonResult = parser.parse(new String(responseBody, "UTF-8")).getAsJsonObject();

                    String status = jsonResult.get("status").getAsString();

                    if (status.equals("ok")){

                        JsonObject data = jsonResult.get("data").getAsJsonObject();

                        // first_name and last_name are read without a has check. The other fields
                        // are copied only when present, and some only when they are not JSON null.
                        user.setFirstname(data.get("first_name").getAsString());
                        user.setLastname(data.get("last_name").getAsString());

                        if (data.has("email")){
                            user.setEmail(data.get("email").getAsString());
                        }

                        if (data.has("gender")){
                            user.setGender(data.get("gender").getAsString());
                        }

                        if (data.has("id_card") && !data.get("id_card").isJsonNull()){
                            // Keeps the raw number in step with what the server stored, so a later
                            // save sends it again.
                            nonFormatIDCardNo = data.get("id_card").getAsString();
                            user.setIDCardNo(data.get("id_card").getAsString());
                        }

                        if (data.has("phone_number")){
                            user.setTelNo(data.get("phone_number").getAsString());
                        }

                        if (data.has("credits") && !data.get("credits").isJsonNull()){
                            user.setCredits(data.get("credits").getAsInt());
                        }

                        if (data.has("address") && !data.get("address").isJsonNull()){
                            user.setAddressItems(data.get("address").getAsJsonArray().toString());
                        }

                        if (data.has("birthday") && !data.get("birthday").isJsonNull()){
                            user.setBirthday(data.get("birthday").getAsString());
                        }

                        if (data.has("picture_url") && !data.get("picture_url").isJsonNull()){
                            user.setPictureURL(data.get("picture_url").getAsString());
                        }

                        // Saved before the host is told, so whatever the host does with user
                        // follows the save.
                        user.save();

                        updateProfileFragmentListener.onSubmitUpdateProfileSuccess(user);

                    }else{

                        // The server's message is shown, and the host gets a failure.
                        utils.showAlertDialog(jsonResult.get("message").getAsString());

                        updateProfileFragmentListener.onSubmitUpdateProfileFailure();

                    }

                }catch (UnsupportedEncodingException e){

                    e.printStackTrace();

                    updateProfileFragmentListener.onSubmitUpdateProfileFailure();

                    utils.showToastMessage(R.string.cannot_connect_server);

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (updateProfileFragmentListener == null){
                    return;
                }

                // Transport or HTTP errors only notify the host; no message is shown here.
                updateProfileFragmentListener.onSubmitUpdateProfileFailure();

            }

        });

    }

    private void sendTracker(String action, String label, long value){

        // Events use the screen name as their category, so they group with the screen hit sent in
        // onCreate.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(trackerScreenName)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());

    }


}

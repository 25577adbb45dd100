/*
 * Runs the redeem screen for one campaign item. It shows the item, asks the server how many
 * redemptions remain, and lets the user qualify with a code, with answered questions or with
 * nothing before confirming a coupon. The host activity supplies the item through
 * setProductContent and hears each stage through CodeSubmitFragmentListener. Verify and submit
 * taps pass local checks and may detour through demographic dialogs that save the profile. They
 * then post a verify request or open a location screen with the collected JSON. Typed codes and
 * answers wait in the Application object while the user is away, and setRedeemView restores them.
 */
package layout;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.ProductContent;
import net.alvavex.try_me.model.ProductContent.ProductItem;
import net.alvavex.try_me.shared.App;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for the verify, submit and favorite buttons and as key listener for the
 * code field, so both routes end in onClick.
 */
public class CodeSubmitFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {
    /**
     * The campaign shown here, set by setProductContent. onStart dereferences it, so it must be
     * set before the fragment starts. afterVerifySuccess changes its redeem status to unused in
     * place.
     */
    private ProductItem ITEM = null;
    /**
     * The demographic dialog now open. Each of the three open methods replaces it, and saveProfile
     * dismisses it after a successful profile update.
     */
    private MaterialDialog demographicDialog;
    /**
     * Read from the arguments in onCreateView. When true and the item is not active, onStart opens
     * the e-coupon result dialog at once.
     */
    private Boolean mShowConfirmUseDialogOnOpen = false;
    private Tracker tracker;
    /**
     * Used as the event category in sendTracker, not as the screen name; onCreate reports a
     * different screen name.
     */
    private String trackerScreenName = "redeem view";
    /**
     * The host activity, captured in onAttach and cleared in onDetach. The count-redeem callbacks
     * in onStart check it for null because a reply can arrive after detach.
     */
    private CodeSubmitFragmentListener codeSubmitFragmentListener;

    @Bind(R.id.img_product_cover) ImageView imageProductCover;
    @Bind(R.id.img_product_brand) ImageView imageProductBrand;
    @Bind(R.id.text_product_title) TextView textProductTitle;
    @Bind(R.id.button_favorite) Button buttonFavorite;
    @Bind(R.id.text_product_description) TextView textProductDescription;

    @Bind(R.id.block_code_submit_remain) LinearLayout containerCodeRemain;
    @Bind(R.id.text_remain_label) TextView textRemainLabel;
    @Bind(R.id.text_remain_redeem_code) TextView textRemainRedeemCode;
    @Bind(R.id.btn_submit_coupon) Button buttonSubmitCoupon;

    @Bind(R.id.container_redeem_code_block) LinearLayout containerRedeemCodeBlock;
    @Bind(R.id.container_question) LinearLayout containerQuestion;

    @Bind(R.id.edt_code_input) EditText edtCodeInput;
    @Bind(R.id.btn_verify_code) Button buttonVerifyCode;

    @Bind(R.id.container_purchase_block) LinearLayout containerPurchaseBlock;
    @Bind(R.id.textview_purchase_message) TextView textPurchaseMessage;

    @Bind(R.id.container_not_available) LinearLayout containerNotAvailable;

    /**
     * Built in onStart rather than onCreate, so checks that read the profile, such as
     * checkAlreadyRedeemUsed, assume the fragment has started.
     */
    private User user;
    private Utils utils;
    private App mApp;
    private Application application;
    /**
     * The host activity, taken in onCreate and used to build dialogs, views and helpers.
     */
    private Context context;
    /**
     * Remaining redemptions reported by the count-redeem call. Zero or less switches the screen to
     * not-available.
     */
    private int REMAIN_REDEEM_QUANTITY = 0;

    /**
     * Root of the inflated layout, kept so getAllAnswers can find the checked radio button by its
     * generated id.
     */
    private View codeSubmitView;

    public CodeSubmitFragment() {
    }

    /**
     * Same as newInstance(false, ""), so no confirm dialog is shown on open.
     */
    public static CodeSubmitFragment newInstance() {
        return newInstance(false,"");
    }

    /**
     * Stores both values in the argument bundle instead of fields, so they survive when the system
     * re-creates the fragment. onCreateView reads showConfirmUseDialogOnOpen back.
     */
    public static CodeSubmitFragment newInstance(Boolean showConfirmUseDialogOnOpen, String selectedRedeemLocation) {
        Bundle args = new Bundle();
        args.putBoolean("showConfirmUseDialogOnOpen",showConfirmUseDialogOnOpen);
        args.putString("selectedRedeemLocation", selectedRedeemLocation);
        CodeSubmitFragment codeSubmitFragment = new CodeSubmitFragment();
        codeSubmitFragment.setArguments(args);
        return codeSubmitFragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        codeSubmitView = inflater.inflate(R.layout.fragment_code_submit, container, false);
        // Binding must follow inflation and come before any use of the @Bind fields below.
        ButterKnife.bind(this, codeSubmitView);

        // Defaults to false when the key is absent from the bundle.
        mShowConfirmUseDialogOnOpen = getArguments().getBoolean("showConfirmUseDialogOnOpen", false);

        // AllCaps upper-cases letters as they are typed. 19 characters is a hard cap on the raw
        // text, while the watcher below limits the code itself to eight letters or digits.
        edtCodeInput.setFilters(new InputFilter[]{ new InputFilter.AllCaps(), new InputFilter.LengthFilter(19) });
        // Lets Enter in the code field start verification through onKey.
        edtCodeInput.setOnKeyListener(this);
        // Reformats the code while the user types into groups of four joined by a dash, such as
        // ABCD-EFGH. It keeps the cursor in place and refuses input beyond eight code characters.
        edtCodeInput.addTextChangedListener(new TextWatcher() {
            // The last text this watcher accepted. It is restored when input grows past the limit
            // and compared with new text to detect a deleted dash.
            String previousCode = null;
            int maxGroupedCharacter = 4;
            int maxCodeLength = 8;


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("TEST","TEST");
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the changed range, so pasting, typing and
                // deleting all take the same path.
                String enteredCode = edtCodeInput.getText().toString().toUpperCase();
                String cleanCode = "";
                String formattedCode = "";
                cleanCode = cleanNonCodeCharacter(enteredCode);
                // Example: typing "ABCD" gives the clean code "ABCD" and the formatted "ABCD-", so
                // the dash appears as soon as a group is full.
                formattedCode = formatRedeemCode(cleanCode);
                int selectionStart = edtCodeInput.getSelectionStart();

                // Re-format when a dash was deleted
                formattedCode = handleDashedDeletion(enteredCode, formattedCode, selectionStart);

                // Grows when the formatter adds dashes and shrinks when it drops characters;
                // setCodeEdit moves the cursor by this much. Example: entered "ABCD" with the
                // cursor at 4 becomes "ABCD-", a difference of 1, so the cursor lands at 5, after
                // the dash.
                int lengthDiff = formattedCode.length() - enteredCode.length();
                setCodeEdit(cleanCode, formattedCode, selectionStart, lengthDiff);
            }

            private String cleanNonCodeCharacter(String enteredCode) {
                // Strips dashes and anything else that is not an ASCII letter or digit, e.g. "AB-C
                // D" becomes "ABCD".
                return enteredCode.replaceAll("[^A-Za-z0-9]", "");
            }

            // Appends a dash after every fourth character. Example: "ABCDE" becomes "ABCD-E", and
            // "ABCD" becomes "ABCD-", because only the full-length case drops its trailing dash.
            private String formatRedeemCode(String redeemCode) {
                String formattedRedeemCode = "",currentChar;
                int groupedCharacters = 0;
                for(int i = 0; i < redeemCode.length(); i++){
                    currentChar = Character.toString(redeemCode.charAt(i));
                    formattedRedeemCode += currentChar;
                    groupedCharacters += 1;

                    if(groupedCharacters == maxGroupedCharacter){
                        formattedRedeemCode += "-";
                        groupedCharacters = 0;
                    }
                }

                // drop the trailing dash of a full-length code
                if(redeemCode.length() == maxCodeLength){
                    // Example: the eight characters "ABCDEFGH" build "ABCD-EFGH-" and leave here
                    // as "ABCD-EFGH", nine characters in all.
                    formattedRedeemCode = formattedRedeemCode.substring(0,formattedRedeemCode.length()-1);
                }
                return formattedRedeemCode;
            }

            // When the new text has fewer dashes than the last accepted text, the user deleted a
            // dash. The character just before the cursor is then removed as well and the code
            // regrouped. Example: previous "ABCD-E"; the user deletes the dash, leaving "ABCDE"
            // with the cursor at 4. The formatted "ABCD-E" loses the character at index 3 and
            // becomes "ABC-E", which regroups to "ABCE-".
            private String handleDashedDeletion(String enteredCode, String formattedCode, int selectionStart) {
                if(!enteredCode.equals("") && !formattedCode.equals("")){
                    int previousCodeDashedCount = 0;
                    // Needs a previous text of at least two characters to compare against, so the
                    // first keystroke is never treated as a dash deletion.
                    if (previousCode != null && previousCode.length() > 1) {
                        previousCodeDashedCount = dashedCount(previousCode);
                        int currentCodeDashedCount = dashedCount(enteredCode);

                        if (currentCodeDashedCount < previousCodeDashedCount) {
                            formattedCode = formattedCode.substring(0, selectionStart - 1) + formattedCode.substring(selectionStart);
                            String cleanCode = cleanNonCodeCharacter(formattedCode);
                            formattedCode = formatRedeemCode(cleanCode);
                        }
                    }
                }
                return formattedCode;
            }

            // Counts dashes by deleting every other character, e.g. "ABCD-EFGH" gives 1.
            private int dashedCount(String formattedCode) {
                return formattedCode.replaceAll("[^-]","").length();
            }

            private void setCodeEdit(String cleanCode, String formattedCode, int selectionStart, int lengthDiff) {
                // The listener is detached while setText runs, because setText would otherwise
                // call onTextChanged again from inside itself. It is reattached at the end.
                edtCodeInput.removeTextChangedListener(this);

                // Accepts up to eight code characters. A ninth restores the last accepted text
                // with the cursor at its end. previousCode changes only on accepted input.
                if(cleanCode.length() <= maxCodeLength){
                    edtCodeInput.setText(formattedCode);
                    edtCodeInput.setSelection(selectionStart+lengthDiff);
                    previousCode = formattedCode;
                } else {
                    edtCodeInput.setText(previousCode);
                    edtCodeInput.setSelection(previousCode != null ? previousCode.length() : 0);
                }

                edtCodeInput.addTextChangedListener(this);
            }
        });


        // Focusing the code field runs the once-per-day check early, so a user who already
        // redeemed today sees the alert before typing.
        edtCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    checkAlreadyRedeemUsed();
                }
            }
        });


        // These three buttons share onClick. The purchase button is wired separately through
        // @OnClick.
        buttonVerifyCode.setOnClickListener(this);
        buttonSubmitCoupon.setOnClickListener(this);
        buttonFavorite.setOnClickListener(this);

        return codeSubmitView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created here rather than in onCreate, so every later check in this fragment depends on
        // onStart having run.
        user = new User(context);

        // The listener hears about the item before the views are filled or any request starts.
        codeSubmitFragmentListener.onStartCodeSubmitFragment(ITEM);

        textProductTitle.setText(ITEM.getTitle());
        textProductDescription.setText(ITEM.getDescription());
        // An empty URL skips Glide and leaves the layout's own image in place.
        if (!ITEM.getCoverURL().equals("")) {
            Glide.with(getContext())
                    .load(ITEM.getCoverURL())
                    .into(imageProductCover);
        }
        if (!ITEM.getBrandPictureURL().equals("")) {
            Glide.with(getContext())
                    .load(ITEM.getBrandPictureURL())
                    .into(imageProductBrand);
        }
        if (ITEM.isFavorite()) {
            buttonFavorite.setBackgroundResource(R.drawable.icon_favorite);
        } else {
            buttonFavorite.setBackgroundResource(R.drawable.icon_unfavorite);
        }



        // An active item still has to be redeemed, so the remaining count is fetched first. The
        // redeem controls are set up only when some remain. Any other status skips the request and
        // sets up the coupon button instead.
        if(ITEM.getRedeemStatus().equals("active")){
            TryMeRestClient.get("v1.4/campaign/count-redeem/" + ITEM.getObjectID(), new RequestParams(),
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // Paired with onCodeSubmitFragmentLoaded, which both onSuccess and
                            // onFailure call.
                            codeSubmitFragmentListener.onBeginCodeSubmitFragmentLoading();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // A user who has already left this screen needs neither the count nor
                            // its alerts.
                            if (codeSubmitFragmentListener == null) return;
                            codeSubmitFragmentListener.onCodeSubmitFragmentLoaded();
                            try {
                                // A status other than ok, or a reply lacking the status or data
                                // key (a JSONException), both end in the alert that leaves the
                                // screen.
                                if(response.getString("status").equals("ok")){
                                    REMAIN_REDEEM_QUANTITY = response.getInt("data");
                                    // Zero or a negative count hides the remaining-count row and
                                    // the whole code block and shows the not-available panel
                                    // instead. setRedeemView is not called then.
                                    if(REMAIN_REDEEM_QUANTITY <= 0){
                                        containerCodeRemain.setVisibility(View.GONE);
                                        containerRedeemCodeBlock.setVisibility(View.GONE);
                                        containerNotAvailable.setVisibility(View.VISIBLE);
                                    } else {
                                        // Example: 12345 remaining shows as "12,345".
                                        NumberFormat formatter = new DecimalFormat("#,##0");
                                        textRemainRedeemCode.setText(formatter.format(REMAIN_REDEEM_QUANTITY));

                                        setRedeemView();
                                    }
                                } else {
                                   showCannotCheckRedeemAlert();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showCannotCheckRedeemAlert();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (codeSubmitFragmentListener == null) return;
                            codeSubmitFragmentListener.onCodeSubmitFragmentLoaded();
                            showCannotCheckRedeemAlert();
                            utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                        }
                    });
        } else {
            // For these two types the remaining-count row is hidden; for other types it keeps its
            // layout visibility.
            if (ITEM.getRedeemType().equals("no_code_required") || ITEM.getRedeemType().equals("require_question")) {
                containerCodeRemain.setVisibility(View.GONE);
            }

            buttonSubmitCoupon.setVisibility(View.VISIBLE);

            // After a successful verify the status is unused, so the button offers the coupon in
            // red. Any other status shows it as already used, in gray, and onClick takes no action
            // on its taps.
            if(ITEM.getRedeemStatus().equals("unused")){
                buttonSubmitCoupon.setText(getString(R.string.text_submit_e_coupon));
                buttonSubmitCoupon.setBackgroundResource(R.drawable.red_button);
            } else {
                buttonSubmitCoupon.setText(getString(R.string.text_right_is_used));
                buttonSubmitCoupon.setBackgroundResource(R.drawable.gray_button);
            }

            buttonVerifyCode.setVisibility(View.GONE);

            // Set through newInstance(true, ...) to show the result dialog as the screen opens.
            if(mShowConfirmUseDialogOnOpen == true){
                openECouponResult();
            }
        }


        // Shown for every redeem status. The purchase button inside it calls onClickPurchase.
        if(ITEM.getPurchase().isAllowPurchase()){
            containerPurchaseBlock.setVisibility(View.VISIBLE);
            textPurchaseMessage.setText(ITEM.getPurchase().getMessage());
        } else {
            containerPurchaseBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Shapes the code block for the item's redeem type, then restores any code or answers saved in
     * the Application object. For read_only everything is hidden, require_code shows the code
     * field, and no_code_required swaps the verify button for a submit button. Every other type,
     * require_question included, builds one view group per question.
     */
    private void setRedeemView() {
        int questionIndex;
        switch (ITEM.getRedeemType()){
            case "read_only":
                buttonVerifyCode.setVisibility(View.GONE);
                containerRedeemCodeBlock.setVisibility(View.GONE);
                buttonSubmitCoupon.setVisibility(View.GONE);
                containerCodeRemain.setVisibility(View.GONE);
                break;
            case "require_code":
                edtCodeInput.setVisibility(View.VISIBLE);
                break;
            case "no_code_required":
                buttonVerifyCode.setVisibility(View.GONE);
                containerRedeemCodeBlock.setVisibility(View.GONE);
                buttonSubmitCoupon.setVisibility(View.VISIBLE);
                buttonSubmitCoupon.setText(R.string.text_submit_code);
                break;
            default:
                // Cleared first because onStart can run again while the view still exists, and the
                // question views would otherwise be added a second time.
                containerQuestion.removeAllViews();
                containerQuestion.setVisibility(View.VISIBLE);

                final List<ProductContent.Question> questions = ITEM.getQuestions();
                // Loaded from the app's assets on each call. The same font is reused for every
                // title and choice below.
                Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/db_helvethaicamon_x_med.ttf");
                for (questionIndex=0; questionIndex<questions.size(); questionIndex++){
                    ProductContent.Question question = questions.get(questionIndex);

                    // Each question item is a vertical layout. Child 0 is the title and child 1 is
                    // the answer widget: a LinearLayout of CheckBoxes for multiple choice, a
                    // RadioGroup for single choice, or an EditText otherwise. getAllAnswers and
                    // the restore code below read child 1 by position, so this order must not
                    // change.
                    LinearLayout containerQuestionItem = new LinearLayout(context);
                    containerQuestionItem.setOrientation(LinearLayout.VERTICAL);

                    TextView textViewQuestionTitle = new TextView(context);
                    textViewQuestionTitle.setText(question.getTitle());
                    textViewQuestionTitle.setTypeface(font);
                    textViewQuestionTitle.setId(Utils.generateViewId());
                    textViewQuestionTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    textViewQuestionTitle.setTextColor(ContextCompat.getColor(context, R.color.gray));
                    LinearLayout.LayoutParams paramsQuestion = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsQuestion.setMargins(0,0,0,10);
                    containerQuestionItem.addView(textViewQuestionTitle, paramsQuestion);


                    if(question.getType().equals(ProductContent.Question.TYPE_OBJECTIVE)){
                        if(question.isMultiple()){
                            LinearLayout containerGroupAnswers = new LinearLayout(context);
                            containerGroupAnswers.setId(Utils.generateViewId());
                            containerGroupAnswers.setOrientation(LinearLayout.VERTICAL);

                            CheckBox[] checkboxAnswers = new CheckBox[question.getChoice().size()];
                            for(int choiceIndex=0; choiceIndex < question.getChoice().size(); choiceIndex++){
                                checkboxAnswers[choiceIndex] = new CheckBox(context);
                                checkboxAnswers[choiceIndex].setText(question.getChoice().get(choiceIndex));
                                checkboxAnswers[choiceIndex].setId(Utils.generateViewId());
                                checkboxAnswers[choiceIndex].setTypeface(font);
                                checkboxAnswers[choiceIndex].setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                checkboxAnswers[choiceIndex].setTextColor(ContextCompat.getColor(context, R.color.gray));
                                // A tap made when today's redeem is already used is undone at
                                // once, after checkAlreadyRedeemUsed has shown its alert.
                                checkboxAnswers[choiceIndex].setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(checkAlreadyRedeemUsed() == false){
                                            ((CheckBox)v).setChecked(false);
                                        }
                                    }
                                });
                                LinearLayout.LayoutParams paramsCheckbox =
                                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // Inserted at choiceIndex, so the child order matches the choice
                                // list and restored answers line up with their boxes.
                                containerGroupAnswers.addView(checkboxAnswers[choiceIndex], choiceIndex, paramsCheckbox);
                            }
                            LinearLayout.LayoutParams paramsGroupAnswers =
                                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            containerQuestionItem.addView(containerGroupAnswers, paramsGroupAnswers);

                        } else {
                            // A RadioGroup keeps at most one button checked, which is what makes
                            // this the single-choice form.
                            RadioGroup radioGroupAnswers = new RadioGroup(context);
                            for(int choiceIndex=0; choiceIndex < question.getChoice().size(); choiceIndex++){
                                RadioButton radioButtonAnswers = new RadioButton(context);
                                radioButtonAnswers.setText(question.getChoice().get(choiceIndex));
                                // getAllAnswers turns getCheckedRadioButtonId back into this
                                // button through the fragment's root view, so each id must be
                                // unique within the layout.
                                radioButtonAnswers.setId(Utils.generateViewId());
                                radioButtonAnswers.setTypeface(font);
                                radioButtonAnswers.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                radioButtonAnswers.setTextColor(ContextCompat.getColor(context, R.color.gray));
                                radioButtonAnswers.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(checkAlreadyRedeemUsed() == false){
                                            ((RadioButton)v).setChecked(false);
                                        }
                                    }
                                });

                                LinearLayout.LayoutParams paramsRadio =
                                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                radioGroupAnswers.addView(radioButtonAnswers, paramsRadio);
                            }
                            LinearLayout.LayoutParams paramsRadioGroup =
                                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            containerQuestionItem.addView(radioGroupAnswers, paramsRadioGroup);
                        }
                    } else {
                        // A free-text answer box, at least two lines high, with suggestions turned
                        // off.
                        EditText editTextAnswers = new EditText(context);
                        editTextAnswers.setId(Utils.generateViewId());

                        editTextAnswers.setSingleLine(false);
                        editTextAnswers.setLines(2);
                        editTextAnswers.setMinLines(2);
                        editTextAnswers.setGravity(Gravity.TOP);
                        editTextAnswers.setGravity(Gravity.LEFT);
                        editTextAnswers.setVerticalScrollBarEnabled(true);
                        editTextAnswers.setHorizontallyScrolling(false);
                        editTextAnswers.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        editTextAnswers.setBackgroundResource(R.drawable.text_input);
                        editTextAnswers.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                        LinearLayout.LayoutParams paramsEditTextAnswers =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        containerQuestionItem.addView(editTextAnswers, paramsEditTextAnswers);
                    }

                    LinearLayout.LayoutParams paramsQuestionItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    paramsQuestionItem.setMargins(0,0,0,30);
                    // The bottom margin separates question items. The item's index in
                    // containerQuestion equals the question's index in ITEM.getQuestions().
                    containerQuestion.addView(containerQuestionItem, paramsQuestionItem);
                }

                break;
        }

        // A code saved before leaving the screen is put back, then cleared so it is restored only
        // once. setText runs it through the formatting watcher.
        if(!application.getRedeemCode().equals("")){
            edtCodeInput.setText(application.getRedeemCode());
            application.setRedeemCode("");
        }

        // Answers saved by showNotifyDataIncomplete or prepareVerifyRedeemQuestion are put back by
        // position, one string per question. They are then cleared in finally, whether or not
        // restoring succeeded.
        if(application.getUserAnswers().size() > 0){
            try {
                for (questionIndex = 0; questionIndex < ITEM.getQuestions().size(); questionIndex++) {
                    LinearLayout questionItem = (LinearLayout) containerQuestion.getChildAt(questionIndex);
                    String answer = application.getUserAnswers().get(questionIndex);

                    if (ITEM.getQuestions().get(questionIndex).getType().equals(ProductContent.Question.TYPE_OBJECTIVE)) {
                        if(!answer.equals("")){
                            if (ITEM.getQuestions().get(questionIndex).isMultiple() == false) {
                                // For single choice, the first radio button whose text equals the
                                // saved answer is checked.
                                RadioGroup radioGroupAnswer = (RadioGroup) questionItem.getChildAt(1);

                                for(int radioAnswerIndex = 0; radioAnswerIndex < radioGroupAnswer.getChildCount(); radioAnswerIndex++){
                                    RadioButton radioButton = ((RadioButton)radioGroupAnswer.getChildAt(radioAnswerIndex));
                                    if(radioButton.getText().equals(answer)){
                                        radioButton.setChecked(true);
                                        break;
                                    }
                                }

                            } else {
                                LinearLayout containerAnswers = (LinearLayout) questionItem.getChildAt(1);
                                String[] answers;
                                // Multiple-choice answers are stored joined by "|", and the -1
                                // limit keeps empty pieces. Example: "Red|Blue" checks the boxes
                                // labelled Red and Blue and leaves the rest unchanged.
                                answers = answer.split("\\|", -1);

                                for (int answerChoiceIndex = 0; answerChoiceIndex < containerAnswers.getChildCount(); answerChoiceIndex++) {
                                    CheckBox checkBoxAnswer = (CheckBox) containerAnswers.getChildAt(answerChoiceIndex);
                                    for (String selectAnswerText : answers) {
                                        if (checkBoxAnswer.getText().toString().equals(selectAnswerText)) {
                                            checkBoxAnswer.setChecked(true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        EditText editTextAnswer = (EditText ) questionItem.getChildAt(1);
                        editTextAnswer.setText(answer);
                    }
                }
            } catch (NullPointerException e){
                e.printStackTrace();
            } finally {
                application.setUserAnswers(new ArrayList<String>());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as the Context for dialogs, views and helpers; it is the host activity itself.
        context = getActivity();

        utils = new Utils(context);
        mApp = new App(context);

        application = (Application)getActivity().getApplication();
        tracker = application.getDefaultTracker();
        // Reports a screen view each time the fragment is created. Later events use
        // trackerScreenName as their category.
        tracker.setScreenName("campaign detail view");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement CodeSubmitFragmentListener. Any other activity
            // fails here with a ClassCastException whose message names the requirement.
            codeSubmitFragmentListener = (CodeSubmitFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement SubmitCodeFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the count-redeem callbacks in onStart can tell the screen is gone.
        codeSubmitFragmentListener = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_verify_code:
                // Verification applies only while the item is active.
                if(ITEM.getRedeemStatus().equals("active") && checkCondition() && checkRequiredField() && checkAlreadyRedeemUsed()){
                    if (ITEM.getRedeemType().equals("require_code")) {
                        String code = edtCodeInput.getText().toString();
                        if (code.length() > 0) {
                            // Hides the keyboard before a dialog or a request follows.
                            InputMethodManager inputManager = (InputMethodManager)
                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            // An item with a demographic block collects that first.
                            // openDemographic later calls prepareVerifyRedeemCode itself, reading
                            // the code from the field again.
                            if(ITEM.getDemographic() != null){
                                openDemographic();
                            } else {
                                prepareVerifyRedeemCode(code);
                            }
                        } else {
                            utils.showToastLongMessage(R.string.please_input_redeem_code);
                        }
                    } else if (ITEM.getRedeemType().equals("require_question")) {
                        // Collects one string per question. checkBlankAnswer rejects the set if
                        // any answer is blank or if there are none.
                        List<String> answers = getAllAnswers();
                        if (checkBlankAnswer(answers)) {
                            if(ITEM.getDemographic() != null){
                                openDemographic();
                            } else {
                                prepareVerifyRedeemQuestion(answers);
                            }
                        } else {
                            utils.showToastLongMessage(R.string.text_code_submit_please_answer_all_question);
                        }
                    }
                }
                break;
            case R.id.btn_submit_coupon:
                // This button has two roles. For an active item that needs no code it starts
                // verification; once the status is unused it opens the confirm-use dialog. Any
                // other combination does nothing.
                if(ITEM.getRedeemType().equals("no_code_required") && ITEM.getRedeemStatus().equals("active")){
                    if(checkCondition() && checkRequiredField() && checkAlreadyRedeemUsed()){
                        if(ITEM.getDemographic() != null){
                            openDemographic();
                        } else {
                            prepareVerifyRedeem();
                        }
                    }
                } else if(ITEM.getRedeemStatus().equals("unused")){
                    if(checkAlreadyRedeemUsed()) {
                        submitCoupon();
                    }
                }
                break;
            case R.id.button_favorite:
                updateFavoriteStatus();
                break;
            default:
                break;
        }
    }

    @OnClick(R.id.button_redeem_purchase)
    void onClickPurchase(View v){
        TryMeRestClient.post("v1.4/campaign/buy/" + ITEM.getObjectID(),
                new RequestParams(), user.getToken(),
                new JsonHttpResponseHandler(){

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if(response.getString("status").equals("ok")){
                                new MaterialDialog.Builder(context)
                                        .content(response.getString("message"))
                                        .positiveText(R.string.ok)
                                        .show();
                            } else {
                                utils.showToastLongMessage(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            utils.showToastLongMessage(R.string.cannot_connect_server);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        utils.showToastLongMessage(R.string.cannot_connect_server);
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }
                });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        int id = v.getId();
        // Enter pressed down in the code field, with Shift released, acts as a tap on verify and
        // is consumed, so the field does not receive it.
        if (keyCode == EditorInfo.IME_ACTION_SEARCH || keyCode == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            if (!event.isShiftPressed()) {
                if (id == R.id.edt_code_input) {
                    onClick(buttonVerifyCode);
                }
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the field on pause means a typed code is not shown again later. A code meant to
        // survive leaving is kept in the Application object instead.
        edtCodeInput.setText("");
    }

    /**
     * Must be called before the fragment starts, since onStart and every handler read ITEM without
     * a null check.
     */
    public void setProductContent(ProductItem productItem) {
        this.ITEM = productItem;
    }

    /**
     * Builds the redeem payload for no_code_required items. With a delivery type the user first
     * picks a location and the payload travels as a JSON string; otherwise verifyRedeem posts it
     * now. Example: with a demographic answer the payload is
     * {"demographic":{"title":...,"answer":...}}, and without one it is {}.
     */
    private void prepareVerifyRedeem(JsonObject demographicObject) {
        JsonObject redeemData = new JsonObject();
        if(demographicObject != null && demographicObject.isJsonObject()){
            redeemData.add("demographic",demographicObject);
        }

        if(ITEM.getDeliveryType() != null){
            openRedeemLocation(redeemData.toString()); // no_code_required, have_location
        } else {
            verifyRedeem(demographicObject); // no_code_required
        }
    }

    private void prepareVerifyRedeem() {
        prepareVerifyRedeem(null);
    }

    /**
     * The payload for require_code is the optional demographic plus the code as displayed, e.g.
     * {"code":"ABCD-EFGH"}. Before the location screen opens, the code is also saved in the
     * Application object, so setRedeemView can refill the field if the user comes back.
     */
    private void prepareVerifyRedeemCode(String code, JsonObject demographicObject) {
        JsonObject redeemData = new JsonObject();

        if(demographicObject != null && demographicObject.isJsonObject()){
            redeemData.add("demographic",demographicObject);
        }

        redeemData.addProperty("code",code);
        if(ITEM.getDeliveryType() != null){
            application.setRedeemCode(code);
            openRedeemLocation(redeemData.toString()); // require code, have_location
        } else {
            verifyRedeemCode(redeemData); // require code
        }
    }

    private void prepareVerifyRedeemCode(String code) {
        prepareVerifyRedeemCode(code,null);
    }

    /**
     * Pairs each answer with the title of the question at the same index, e.g.
     * [{"title":"Q1","answer":"Red|Blue"}], so answers must follow the question order. The answers
     * are also saved in the Application object before the location screen opens, so they can be
     * restored on return.
     */
    private void prepareVerifyRedeemQuestion(List<String> answers, JsonObject demographicObject) {
        JsonObject redeemData = new JsonObject();

        if(demographicObject != null && demographicObject.isJsonObject()){
            redeemData.add("demographic",demographicObject);
        }

        JsonArray redeemAnswer = new JsonArray();
        for (int answerIndex = 0; answerIndex < answers.size(); answerIndex++) {
            JsonObject redeemAnswerItem = new JsonObject();
            redeemAnswerItem.addProperty("title", ITEM.getQuestions().get(answerIndex).getTitle());
            redeemAnswerItem.addProperty("answer", answers.get(answerIndex));
            redeemAnswer.add(redeemAnswerItem);
        }
        redeemData.add("question", redeemAnswer);
        
        if(ITEM.getDeliveryType() != null){
            application.setUserAnswers(answers);
            openRedeemLocation(redeemData.toString()); // required questions, have location
        } else {
            verifyQuestion(redeemData); // required questions
        }
    }

    private void prepareVerifyRedeemQuestion(List<String> answers) {
        prepareVerifyRedeemQuestion(answers, null);
    }

    /**
     * Posts the optional demographic to verify-redeem. A reply with status ok and a data key
     * counts as success. An ok reply without data, or any other status, shows the server message
     * as invalid. An unparseable reply or a failed request reports verifyFailure.
     */
    private void verifyRedeem(JsonObject demographicData){

        JsonObject redeemData = new JsonObject();

        if(demographicData != null && demographicData.isJsonObject()){
            redeemData.add("demographic",demographicData);
        }


        StringEntity entity = TryMeRestClient.getEntity(redeemData.toString());

        TryMeRestClient.post("v1.4/campaign/verify-redeem/" + ITEM.getObjectID(),
                entity, user.getToken(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        codeSubmitFragmentListener.beforeVerifyRedeem();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            if(response.getString("status").equals("ok")){
                                if(response.has("data")){
                                    afterVerifySuccess();
                                } else {
                                    afterVerifyInvalid(response.getString("message"));
                                }
                            } else {
                                afterVerifyInvalid(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            utils.showToastMessage(R.string.cannot_connect_server);
                            codeSubmitFragmentListener.verifyFailure(ITEM);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                        codeSubmitFragmentListener.verifyFailure(ITEM);
                    }
                });
    }

    private void verifyRedeemCode(JsonObject redeemData) {


        StringEntity entity = TryMeRestClient.getEntity(redeemData.toString());
        // The unused event is sent before the request, so it counts attempts. The result event
        // comes later, from afterVerifySuccess or afterVerifyInvalid.
        sendTracker("unused",ITEM.getObjectID(), 1);

        TryMeRestClient.post("v1.4/campaign/verify-redeem-code/" + ITEM.getObjectID(),
                entity, user.getToken(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        codeSubmitFragmentListener.beforeVerifyRedeem();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if(response.getString("status").equals("ok")){
                                if(response.has("data")){
                                    // On success the code input and verify button are hidden and
                                    // the submit button is shown, ready for the confirm step that
                                    // follows.
                                    buttonSubmitCoupon.setVisibility(View.VISIBLE);
                                    edtCodeInput.setVisibility(View.GONE);
                                    buttonVerifyCode.setVisibility(View.GONE);
                                    afterVerifySuccess();
                                } else {
                                    afterVerifyInvalid(response.getString("message"));
                                }
                            } else {
                                afterVerifyInvalid(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            utils.showToastMessage(R.string.cannot_connect_server);
                            codeSubmitFragmentListener.verifyFailure(ITEM);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        utils.showToastMessage(R.string.cannot_connect_server);
                        codeSubmitFragmentListener.verifyFailure(ITEM);
                    }
                });
    }

    /**
     * Posts the answers payload. It uses the same success rule as verifyRedeemCode, but on success
     * it hides the question block instead of the code field.
     */
    private void verifyQuestion(JsonObject redeemData) {


        StringEntity entity = TryMeRestClient.getEntity(redeemData.toString());

        sendTracker("unused",ITEM.getObjectID(), 1);

        TryMeRestClient.post("v1.4/campaign/verify-question/" + ITEM.getObjectID(),
                entity, user.getToken(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        codeSubmitFragmentListener.beforeVerifyRedeem();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            if(response.getString("status").equals("ok")){
                                if(response.has("data")){
                                    containerQuestion.setVisibility(View.GONE);
                                    buttonSubmitCoupon.setVisibility(View.VISIBLE);
                                    buttonVerifyCode.setVisibility(View.GONE);
                                    afterVerifySuccess();
                                } else {
                                    afterVerifyInvalid(response.getString("message"));
                                }
                            } else {
                                afterVerifyInvalid(response.getString("message"));
                            }
                        } catch (JSONException e) {
                            utils.showToastMessage(R.string.cannot_connect_server);
                            codeSubmitFragmentListener.verifyFailure(ITEM);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        utils.showToastMessage(R.string.cannot_connect_server);
                        codeSubmitFragmentListener.verifyFailure(ITEM);
                    }
                });
    }

    /**
     * Marks the item unused locally, which sends the next submit tap to the confirm-use dialog. It
     * then tells the host and shows the result dialog.
     */
    private void afterVerifySuccess() {
        sendTracker("result", ITEM.getObjectID(), 1);
        ITEM.setRedeemStatus("unused");
        codeSubmitFragmentListener.verifySuccess(ITEM);
        openECouponResult();
    }

    /**
     * Records a result event with value 0, shows the server's message and reports the failure to
     * the host.
     */
    private void afterVerifyInvalid(String message) {
        sendTracker("result", ITEM.getObjectID(), 0);
        utils.showAlertDialog(message);
        codeSubmitFragmentListener.verifyFailure(ITEM);
    }

    /**
     * Replaces the main container with the location screen and adds the transaction to the back
     * stack, so Back returns to this fragment. Its onStart then rebuilds the redeem view and, for
     * an active item with redemptions left, restores any saved code or answers.
     */
    private void openRedeemLocation(String redeemData){
        RedeemLocationFragment redeemLocationFragment = RedeemLocationFragment.newInstance(redeemData);
        redeemLocationFragment.setContent(ITEM);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.main_container, redeemLocationFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Only the dialog's OK button calls onCloseECouponResult; closing it any other way does not
     * call the listener.
     */
    private void openECouponResult() {
        String message = getString(R.string.redeem_submit_result_text_block_1) + " " +
                ITEM.getTitle() + " ";

        message += getString(R.string.redeem_submit_result_text_block_2_1);

        new MaterialDialog.Builder(context)
                .title(getString(R.string.redeem_submit_result_title))
                .content(message)
                .positiveText(getString(R.string.ok)).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        codeSubmitFragmentListener.onCloseECouponResult();
                    }
                })
                .show();
    }

    /**
     * Asks for confirmation. Confirming posts the redemption; declining tells the host through
     * cancelUseCoupon.
     */
    private void submitCoupon() {
        new MaterialDialog.Builder(context)
                .title(getString(R.string.confirm_use_right_title))
                .content(getString(R.string.confirm_use_right_message))
                .positiveText(getString(R.string.confirm_use_right)).
                negativeText(getString(R.string.use_right_later)).
                onPositive(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        sendCouponToServer();
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                codeSubmitFragmentListener.cancelUseCoupon(ITEM);
            }
        }).show();
    }

    private void sendCouponToServer() {
        // The used event is sent when the user confirms, before the server replies.
        sendTracker("used", ITEM.getObjectID(), 1);
        // Posts an empty body to confirm-redeem. On ok the server's success message goes to the
        // host, and the user's email is recorded with mApp, which checkAlreadyRedeemUsed later
        // reads for this email.
        TryMeRestClient.post("v1.4/campaign/confirm-redeem/" + ITEM.getObjectID(),
                TryMeRestClient.getEntity(""), user.getToken(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        codeSubmitFragmentListener.beforeSubmitCoupon();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if(response.getString("status").equals("ok")){
                                // A reply without data or success_message ends in the
                                // JSONException branch and is reported as a failure.
                                String successMessage = response.getJSONObject("data").getString("success_message");
                                mApp.setRecentRedeemUsed(user.getEmail());
                                mApp.save();

                                codeSubmitFragmentListener.submitCouponSuccess(ITEM, successMessage);
                            } else {
                                utils.showAlertDialog(response.getString("message"));
                                codeSubmitFragmentListener.submitCouponFailure(ITEM);
                            }
                          } catch (JSONException e) {
                            utils.showToastMessage(R.string.cannot_connect_server);
                            codeSubmitFragmentListener.submitCouponFailure(ITEM);
                          }
                      }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                        codeSubmitFragmentListener.submitCouponFailure(ITEM);
                    }
                });
    }

    /**
     * Returns false and shows an alert when the value stored for this user's email equals today's
     * date in yyyy-MM-dd form; otherwise returns true. Locale.US keeps the digits ASCII whatever
     * the device language. Callers need not show their own message, because this method shows the
     * alert.
     */
    private boolean checkAlreadyRedeemUsed() {
        boolean result = true;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currentDate = dateFormat.format(calendar.getTime());
        if(mApp.getRecentRedeemUsed(user.getEmail()).equals(currentDate)){
            result = false;

            utils.showAlertDialog(R.string.text_dialog_notify_redeem_already_used_in_this_day);
        }

        return result;
    }

    /**
     * Returns true only when the user has a phone number and a complete first address. Otherwise
     * it shows one dialog naming what is missing, including the case where both are. Example:
     * phone present but address blank gives the address-only message.
     */
    private boolean checkRequiredField()
    {
        if(!checkTel() && !checkAddress()){
            showNotifyDataIncomplete(getString(R.string.text_dialog_notify_tel_and_address_text));
        }else if(!checkTel()){
            showNotifyDataIncomplete(getString(R.string.text_dialog_notify_tel_text));
        }else if(!checkAddress())
        {
            showNotifyDataIncomplete(getString(R.string.text_dialog_notify_address_text));
        }
        else{
            return true;
        }
        return false;
    }
    private boolean checkTel()
    {
        return user.getTelNo().length() > 0;
    }
    private boolean checkAddress()
    {
        // Only address slot 0 counts. A missing item, or one with any blank part, fails the check.
        User.AddressItem firstAddressItem = user.getAddressItem(0);
        return firstAddressItem!=null && !firstAddressItem.hasBlank();
    }


    /**
     * Chooses the endpoint from the current favorite state and sends a PUT with no body. The local
     * flag, the icon and the cached campaign list change only after an ok reply, so a failed call
     * leaves all three as they were.
     */
    private void updateFavoriteStatus() {
        String serviceURL;
        if (ITEM.isFavorite()) {
            serviceURL = "account/un-favorite-campaign/";
        } else {
            serviceURL = "account/favorite-campaign/";
        }
        serviceURL = serviceURL.concat(ITEM.getObjectID());

        TryMeRestClient.put("v1.4/" + serviceURL, null, user.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("status").equals("ok")) {
                        boolean newStatus;
                        // The flag is read again when the reply arrives and then flipped.
                        if (ITEM.isFavorite()) {
                            newStatus = false;
                            buttonFavorite.setBackgroundResource(R.drawable.icon_unfavorite);
                        } else {
                            newStatus = true;
                            buttonFavorite.setBackgroundResource(R.drawable.icon_favorite);
                        }

                        ITEM.setIsFavorite(newStatus);

                        // Patches the cached campaign list, so other screens that read the
                        // cache show the same state.
                        new App(context).setCampaignFavorite(ITEM.getObjectID(), newStatus);
                    } else {
                        utils.showToastLongMessage(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    utils.showToastLongMessage(R.string.cannot_connect_server);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * The positive button stores the typed code or the current answers in the Application object
     * before leaving, so setRedeemView can restore them when the user comes back. The negative
     * button only closes the dialog.
     */
    private void showNotifyDataIncomplete(String text) {
        new MaterialDialog.Builder(context)
                .title(getString(R.string.text_dialog_notify_tel_and_id_card_no_title))
                .content(text)
                .positiveText(getString(R.string.text_dialog_edit_data))
                .negativeText(getString(R.string.text_dialog_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        if (ITEM.getRedeemType().equals("require_code")) {
                            application.setRedeemCode(edtCodeInput.getText().toString());

                        } else if (ITEM.getRedeemType().equals("require_question")) {
                            List<String> answers = getAllAnswers();
                            application.setUserAnswers(answers);
                        }

                        codeSubmitFragmentListener.onLeaveToUpdateData();
                    }
                })
                .show();
    }

    /**
     * Events go under the trackerScreenName category with the item id as label. The value is 1 or
     * 0 for the result events and 1 for the others.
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
     * Reads the question views built by setRedeemView, by position, into one string per question.
     * That string is the checked boxes joined with "|", the checked radio text, or the typed text;
     * an unanswered question gives "". Example: boxes Red and Blue checked gives "Red|Blue". If a
     * view is missing, the NullPointerException is logged and the answers gathered so far are
     * returned.
     */
    private List<String> getAllAnswers() {
        List<String> answers = new ArrayList<>();
        int questionsIndex = 0;
        try {
            for (questionsIndex = 0; questionsIndex < ITEM.getQuestions().size(); questionsIndex++) {
                LinearLayout questionItem = (LinearLayout) containerQuestion.getChildAt(questionsIndex);
                String answerItem = "";
                if (ITEM.getQuestions().get(questionsIndex).getType().equals(ProductContent.Question.TYPE_OBJECTIVE)) {
                    if (ITEM.getQuestions().get(questionsIndex).isMultiple() == true) {
                        LinearLayout containerAnswers = (LinearLayout) questionItem.getChildAt(1);
                        for (int i = 0; i < containerAnswers.getChildCount(); i++) {
                            CheckBox checkBoxAnswer = (CheckBox) containerAnswers.getChildAt(i);
                            if (checkBoxAnswer.isChecked() == true) {
                                if (!answerItem.equals("")) {
                                    answerItem = answerItem.concat("|");
                                }
                                answerItem = answerItem.concat(checkBoxAnswer.getText().toString());
                            }
                        }
                    } else {
                        RadioGroup radioGroupAnswer = (RadioGroup) questionItem.getChildAt(1);
                        // Searched from the fragment root with the generated id. With nothing
                        // checked the lookup yields null and the answer stays empty.
                        RadioButton radioSelectedAnswer = (RadioButton) codeSubmitView.findViewById(radioGroupAnswer.getCheckedRadioButtonId());

                        if(radioSelectedAnswer!=null) {
                            answerItem = radioSelectedAnswer.getText().toString();
                        } else{
                            answerItem = "";
                        }
                    }
                } else {
                    EditText editTextAnswer = (EditText) questionItem.getChildAt(1);
                    answerItem = editTextAnswer.getText().toString();
                }
                answers.add(answerItem);
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        return answers;
    }

    /**
     * False for an empty list or for any answer that is only whitespace, e.g. ["A", " "]; true
     * otherwise.
     */
    private boolean checkBlankAnswer(List<String> answers) {
        if(answers.size() != 0) {
            for(int i = 0; i < answers.size(); i++)
            {

                if (answers.get(i).trim().equals("")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the age condition, then the gender condition, each only when present and required,
     * and shows a toast for the first that fails. Returns true only when neither fails.
     */
    private boolean checkCondition() {
        boolean result = false;

        if (ITEM.getConditionAge() != null && ITEM.getConditionAge().isRequired() == true
                && ITEM.getConditionAge().checkAge(user.getAge()) == false) {
            String message;
            // A maximum of 120 or more is treated as no upper limit, so the message names only the
            // minimum; e.g. min 18 and max 120 give the up-to wording with 18. Otherwise both
            // bounds appear, e.g. 18 and 35.
            if(ITEM.getConditionAge().getMax() >= 120) {
                message =
                        getString(R.string.redeem_submit_require_age_up_to_1) + " " +
                                String.valueOf(ITEM.getConditionAge().getMin()) + " " +
                                getString(R.string.redeem_submit_require_age_up_to_2);
            } else {
                message =
                        getString(R.string.redeem_submit_require_age_between_1) + " " +
                                String.valueOf(ITEM.getConditionAge().getMin()) + " " +
                                getString(R.string.redeem_submit_require_age_between_2) + " " +
                                String.valueOf(ITEM.getConditionAge().getMax()) + " " +
                                getString(R.string.redeem_submit_require_age_between_3);
            }
            utils.showToastLongMessage(message);

        } else if (ITEM.getConditionGender() != null && ITEM.getConditionGender().isRequired() == true
                && ITEM.getConditionGender().checkGender(user.getGender()) == false) {

            // Any required gender other than male gets the female message.
            if (ITEM.getConditionGender().getGender().equals(User.GENDER_MALE)) {
                utils.showToastLongMessage(R.string.redeem_submit_male_required);
            } else {
                utils.showToastLongMessage(R.string.redeem_submit_female_required);
            }

        } else {
            result = true;
        }

        return result;
    }

    /**
     * Asks for a missing birthday first, then a missing gender. When both are set, it asks the
     * objective question if required, or goes straight to verification. After the birthday or
     * gender dialog succeeds, saveProfile comes back here for the next step.
     */
    private void openDemographic() {
        if (user.getBirthday().equals("")) {
            openDemographicBirthdate();


        } else if (user.getGender().equals(User.GENDER_NO_GENDER) || user.getGender().equals("")) {
            openDemographicGender();
        } else {
            if(ITEM.getDemographic().isRequired()){
                openDemographicObjective();
            } else {
                // Reads the code or answers from the screen at this moment. A redeem type not
                // listed here does nothing.
                switch (ITEM.getRedeemType()){
                    case "no_code_required":
                        prepareVerifyRedeem();
                        break;
                    case "require_code":
                        prepareVerifyRedeemCode(edtCodeInput.getText().toString());
                        break;
                    case "require_question":
                        prepareVerifyRedeemQuestion(getAllAnswers());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void openDemographicBirthdate() {
        // autoDismiss(false) keeps the dialog open when Next is pressed with no date. It closes
        // only when saveProfile succeeds.
        demographicDialog = new MaterialDialog.Builder(context)
                .autoDismiss(false)
                .customView(R.layout.dialog_demographic_birthdate, false)
                .backgroundColorRes(R.color.demographicDialogBG)
                .positiveText(R.string.text_next)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        final EditText textBirthday = (EditText) materialDialog.getCustomView().findViewById(R.id.edt_demographic_birthdate);

                        if (!textBirthday.getText().toString().equals("")) {

                            // Stored in the User object first, because saveProfile builds the
                            // whole profile from it, so the new birthday must be there before the
                            // call.
                            user.setBirthday(textBirthday.getText().toString());
                            user.save();

                            saveProfile();
                        } else {
                            utils.showToastLongMessage(R.string.text_dialog_notify_birthdate);
                        }
                    }
                })
                .build();

        // The picked date is written into the field as yyyy-MM-dd.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final EditText textBirthday = (EditText) demographicDialog.getCustomView().findViewById(R.id.edt_demographic_birthdate);
        textBirthday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on today's date. monthOfYear is zero-based like Calendar.MONTH,
                // so it passes straight to Calendar.set.
                final Calendar newCalendar = Calendar.getInstance();
                DatePickerDialog birthdayPickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);
                        textBirthday.setText(dateFormat.format(newDate.getTime()));
                    }

                }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                birthdayPickerDialog.show();
            }
        });

        demographicDialog.show();
    }


    private void openDemographicGender() {
        // Follows the same flow as the birthday dialog: it stays open until a gender is chosen and
        // the profile update succeeds.
        demographicDialog = new MaterialDialog.Builder(context)
                .autoDismiss(false)
                .backgroundColorRes(R.color.demographicDialogBG)
                .customView(R.layout.dialog_demographic_gender, false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        RadioGroup radioGroupDemographicGender = (RadioGroup) materialDialog.getCustomView().findViewById(R.id.radio_group_demographic_gender);

                        int selectedRadioButtonID = radioGroupDemographicGender.getCheckedRadioButtonId();
                        RadioButton selectRadioButton = (RadioButton) radioGroupDemographicGender.findViewById(selectedRadioButtonID);
                        // Index 0 in the layout's radio group means male and any other index means
                        // female, so the button order in the dialog layout decides the mapping.
                        // With nothing checked the index is negative and a toast asks again.
                        int selectedIdx = radioGroupDemographicGender.indexOfChild(selectRadioButton);
                        if (selectedIdx >= 0) {
                            if (selectedIdx == 0) {
                                user.setGender(User.GENDER_MALE);
                            } else {
                                user.setGender(User.GENDER_FEMALE);
                            }

                            user.save();
                            saveProfile();
                        } else {
                            utils.showToastLongMessage(R.string.text_dialog_notify_gender);
                        }
                    }
                }).positiveText(R.string.text_next)
                .build();

        demographicDialog.show();
    }

    private void openDemographicObjective() {
        // customView with wrapInScrollView true lets a long list of choices scroll. Unlike the
        // other two dialogs, this one dismisses itself after passing control to the verify step.
        demographicDialog = new MaterialDialog.Builder(context)
                .autoDismiss(false)
                .customView(R.layout.dialog_demographic_objective, true)
                .backgroundColorRes(R.color.demographicDialogBG)
                .positiveText(R.string.text_next)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        LinearLayout containerDemographicChoice = (LinearLayout) materialDialog.getCustomView().findViewById(R.id.container_demographic_choice);

                        String selectedDemographic = "";

                        // Checked choices are joined with "|", e.g. A and C checked gives "A|C".
                        // At least one must be checked.
                        for (int choiceIndex = 0; choiceIndex < containerDemographicChoice.getChildCount(); choiceIndex++) {
                            CheckBox choice = (CheckBox) containerDemographicChoice.getChildAt(choiceIndex);
                            if (choice.isChecked() == true) {
                                if (!selectedDemographic.equals("")) {
                                    selectedDemographic = selectedDemographic.concat("|");
                                }
                                selectedDemographic = selectedDemographic.concat(choice.getText().toString());
                            }
                        }

                        if (!selectedDemographic.equals("")) {
                            // Sent as {"title": question title, "answer": joined choices} under
                            // the demographic key of the payload.
                            JsonObject demographic = new JsonObject();
                            demographic.addProperty("title",ITEM.getDemographic().getQuestion().getTitle());
                            demographic.addProperty("answer",selectedDemographic);

                            switch (ITEM.getRedeemType()){
                                case "no_code_required":
                                    prepareVerifyRedeem(demographic);
                                    break;
                                case "require_code":
                                    prepareVerifyRedeemCode(edtCodeInput.getText().toString(),demographic);
                                    break;
                                case "require_question":
                                    prepareVerifyRedeemQuestion(getAllAnswers(),demographic);
                                    break;
                                default:
                                    break;
                            }

                            materialDialog.dismiss();
                        } else {
                            utils.showToastLongMessage(R.string.text_dialog_notify_for_select_demographic);
                        }
                    }
                })
                .build();

        TextView textViewDemographicTitle = (TextView) demographicDialog.getCustomView().findViewById(R.id.textview_demographic_objective_text);
        LinearLayout containerDemographicChoice = (LinearLayout) demographicDialog.getCustomView().findViewById(R.id.container_demographic_choice);

        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/db_helvethaicamon_x_med.ttf");

        if(ITEM.getDemographic().getQuestion().getTitle() != null){
            textViewDemographicTitle.setText(ITEM.getDemographic().getQuestion().getTitle());
        }
        List<String> choices = ITEM.getDemographic().getQuestion().getChoice();
        CheckBox[] checkboxChoice = new CheckBox[choices.size()];
        // Boxes are added in list order before the dialog shows, the same order the Next handler
        // reads them in.
        for(int choiceIndex = 0; choiceIndex < choices.size(); choiceIndex++){
            checkboxChoice[choiceIndex] = new CheckBox(context);
            checkboxChoice[choiceIndex].setText(choices.get(choiceIndex));
            checkboxChoice[choiceIndex].setId(Utils.generateViewId());
            checkboxChoice[choiceIndex].setTypeface(font);
            checkboxChoice[choiceIndex].setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            checkboxChoice[choiceIndex].setTextColor(ContextCompat.getColor(context, R.color.gray));
            LinearLayout.LayoutParams paramsCheckbox =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            containerDemographicChoice.addView(checkboxChoice[choiceIndex], choiceIndex, paramsCheckbox);
        }

        demographicDialog.show();
    }

    /**
     * Sends the whole profile, including address slots 0 and 1. On an ok response it closes the
     * demographic dialog and continues with openDemographic.
     */
    private void saveProfile() {

        // Every profile field is sent, not just the one that changed, taken from the User object
        // the dialogs have just updated.
        JSONObject profileData = new JSONObject();
        try {
            profileData.put("first_name", user.getFirstname());
            profileData.put("last_name", user.getLastname());
            profileData.put("id_card", user.getIDCardNo());
            profileData.put("phone_number", user.getTelNo());
            profileData.put("birthday", user.getBirthday());
            profileData.put("gender", user.getGender());
            JSONArray address = new JSONArray();
            address.put(user.getAddressItem(0).toJSONObject());
            address.put(user.getAddressItem(1).toJSONObject());
            profileData.put("address", address);

            StringEntity entity = TryMeRestClient.getEntity(profileData.toString());
            TryMeRestClient.put("v1.4/account/update", entity, user.getToken(), new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JsonParser parser = new JsonParser();
                    try {
                        // The body is decoded as UTF-8 and parsed with Gson, because this handler
                        // receives raw bytes rather than a parsed JSONObject.
                        JsonObject jsonResult = parser.parse(new String(responseBody, "UTF-8")).getAsJsonObject();

                        if (jsonResult.get("status").getAsString().equals("ok")) {
                            demographicDialog.dismiss();
                            // Asks for what is still missing (the gender, then a required
                            // objective question) before the verify step for the redeem type.
                            openDemographic();
                        } else {
                            utils.showAlertDialog(jsonResult.get("message").getAsString());
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    // On failure the demographic dialog stays open, so the user can press Next
                    // again.
                    utils.showToastMessage(R.string.cannot_connect_server);

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showCannotCheckRedeemAlert() {
        new MaterialDialog.Builder(context)
                .content(getString(R.string.text_dialog_cannot_check_redeem))
                .positiveText(getString(R.string.ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // Pressing OK pops the back stack, which takes the user off this screen
                        // when the remaining count cannot be read.
                        getFragmentManager().popBackStack();
                    }
                })
                .show();
    }

    private void showNoRedeemAlert() {
        new MaterialDialog.Builder(context)
                .content(getString(R.string.text_dialog_no_redeem_available))
                .positiveText(getString(R.string.ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        getFragmentManager().popBackStack();
                    }
                })
                .show();
    }

    /**
     * Implemented by the host activity. The loading pair wraps the count request in onStart, and
     * the before hooks fire when a request starts. verifySuccess or verifyFailure and
     * submitCouponSuccess or submitCouponFailure report outcomes, and the rest mark the user's
     * choices.
     */
    public interface CodeSubmitFragmentListener {
        /**
         * Called as the confirm-redeem request starts.
         */
        void beforeSubmitCoupon();
        /**
         * Called as any of the three verify requests starts.
         */
        void beforeVerifyRedeem();
        /**
         * Receives the item after its status has been set to unused.
         */
        void verifySuccess(ProductItem productItem);
        /**
         * Called for an invalid reply, an unparseable reply or a failed request.
         */
        void verifyFailure(ProductItem productItem);
        /**
         * Receives the success_message from the confirm-redeem reply.
         */
        void submitCouponSuccess(ProductItem productItem, String message);
        void submitCouponFailure(ProductItem productItem);
        /**
         * Called only from the OK button of the result dialog.
         */
        void onCloseECouponResult();
        /**
         * Called after the typed code or answers have been stored in the Application object.
         */
        void onLeaveToUpdateData();
        /**
         * Called when the user declines the confirm-use dialog.
         */
        void cancelUseCoupon(ProductItem productItem);
        /**
         * Called at the start of onStart, before the views are filled.
         */
        void onStartCodeSubmitFragment(ProductItem productItem);

        /**
         * Called when the count-redeem request starts.
         */
        void onBeginCodeSubmitFragmentLoading();
        /**
         * Called when the count-redeem request ends, with or without success, unless the listener
         * is already gone.
         */
        void onCodeSubmitFragmentLoaded();
    }
}

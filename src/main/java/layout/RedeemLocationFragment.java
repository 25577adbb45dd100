/*
 * Shows the ways a product can be redeemed, lets the user pick one and posts that choice to the
 * server. newInstance stores a redeem-data JSON string in the arguments, and onCreateView binds
 * the views and parses that string into mRedeemData. onStart reveals only the options named in the
 * product's delivery types, which requires setContent to have supplied mProductItem first. Clicks
 * record the chosen option in mSelectRedeemLocation, and the submit button validates it, adds
 * deliveryType and destination to mRedeemData and picks one of three verify endpoints from the
 * product's redeem type. A well-formed response goes through afterVerifySuccess or
 * afterVerifyInvalid, which report to the host activity through RedeemLocationFragmentListener and
 * may swap the main container for another screen; HTTP failures and missing JSON keys go straight
 * to the listener's failure callback.
 */
package layout;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.List;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.ProductContent;
import net.alvavex.try_me.shared.App;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the four option radios, the first two option containers and
 * the submit button, and dispatches on the view id in onClick.
 */
public class RedeemLocationFragment extends Fragment implements View.OnClickListener {

    /**
     * Title of the chosen custom or event location. It starts empty, is written only for options 3
     * and 4 during submit, and is passed to CodeSubmitFragment when the campaign comes back as
     * neither used nor awaiting delivery.
     */
    String mSelectedLocationTitle = "";

    /**
     * Set to the host activity in onAttach and cleared in onDetach. The async response callbacks
     * test it for null to detect that the fragment has been detached while a request ran.
     */
    RedeemLocationFragmentListener redeemLocationFragmentListener;
    User mUser;
    /**
     * Request body. It starts as the object parsed from the redeemData argument, or as an empty
     * object, and gets deliveryType and destination on submit. Gson's addProperty replaces an
     * existing key, so a repeated submit overwrites those two keys rather than duplicating them.
     */
    JsonObject mRedeemData;
    Context mContext;
    Application mApplication;
    Utils mUtils;
    App mApp;
    ProductContent.ProductItem mProductItem;
    String mTrackerScreenName = "redeem view";
    Tracker mTracker;
    /**
     * Selected option: 0 means nothing chosen yet, 1 and 2 are the user's first and second saved
     * addresses, 3 is a custom location from the product's list and 4 is the product's event
     * location.
     */
    int mSelectRedeemLocation = 0;

    /**
     * The fields below are filled by the binder from the inflated layout in onCreateView and stay
     * null before that call.
     */
    @Bind(R.id.container_redeem_location_option_1)
    LinearLayout containerRedeemLocationOption1;
    @Bind(R.id.container_redeem_location_option_2)
    LinearLayout containerRedeemLocationOption2;
    @Bind(R.id.container_redeem_location_option_3)
    LinearLayout containerRedeemLocationOption3;
    @Bind(R.id.container_redeem_location_option_4)
    LinearLayout containerRedeemLocationOption4;

    @Bind(R.id.radio_group_redeem_location)
    RadioGroup radioGroupRedeemLocation;
    @Bind(R.id.radio_redeem_location_option_1)
    RadioButton radioRedeemLocationOption1;
    @Bind(R.id.radio_redeem_location_option_2)
    RadioButton radioRedeemLocationOption2;
    @Bind(R.id.radio_redeem_location_option_3)
    RadioButton radioRedeemLocationOption3;
    @Bind(R.id.radio_redeem_location_option_4)
    RadioButton radioRedeemLocationOption4;

    @Bind(R.id.text_redeem_location_option_1)
    TextView textRedeemLocation1;
    @Bind(R.id.text_redeem_location_option_2)
    TextView textRedeemLocation2;
    @Bind(R.id.textview_redeem_option_4_location_title)
    TextView textRedeemLocation4;
    @Bind(R.id.radio_group_custom_location)
    RadioGroup radioGroupCustomLocation;

    @Bind(R.id.button_submit_redeem_location)
    Button buttonSubmitRedeemLocation;

    /**
     * getActivity is cast to the listener here, and the exception is rethrown with a message so
     * that a host lacking the interface fails at attach time rather than on the first callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            redeemLocationFragmentListener = (RedeemLocationFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement RedeemLocationFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        redeemLocationFragmentListener = null;
    }

    /**
     * The string is read back in onCreateView, where an empty string means start with an empty
     * request body.
     */
    public static RedeemLocationFragment newInstance(String redeemData) {
        Bundle args = new Bundle();
        RedeemLocationFragment fragment = new RedeemLocationFragment();
        args.putString("redeemData", redeemData);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_redeem_location, container, false);
        ButterKnife.bind(this, view);

        // This is the fallback body when the argument is empty or parses to something other than a
        // JSON object. For example, a JSON array string leaves this empty object in place.
        mRedeemData = new JsonObject();

        if(!this.getArguments().getString("redeemData").equals("")){

            JsonParser jsonParser = new JsonParser();
            String redeemData = this.getArguments().getString("redeemData");
            if(jsonParser.parse(redeemData).isJsonObject()){
                mRedeemData = jsonParser.parse(redeemData).getAsJsonObject();
            }
        }

        radioRedeemLocationOption1.setOnClickListener(this);
        radioRedeemLocationOption2.setOnClickListener(this);
        radioRedeemLocationOption3.setOnClickListener(this);
        radioRedeemLocationOption4.setOnClickListener(this);
        buttonSubmitRedeemLocation.setOnClickListener(this);
        // Only containers 1 and 2 get this listener. In onClick they save the current choice and
        // open the profile editor instead of selecting an option.
        containerRedeemLocationOption1.setOnClickListener(this);
        containerRedeemLocationOption2.setOnClickListener(this);

        // Checking any custom-location button added in onStart also checks option 3's radio, so
        // picking a place implies the custom option. setChecked does not fire the radio's click
        // listener, so the choice is set here directly. The guard skips all of this when option 3
        // is already checked.
        radioGroupCustomLocation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(!radioRedeemLocationOption3.isChecked()) {
                    radioRedeemLocationOption3.setChecked(true);
                    mSelectRedeemLocation = 3;
                }
            }
        });

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so mContext, mUtils, mApp and mTracker are ready for every
        // later callback. The cast requires the app's Application subclass to be the running
        // application object.
        mContext = getActivity();
        mApplication = (Application)getActivity().getApplication();
        mUtils = new Utils(mContext);
        mApp = new App(mContext);
        mTracker = mApplication.getDefaultTracker();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Rebuilt on every start, so the address lookups below and in submit use a fresh User each
        // time this screen becomes visible.
        mUser = new User(mContext);

        redeemLocationFragmentListener.onBeginSetRedeemLocationView();
        // All four options start hidden, and the loop then reveals only those named in the
        // product's delivery types; an unknown type string shows nothing. For example, delivery
        // types ["atLocation", "atEventLocation"] leave options 1, 2 and 4 visible and option 3
        // hidden.
        radioRedeemLocationOption1.setVisibility(View.GONE);
        containerRedeemLocationOption1.setVisibility(View.GONE);
        radioRedeemLocationOption2.setVisibility(View.GONE);
        containerRedeemLocationOption2.setVisibility(View.GONE);
        radioRedeemLocationOption3.setVisibility(View.GONE);
        containerRedeemLocationOption3.setVisibility(View.GONE);
        radioRedeemLocationOption4.setVisibility(View.GONE);
        containerRedeemLocationOption4.setVisibility(View.GONE);

        for(int deliveryTypeIndex = 0; deliveryTypeIndex < mProductItem.getDeliveryType().size(); deliveryTypeIndex++){
            String deliveryType = mProductItem.getDeliveryType().get(deliveryTypeIndex);

            switch(deliveryType) {
                case "atLocation":
                    radioRedeemLocationOption1.setVisibility(View.VISIBLE);
                    containerRedeemLocationOption1.setVisibility(View.VISIBLE);
                    radioRedeemLocationOption2.setVisibility(View.VISIBLE);
                    containerRedeemLocationOption2.setVisibility(View.VISIBLE);

                    // Either address slot may be null. In that case its text keeps whatever the
                    // layout or an earlier start put there.
                    if (mUser.getAddressItem(0) != null) {
                        textRedeemLocation1.setText(mUser.getAddressItem(0).toSpaceConcatString());
                    }

                    if (mUser.getAddressItem(1) != null) {
                        textRedeemLocation2.setText(mUser.getAddressItem(1).toSpaceConcatString());
                    }

                    break;
                case "atCustomLocation":{
                    radioRedeemLocationOption3.setVisibility(View.VISIBLE);
                    containerRedeemLocationOption3.setVisibility(View.VISIBLE);

                    Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/db_helvethaicamon_x_med.ttf");
                    List<String> customLocation = mProductItem.getCustomLocation();

                    if (customLocation != null) {
                        if (customLocation.size() > 0) {
                            // Clearing first keeps a second onStart from appending a duplicate set
                            // of buttons.
                            radioGroupCustomLocation.removeAllViews();
                            RadioButton[] radioButtonCustomLocations = new RadioButton[customLocation.size()];

                            for (int i = 0; i < customLocation.size(); i++) {
                                radioButtonCustomLocations[i] = new RadioButton(mContext);
                                radioButtonCustomLocations[i].setText(customLocation.get(i));
                                // Ids run 100, 101 and so on by position.
                                // getSelectedCustomLocationIndex maps the checked id back to a
                                // child index, so the third location gets id 102 and index 2.
                                radioButtonCustomLocations[i].setId(100 + i);
                                radioButtonCustomLocations[i].setTypeface(font);
                                radioButtonCustomLocations[i].setButtonDrawable(R.drawable.square_checkbox);
                                radioButtonCustomLocations[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);

                                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);

                                layoutParams.setMargins(0, 0, 0, 20);
                                // Each button is inserted at index i, so child order matches the
                                // order of customLocation, and the index found at submit picks the
                                // same string.
                                radioGroupCustomLocation.addView(radioButtonCustomLocations[i], i, layoutParams);
                            }
                        }
                    }

                    break;
                }
                case "atEventLocation":
                    radioRedeemLocationOption4.setVisibility(View.VISIBLE);
                    containerRedeemLocationOption4.setVisibility(View.VISIBLE);
                    textRedeemLocation4.setText(mProductItem.getEventLocation());
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Radio clicks only record the choice number; nothing is sent until the submit button is
        // pressed.
        switch (view.getId()) {
            case R.id.radio_redeem_location_option_1:{
                mSelectRedeemLocation = 1;
                break;
            }
            case R.id.container_redeem_location_option_1:
            case R.id.container_redeem_location_option_2:
                // Stores the current choice on the application object, and for choice 3 also the
                // custom-location child index, before opening the profile editor. The stored
                // choice may still be 0. The transaction is added to the back stack so that Back
                // returns to this screen.
                mApplication.setSelectedRedeemLocation(mSelectRedeemLocation);

                if(mSelectRedeemLocation == 3) {
                    int selectedRadioGroupCustomLocationIDX = getSelectedCustomLocationIndex();
                    mApplication.setSelectedCustomRedeemLocation(selectedRadioGroupCustomLocationIDX);
                }

                UpdateProfileFragment updateProfileFragment = UpdateProfileFragment.newInstance(false, "");

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_container, updateProfileFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                break;
            case R.id.radio_redeem_location_option_2: {
                mSelectRedeemLocation = 2;
                break;
            }
            case R.id.radio_redeem_location_option_3:{

                mSelectRedeemLocation = 3;
                break;
            }
            case R.id.radio_redeem_location_option_4: {

                mSelectRedeemLocation = 4;
                break;
            }
            case R.id.button_submit_redeem_location:
                onClickSubmitRedeemLocation();
                break;
        }

    }

    /**
     * Must be called before onStart, which reads the delivery types from this item; every submit
     * path also dereferences it.
     */
    public void setContent(final ProductContent.ProductItem productItem){
        mProductItem = productItem;
    }


    /**
     * Returns -1 when nothing is checked. getCheckedRadioButtonId then gives -1, findViewById
     * finds no view and indexOfChild of null is -1. Otherwise, the checked id 101 gives index 1.
     */
    private int getSelectedCustomLocationIndex() {
        int radioGroupCustomLocationButtonID = radioGroupCustomLocation.getCheckedRadioButtonId();
        View radioGroupCustomLocationButton = radioGroupCustomLocation.findViewById(radioGroupCustomLocationButtonID);
        return radioGroupCustomLocation.indexOfChild(radioGroupCustomLocationButton);
    }


    /**
     * Checks run in this order: no choice made, then a missing or blank first address, then a
     * missing or blank second address, then an unpicked custom location. Each failed check shows a
     * toast and sends nothing.
     */
    private void onClickSubmitRedeemLocation() {

        int redeemTypeIndex = -1;

        if(mSelectRedeemLocation > 0) {

            if (mSelectRedeemLocation == 1 && (mUser.getAddressItem(0) == null || mUser.getAddressItem(0).hasBlank())) {
                mUtils.showToastLongMessage(getString(R.string.text_redeem_location_text_address_1_is_blank));
            } else if (mSelectRedeemLocation == 2 && (mUser.getAddressItem(1) == null || mUser.getAddressItem(1).hasBlank())) {
                mUtils.showToastLongMessage(getString(R.string.text_redeem_location_text_address_2_is_blank));
            } else {

                int selectedRadioGroupCustomLocationIDX = -1;

                if (mSelectRedeemLocation == 3) {
                    selectedRadioGroupCustomLocationIDX = getSelectedCustomLocationIndex();

                    // An empty custom list, with no child buttons, lets option 3 through with
                    // index -1, and the switch below then sends an empty destination.
                    if (radioGroupCustomLocation.getChildCount() > 0 && selectedRadioGroupCustomLocationIDX < 0) {
                        mUtils.showToastLongMessage(getString(R.string.text_redeem_location_not_select_custom_location));
                        return;
                    }
                }

                switch (mSelectRedeemLocation) {
                    case 1:
                        mRedeemData.addProperty("deliveryType", "atLocation");
                        // Commas in the address string become spaces, so "12 Main St,Town" is sent
                        // as "12 Main St Town".
                        mRedeemData.addProperty("destination", mUser.getAddressItem(0).toString().replace(",", " "));
                        break;
                    case 2:
                        mRedeemData.addProperty("deliveryType", "atLocation");
                        mRedeemData.addProperty("destination", mUser.getAddressItem(1).toString().replace(",", " "));
                        break;
                    case 3:
                        mRedeemData.addProperty("deliveryType", "atCustomLocation");

                        if (radioGroupCustomLocation.getChildCount() > 0) {
                            // The index is valid here because the check above has already returned
                            // when it was negative while children were present.
                            RadioButton selectedRadioButton = (RadioButton) radioGroupCustomLocation.getChildAt(selectedRadioGroupCustomLocationIDX);
                            mRedeemData.addProperty("destination", selectedRadioButton.getText().toString());
                            mSelectedLocationTitle = selectedRadioButton.getText().toString();
                        } else {
                            mRedeemData.addProperty("destination", "");
                            mSelectedLocationTitle = "";
                        }
                        break;
                    case 4:
                        mRedeemData.addProperty("deliveryType", "atEventLocation");
                        mRedeemData.addProperty("destination", mProductItem.getEventLocation());
                        mSelectedLocationTitle = mProductItem.getEventLocation();
                        break;
                    default: return;
                }

                String redeemType = mProductItem.getRedeemType();

                // An unrecognised redeem type leaves redeemTypeIndex at -1, so no request is sent
                // and no message is shown.
                switch(redeemType){
                    case "no_code_required":
                        redeemTypeIndex = 0;
                        break;
                    case "require_code":
                        redeemTypeIndex = 1;
                        break;
                    case "require_question":
                        redeemTypeIndex = 2;
                        break;
                }

                switch (redeemTypeIndex) {
                    case 0:
                        verifyRedeem(mRedeemData);
                        break;
                    case 1:
                        verifyRedeemCode(mRedeemData);
                        break;
                    case 2:
                        verifyRedeemQuestion(mRedeemData);
                        break;
                }
            }
        }
        else {
            mUtils.showToastLongMessage(getString(R.string.text_redeem_location_not_select_redeem_location));
        }
    }



    /**
     * Posts the body to verify-redeem for this product, using the user's token. Unlike the code
     * and question variants, it sends no "unused" tracker hit first, and it routes HTTP failures
     * through mUtils.setFailureResponse instead of a fixed toast.
     */
    private void verifyRedeem(JsonObject redeemData){

        StringEntity data = TryMeRestClient.getEntity(redeemData.toString());

        String apiPath = "v1.4/campaign/verify-redeem/" + mProductItem.getObjectID();

        TryMeRestClient.post(apiPath, data, mUser.getToken(), new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                redeemLocationFragmentListener.onBeginSubmitRedeemLocation();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // A success needs status "ok" together with a data object.
                    // data.campaign_status picks the next screen, and success_message defaults to
                    // "". Any other status, or "ok" without data, shows response.message through
                    // afterVerifyInvalid.
                    String status = response.getString("status");

                    if (status.equals("ok")) {
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            String successMessage = "";
                            if (data.has("success_message")) {
                                successMessage = data.getString("success_message");
                            }

                            afterVerifySuccess(data.getString("campaign_status"), successMessage);

                        } else {
                            String errorMessage = response.getString("message");
                            afterVerifyInvalid(errorMessage);
                        }
                    } else {
                        String errorMessage = response.getString("message");
                        afterVerifyInvalid(errorMessage);
                    }
                } catch (JSONException e) {
                    mUtils.showToastMessage(R.string.cannot_connect_server);
                    if (redeemLocationFragmentListener == null) return;
                    redeemLocationFragmentListener.onSubmitRedeemLocationFailure(mProductItem);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                mUtils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                if (redeemLocationFragmentListener == null) return;
                redeemLocationFragmentListener.onSubmitRedeemLocationFailure(mProductItem);
            }
        });
    }



    /**
     * Handles responses the same way as verifyRedeem, but against verify-redeem-code. It records
     * an "unused" event for the product before posting, and it shows a fixed toast on HTTP
     * failure.
     */
    private void verifyRedeemCode(JsonObject redeemData){

        StringEntity data = TryMeRestClient.getEntity(redeemData.toString());

        String apiPath = "v1.4/campaign/verify-redeem-code/" + mProductItem.getObjectID();

        sendTracker("unused", mProductItem.getObjectID(), 1L);

        TryMeRestClient.post(apiPath, data, mUser.getToken(), new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                redeemLocationFragmentListener.onBeginSubmitRedeemLocation();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    String status = response.getString("status");

                    if (status.equals("ok")) {
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            String successMessage = "";
                            if (data.has("success_message")) {
                                successMessage = data.getString("success_message");
                            }

                            afterVerifySuccess(data.getString("campaign_status"), successMessage);

                        } else {
                            String errorMessage = response.getString("message");
                            afterVerifyInvalid(errorMessage);
                        }
                    } else {
                        String errorMessage = response.getString("message");
                        afterVerifyInvalid(errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mUtils.showToastMessage(R.string.cannot_connect_server);
                    if (redeemLocationFragmentListener == null) return;
                    redeemLocationFragmentListener.onSubmitRedeemLocationFailure(mProductItem);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mUtils.showToastMessage(R.string.cannot_connect_server);
                if (redeemLocationFragmentListener == null) return;
                redeemLocationFragmentListener.onSubmitRedeemLocationFailure(mProductItem);
            }
        });
    }


    /**
     * Handles responses the same way as the other two verify methods, but against verify-question,
     * with the same "unused" event and a fixed failure toast.
     */
    private void verifyRedeemQuestion(JsonObject redeemData){

        StringEntity data = TryMeRestClient.getEntity(redeemData.toString());

        String apiPath = "v1.4/campaign/verify-question/" + mProductItem.getObjectID();

        sendTracker("unused", mProductItem.getObjectID(), 1L);

        // Replaces the application's answer list with a new empty one before posting, so this
        // attempt starts without answers left over from an earlier one.
        mApplication.setUserAnswers(new ArrayList<String>());

        TryMeRestClient.post(apiPath, data, mUser.getToken(), new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                redeemLocationFragmentListener.onBeginSubmitRedeemLocation();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    String status = response.getString("status");

                    if (status.equals("ok")) {
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            String successMessage = "";
                            if (data.has("success_message")) {
                                successMessage = data.getString("success_message");
                            }

                            afterVerifySuccess(data.getString("campaign_status"), successMessage);

                        } else {
                            String errorMessage = response.getString("message");
                            afterVerifyInvalid(errorMessage);
                        }
                    } else {
                        String errorMessage = response.getString("message");
                        afterVerifyInvalid(errorMessage);
                    }
                } catch (JSONException e) {
                    mUtils.showToastMessage(R.string.cannot_connect_server);
                    if (redeemLocationFragmentListener == null) return;
                    redeemLocationFragmentListener.onSubmitRedeemLocationFailure(mProductItem);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mUtils.showToastMessage(R.string.cannot_connect_server);
                if (redeemLocationFragmentListener == null) return;
                redeemLocationFragmentListener.onSubmitRedeemLocationFailure(mProductItem);
            }
        });
    }



    /**
     * Every well-formed success first records a "result" event with value 1. A campaign_status of
     * "awaiting_delivery" or "used" counts as redeemed: the item is marked awaiting_delivery, and
     * the user's email is saved as the recent redeem before the result screen opens. Any other
     * status marks the item "unused" and opens the code entry screen with the chosen location
     * title.
     */
    private void afterVerifySuccess(String campaignStatus, String successMessage) {


        sendTracker("result", mProductItem.getObjectID(), 1L);

        if(campaignStatus.equals("awaiting_delivery") || campaignStatus.equals("used")) {

            // Local state is updated before the listener check below, so it changes even when the
            // fragment has already been detached.
            mProductItem.setRedeemStatus("awaiting_delivery");

            mApp.setRecentRedeemUsed(mUser.getEmail());
            mApp.save();

            // A user who left this screen while the request ran keeps the redeem recorded above;
            // there is no screen to replace and no listener to tell.
            if (redeemLocationFragmentListener == null) return;

            CodeResultFragment codeResultFragment = CodeResultFragment.newInstance();

            codeResultFragment.setResultContent(mProductItem, successMessage);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.replace(R.id.main_container, codeResultFragment);
            fragmentTransaction.commit();

            redeemLocationFragmentListener.onSubmitRedeemLocationSuccess(mProductItem);

        }
        else {

            // In this branch the listener hears of success before the code screen replaces this
            // one, which is the reverse of the order in the branch above.
            mProductItem.setRedeemStatus("unused");
            if (redeemLocationFragmentListener == null) return;
            redeemLocationFragmentListener.onSubmitRedeemLocationSuccess(mProductItem);

            CodeSubmitFragment codeSubmitFragment = CodeSubmitFragment.newInstance(true, mSelectedLocationTitle);
            codeSubmitFragment.setProductContent(mProductItem);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.replace(R.id.main_container, codeSubmitFragment);
            fragmentTransaction.commit();
        }
    }


    /**
     * Records a hit with value 0, where success uses 1, then shows the server's message in a
     * dialog, unless the user has already left this screen.
     */
    private void afterVerifyInvalid(String errorMessage) {

        sendTracker("result", mProductItem.getObjectID(), 0L);
        if (redeemLocationFragmentListener == null) return;
        mUtils.showAlertDialog(errorMessage);
        redeemLocationFragmentListener.onSubmitRedeemLocationFailure(mProductItem);

    }



    /**
     * Events go under the "redeem view" category. The action "unused" marks a code or question
     * request being sent, and "result" marks a verify outcome, with value 1 on success and 0 when
     * invalid.
     */
    private void sendTracker(String action, String label, long value) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(mTrackerScreenName)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }


    /**
     * Implemented by the host activity. onBeginSetRedeemLocationView runs at each onStart,
     * onBeginSubmitRedeemLocation runs when a verify request starts, and the success and failure
     * callbacks come from the response handlers.
     */
    public interface RedeemLocationFragmentListener {
        void onBeginSetRedeemLocationView();
        void onBeginSubmitRedeemLocation();
        void onSubmitRedeemLocationSuccess(final ProductContent.ProductItem productItem);
        void onSubmitRedeemLocationFailure(final ProductContent.ProductItem productItem);
    }

}

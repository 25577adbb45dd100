/*
 * Lets the user choose where a reward is delivered and submits that choice to the server to redeem
 * it. On start the fragment shows only the options that match the reward's delivery types, fills
 * them from the user's saved addresses or the event location, and restores a choice that
 * Application held while the user edited an address. Radio-button clicks record the choice in
 * mSelectRewardLocation, and clicks on an address row open the profile editor. The submit button
 * checks the choice, builds a JSON body and posts it. The host activity must implement
 * RewardLocationFragmentListener, and setRewardItem must be called before the fragment starts.
 */
package layout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.RewardContent;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardLocationFragment extends Fragment {

    /**
     * Callbacks to the host activity: one when the screen starts, and one each when a redemption
     * request starts, fails or succeeds. On success the host receives the user's new balance as
     * formatted by User.
     */
    public interface RewardLocationFragmentListener {
        void onBeginRewardLocationView();

        void onStartSubmitUseCode();

        void onSubmitUseCodeFailure();

        void onSubmitUseCodeSuccess(String formatCredits);
    }


    /**
     * Root of the inflated layout, kept so that onStart can look up radio buttons by ID when it
     * restores a saved choice.
     */
    private View mRewardLocationView;
    private RewardLocationFragmentListener mRewardLocationFragmentListener;
    private Context mContext;
    private Application mApplication;
    private User mUser;
    private Utils mUtils;
    /**
     * The reward being redeemed. It supplies the delivery types, event location, title and object
     * ID, and nothing here gives a fallback, so it must be set before onStart or submission.
     */
    private RewardContent.RewardItem mRewardItem;

    @Bind(R.id.radio_group_redeem_location)
    RadioGroup radioGroupRedeemLocation;
    @Bind(R.id.container_redeem_location_option_1)
    LinearLayout containerRedeemLocationOption1;
    @Bind(R.id.container_redeem_location_option_2)
    LinearLayout containerRedeemLocationOption2;
    @Bind(R.id.container_redeem_location_option_3)
    LinearLayout containerRedeemLocationOption3;
    @Bind(R.id.container_redeem_location_option_4)
    LinearLayout containerRedeemLocationOption4;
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
    @Bind(R.id.radio_group_custom_location)
    RadioGroup radioGroupCustomLocation;
    @Bind(R.id.textview_redeem_option_4_location_title)
    TextView textRedeemLocation4;
    @Bind(R.id.button_submit_redeem_location)
    Button buttonSubmitRedeemLocation;

    // 1 = redeem at option 1
    // 2 = redeem at option 2
    // 4 = redeem at option 4(event location)
    int mSelectRewardLocation = 0;

    public RewardLocationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RewardLocationFragment.
     */
    public static RewardLocationFragment newInstance() {
        // The bundle stays empty; the reward item is passed in later through setRewardItem, not
        // through the arguments.
        Bundle args = new Bundle();
        RewardLocationFragment fragment = new RewardLocationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRewardLocationView = inflater.inflate(R.layout.fragment_redeem_location, container, false);
        // This call fills every @Bind field and wires the @OnClick handlers, and all later view
        // access in this class depends on it.
        ButterKnife.bind(this, mRewardLocationView);
        return mRewardLocationView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener is taken from the activity, not from the context argument. A host that
            // does not implement the interface fails here with a message that names the interface.
            mRewardLocationFragmentListener = (RewardLocationFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement RewardLocationFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that network callbacks which finish after the fragment leaves its activity
        // can detect it; the handlers in submitUseReward check this field before touching the
        // screen.
        mRewardLocationFragmentListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        mApplication = Application.instance;
        mContext = getActivity();
        // User and Utils are rebuilt on every start from the application context, and
        // submitLocation and submitUseReward use them.
        mUser = new User(mApplication.getApplicationContext());
        mUtils = new Utils(mApplication.getApplicationContext());

        mRewardLocationFragmentListener.onBeginRewardLocationView();
        // All four options are hidden first so that only delivery types listed on the reward bring
        // their rows back. With an empty list every option stays hidden, and nothing in this
        // method ever shows option 3.
        radioRedeemLocationOption1.setVisibility(View.GONE);
        containerRedeemLocationOption1.setVisibility(View.GONE);
        radioRedeemLocationOption2.setVisibility(View.GONE);
        containerRedeemLocationOption2.setVisibility(View.GONE);
        radioRedeemLocationOption3.setVisibility(View.GONE);
        containerRedeemLocationOption3.setVisibility(View.GONE);
        radioRedeemLocationOption4.setVisibility(View.GONE);
        containerRedeemLocationOption4.setVisibility(View.GONE);

        // Each type string is handled in list order: "atLocation" shows both saved-address
        // options, "atEventLocation" shows option 4, and any other string is ignored. A repeated
        // type just redoes the same work.
        for (int i = 0; i < mRewardItem.getDeliveryType().size(); i++) {
            String deliveryType = mRewardItem.getDeliveryType().get(i);
            switch (deliveryType) {
                case "atLocation":
                    radioRedeemLocationOption1.setVisibility(View.VISIBLE);
                    containerRedeemLocationOption1.setVisibility(View.VISIBLE);
                    radioRedeemLocationOption2.setVisibility(View.VISIBLE);
                    containerRedeemLocationOption2.setVisibility(View.VISIBLE);

                    // An address line is filled only when the user has that address saved;
                    // otherwise the text view keeps the text the layout gave it.
                    if (mUser.getAddressItem(0) != null) {
                        User.AddressItem addressItem = mUser.getAddressItem(0);
                        String formattedAddress1 = addressItem.toSpaceConcatString();
                        textRedeemLocation1.setText(formattedAddress1);
                    }

                    if (mUser.getAddressItem(1) != null) {
                        User.AddressItem addressItem = mUser.getAddressItem(1);
                        String formattedAddress2 = addressItem.toSpaceConcatString();
                        textRedeemLocation2.setText(formattedAddress2);
                    }

                    break;
                case "atEventLocation":
                    radioRedeemLocationOption4.setVisibility(View.VISIBLE);
                    containerRedeemLocationOption4.setVisibility(View.VISIBLE);
                    textRedeemLocation4.setText(mRewardItem.getEventLocation());
                    break;
                default:
                    break;
            }
        }

        // Any value other than -1 is a choice saved by openUpdateLocation before opening the
        // profile editor. For example, a saved 2 re-checks option 2's radio button, and a saved 0
        // checks nothing. Checking a button from code fires no click, so mSelectRewardLocation is
        // not changed here.
        if (mApplication.getSelectedRewardLocation() != -1) {
            switch (mApplication.getSelectedRewardLocation()) {
                case 1:
                    ((RadioButton) ButterKnife.findById(mRewardLocationView, R.id.radio_redeem_location_option_1)).setChecked(true);
                    break;
                case 2:
                    ((RadioButton) ButterKnife.findById(mRewardLocationView, R.id.radio_redeem_location_option_2)).setChecked(true);
                    break;
                case 4:
                    ((RadioButton) ButterKnife.findById(mRewardLocationView, R.id.radio_redeem_location_option_4)).setChecked(true);
                    break;
                default:
                    break;
            }
            // Reset so that a later start does not restore the same choice again.
            mApplication.setSelectedRewardLocation(-1);
        }

    }

    /**
     * Tapping either address row opens the profile editor so the user can change that address;
     * openUpdateLocation saves the current choice first so it survives the trip.
     */
    @OnClick(R.id.container_redeem_location_option_1)
    void onClickUpdateAddressLocation1(View view) {
        openUpdateLocation();
    }

    @OnClick(R.id.container_redeem_location_option_2)
    void onClickUpdateAddressLocation2(View view) {
        openUpdateLocation();
    }

    /**
     * These three handlers are the only code here that sets the choice, and their values 1, 2 and
     * 4 match the cases in submitLocation and in the restore switch of onStart.
     */
    @OnClick(R.id.radio_redeem_location_option_1)
    void onClickSelectLocation1(View view) {
        mSelectRewardLocation = 1;
    }

    @OnClick(R.id.radio_redeem_location_option_2)
    void onClickSelectLocation2(View view) {
        mSelectRewardLocation = 2;
    }

    @OnClick(R.id.radio_redeem_location_option_4)
    void onClickSelectLocation4(View view) {
        mSelectRewardLocation = 4;
    }

    @OnClick(R.id.button_submit_redeem_location)
    void submitLocation(View view) {
        // 0 means nothing has been chosen yet, and in that case the only result is a toast asking
        // for a choice.
        if (mSelectRewardLocation > 0) {

            // Options 1 and 2 need their saved address to exist and to have no blank part as
            // judged by hasBlank. A missing or incomplete address shows the matching toast and
            // sends nothing, while option 4 skips this check.
            if (mSelectRewardLocation == 1 && (mUser.getAddressItem(0) == null || mUser.getAddressItem(0).hasBlank())) {
                mUtils.showToastLongMessage(getString(R.string.text_redeem_location_text_address_1_is_blank));
            } else if (mSelectRewardLocation == 2 && (mUser.getAddressItem(1) == null || mUser.getAddressItem(1).hasBlank())) {
                mUtils.showToastLongMessage(getString(R.string.text_redeem_location_text_address_2_is_blank));
            } else {

                // The body carries deliveryType and destination. Commas in the address's toString
                // output become spaces, so "x,y" is sent as "x y".
                JsonObject jsonData = new JsonObject();
                switch (mSelectRewardLocation) {
                    case 1:
                        jsonData.addProperty("deliveryType", "atLocation");
                        jsonData.addProperty("destination", mUser.getAddressItem(0).toString().replace(",", " "));
                        break;
                    case 2:
                        jsonData.addProperty("deliveryType", "atLocation");
                        jsonData.addProperty("destination", mUser.getAddressItem(1).toString().replace(",", " "));
                        break;
                    case 4:
                        jsonData.addProperty("deliveryType", "atEventLocation");
                        jsonData.addProperty("destination", mRewardItem.getEventLocation());
                        break;
                    // Any value other than 1, 2 or 4 returns without sending a request.
                    default:
                        return;
                }
                // The client helper wraps the JSON text in an HTTP entity, and that entity is
                // handed to submitUseReward.
                StringEntity entity = TryMeRestClient.getEntity(jsonData.toString());
                submitUseReward(entity);
            }
        } else {
            mUtils.showToastLongMessage(getString(R.string.reward_location_not_select_reward_location));
        }
    }

    private void openUpdateLocation() {
        // The choice is stored in Application so that onStart can restore it when this fragment
        // starts again.
        mApplication.setSelectedRewardLocation(mSelectRewardLocation);
        // open update location
        UpdateProfileFragment updateProfileFragment = UpdateProfileFragment.newInstance(
                false, ""
        );
        // This fragment is replaced in main_container and the change is added to the back stack,
        // so Back returns to this screen.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.main_container, updateProfileFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Must be called before the fragment starts, because onStart reads the reward's delivery types
     * without checking for null.
     */
    public void setRewardItem(RewardContent.RewardItem rewardItem) {
        mRewardItem = rewardItem;
    }

    /**
     * Redeems the reward with the selected delivery data.
     *
     * @param data StringEntity help submit data
     */
    public void submitUseReward(StringEntity data) {

        // The method is public and can run before onStart, so User and Utils are created here if
        // onStart has not made them yet.
        if (mUser == null) {
            mUser = new User(Application.instance.getApplicationContext());
        }

        if (mUtils == null) {
            mUtils = new Utils(Application.instance.getApplicationContext());
        }

        // Posts to the reward-use endpoint for this reward's object ID with the user's token, and
        // every outcome comes back through the handler below.
        TryMeRestClient.post("v1.4/reward/use/" + mRewardItem.getObjectID(), data, mUser.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mRewardLocationFragmentListener.onStartSubmitUseCode();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    // Only a "status" of "ok" counts as success. The new balance from data.credits
                    // is stored and saved before any screen work, so it is kept even when the
                    // fragment has already left.
                    if (response.getString("status").equals("ok")){
                        JSONObject data = response.getJSONObject("data");
                        mUser.setCredits(data.getInt("credits"));
                        mUser.save();
                        // A user who left this screen while the request ran keeps the saved
                        // balance; there is no screen to pop and no listener to tell.
                        if (mRewardLocationFragmentListener == null) return;
                        // Pops the top back-stack entry, then shows a toast made of two strings
                        // around the reward title, as "<part 1> <title> <part 2>", and passes the
                        // formatted balance to the host.
                        getFragmentManager().popBackStackImmediate();
                        String message = getString(R.string.reward_use_point_success_1)
                                + " "
                                + mRewardItem.getTitle()
                                + " "
                                + getString(R.string.reward_use_point_success_2);
                        mUtils.showToastLongMessage(message);
                        mRewardLocationFragmentListener.onSubmitUseCodeSuccess(mUser.getFormatCredits());
                    }
                    else
                    {
                        // Any other status pops the back stack, reports failure and shows the
                        // server's "message" text.
                        if (mRewardLocationFragmentListener == null) return;
                        getFragmentManager().popBackStackImmediate();
                        mRewardLocationFragmentListener.onSubmitUseCodeFailure();
                        mUtils.showToastLongMessage(response.getString("message"));
                    }

                } catch (JSONException e) {
                    // A missing key or a wrong type in the response is treated as a failed
                    // redemption and shows the generic connection toast.
                    e.printStackTrace();
                    if (mRewardLocationFragmentListener == null) return;
                    getFragmentManager().popBackStackImmediate();
                    mRewardLocationFragmentListener.onSubmitUseCodeFailure();
                    mUtils.showToastLongMessage(R.string.cannot_connect_server);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // An HTTP failure shows its toast even after the fragment has left, and it reports
                // failure without popping the back stack.
                mUtils.showToastLongMessage(R.string.cannot_connect_server);
                if (mRewardLocationFragmentListener == null) return;
                mRewardLocationFragmentListener.onSubmitUseCodeFailure();
            }
        });
    }

}

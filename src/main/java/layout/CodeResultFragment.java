/*
 * Shows one product item's cover image and a message, with a close button and a Facebook link
 * share. The host calls newInstance and then setResultContent, which keeps the item and message in
 * fields and also copies the id, cover URL and message into the arguments. If the system recreates
 * the fragment, onCreate rebuilds the item from those arguments. onCreate also sets up the share
 * dialog and its callback, onStart fills the views, and onActivityResult passes the dialog's
 * result to the callback manager. After a successful share, the callback posts the campaign id and
 * post id to the server with the user's token.
 */
package layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.ProductContent;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeResultFragment extends Fragment {

    @Bind(R.id.result_image) ImageView resultImage;
    @Bind(R.id.result_text) TextView resultText;
    @Bind(R.id.button_close_result) Button buttonClose;
    @Bind(R.id.button_share_facebook) Button buttonShareFacebook;

    /**
     * setResultContent sets both fields, or onCreate rebuilds them from the arguments. onStart
     * reads both, and so does the share code.
     */
    private ProductContent.ProductItem ITEM;
    private String RESULT_MESSAGE;

    /**
     * These are created in onStart, not onCreate. The share callback registered in onCreate reads
     * them when a share finishes.
     */
    private User mUser;
    private Utils mUtils;
    private CodeResultFragmentListener codeResultFragmentListener;
    private View codeResultView;


    // Facebook
    private ShareDialog mShareDialog;
    /**
     * Connects the share dialog's activity result to the callback registered in onCreate.
     * onActivityResult feeds it.
     */
    private CallbackManager mCallbackManager;

    /**
     * The host activity implements this. onAttach casts the activity to it, and closeResult calls
     * it.
     */
    public interface CodeResultFragmentListener {
        void onClickCloseResult();
    }

    /**
     * The arguments bundle starts empty. setResultContent stores the item's id and cover URL and
     * the message in it, so a fragment the system recreates gets them back in onCreate.
     */
    public static CodeResultFragment newInstance() {
        CodeResultFragment fragment = new CodeResultFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CodeResultFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment the system recreated gets what setResultContent stored back from the
        // arguments.
        if (ITEM == null) {
            ITEM = new ProductContent.ProductItem();
            ITEM.setObjectID(getArguments().getString("objectID"));
            ITEM.setCoverURL(getArguments().getString("coverURL"));
            RESULT_MESSAGE = getArguments().getString("message");
        }

        //Facebook
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        // The dialog is built with the fragment, so its result comes back through this fragment's
        // onActivityResult.
        mShareDialog = new ShareDialog(this);


        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                String postID;

                // The SDK may report no post id. In that case an empty string is sent, so the body
                // always has a post_id key.
                if (result.getPostId() != null) {
                    postID = result.getPostId();
                } else {
                    postID = "";
                }


                JSONObject submitData = null;
                try {
                    submitData = new JSONObject();
                    submitData.put("campaign", ITEM.getObjectID());
                    submitData.put("post_id", postID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (submitData != null) {

                    // The JSON body holds the campaign id and post id. The request is authorized
                    // with the token of the User created in onStart.
                    StringEntity entity = TryMeRestClient.getEntity(submitData.toString());
                    TryMeRestClient.post("v1.4/campaign/share", entity, mUser.getToken(), new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            try {
                                String status = response.getString("status");
                                // A status other than "ok" shows the cannot-connect toast. So does
                                // a response with no status field, through the JSONException
                                // branch.
                                if (!status.equals("ok")) {
                                    mUtils.showToastLongMessage(R.string.cannot_connect_server);
                                }
                            } catch (JSONException e) {
                                mUtils.showToastLongMessage(R.string.cannot_connect_server);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // Utils handles the failure before the base handler's own onFailure
                            // runs.
                            mUtils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }
                    });
                }


            }

            // A cancelled share does nothing and makes no server call.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                mUtils.showToastLongMessage(R.string.facebook_message_share_failure);
                error.printStackTrace();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        codeResultView = inflater.inflate(R.layout.fragment_code_result, container, false);
        ButterKnife.bind(this, codeResultView);
        return codeResultView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mUser = new User(Application.instance.getApplicationContext());
        mUtils = new Utils(Application.instance.getApplicationContext());


        resultText.setText(RESULT_MESSAGE);

        // Glide loads the cover into resultImage only when the URL is not the empty string.
        // Otherwise the image view keeps what the layout gave it.
        if (!ITEM.getCoverURL().equals("")) {
            Glide.with(getContext())
                    .load(ITEM.getCoverURL())
                    .into(resultImage);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The activity is cast, not the context argument. A host that does not implement the
            // listener fails here with a named message.
            codeResultFragmentListener = (CodeResultFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement CodeResultFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This is cleared so the fragment does not keep the activity after detaching. closeResult
        // depends on it being set.
        codeResultFragmentListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share callback registered in onCreate fires only because this forwarding happens.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.button_close_result)
    void closeResult() {
        codeResultFragmentListener.onClickCloseResult();
    }

    @OnClick(R.id.button_share_facebook)
    void shareFacebook() {
        // If the dialog cannot show link content, the click does nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            String campaignID = ITEM.getObjectID();
            Application.instance.isFromVideoActivity = true;
            // The shared link carries the campaign id as a query parameter. The item's cover URL
            // is used as the preview image.
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.facebook_share_title))
                    .setContentDescription(getString(R.string.facebook_share_content_redeem_message))
                    .setImageUrl(Uri.parse(ITEM.getCoverURL()))
                    .setContentUrl(Uri.parse("http://share.example/v1.4/campaign/share-redirect?campaign=" + campaignID))
                    .build();
            // The result of the feed dialog returns through onActivityResult into
            // mCallbackManager.
            mShareDialog.show(linkContent, ShareDialog.Mode.FEED);
        }
    }

    /**
     * Call this on an instance made by newInstance, because it writes into the arguments bundle
     * that newInstance creates. The values it stores there are what onCreate reads after
     * recreation.
     */
    public void setResultContent(ProductContent.ProductItem productItem, String message) {
        ITEM = productItem;
        RESULT_MESSAGE = message;
        getArguments().putString("objectID", productItem.getObjectID());
        getArguments().putString("coverURL", productItem.getCoverURL());
        getArguments().putString("message", message);
    }
}

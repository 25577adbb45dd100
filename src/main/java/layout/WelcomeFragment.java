/*
 * Shows the welcome screen of the login area, swapping in a register or login fragment inside
 * login_container, or running a Facebook sign-in. The Facebook path runs gotoFBLogin, then the
 * activity result reaching onActivityResult, then the callback registered in onCreate; that
 * callback asks the Graph API for the profile, posts it to the server and reports the outcome to
 * the host activity through WelcomeFragmentListener. The callbacks rely on state set by lifecycle
 * methods: the listener from onAttach, cleared in onDetach, and context, utils and user rebuilt in
 * each onStart.
 */
package layout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeFragment extends Fragment {
    @Bind(R.id.btn_open_register)
    Button buttonOpenRegister;
    @Bind(R.id.btn_fb_login)
    Button buttonFBLogin;
    @Bind(R.id.textview_open_login)
    TextView textViewOpenLogin;
    /**
     * Reused for each transaction; every replace below starts a fresh one from
     * getFragmentManager().
     */
    private FragmentTransaction mFragmentTransaction;
    /**
     * Created in onCreate and fed in onActivityResult, the only route by which Facebook login
     * results reach the callback registered on it.
     */
    private CallbackManager callbackManager;
    private WelcomeFragmentListener mWelcomeFragmentListener;
    /**
     * context, utils and user are rebuilt in each onStart and read by the Facebook and server
     * callbacks.
     */
    private Context context;
    private Utils utils;
    private User user;

    public WelcomeFragment() {
    }

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        ButterKnife.bind(this, view);

        // The whole label is underlined: for a six-character text the span covers 0 to 6, with no
        // span flags.
        SpannableString content = new SpannableString(textViewOpenLogin.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        textViewOpenLogin.setText(content);
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised with the application context before the CallbackManager and
        // LoginManager below are used.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Registered once per fragment creation; gotoFBLogin only starts the login, and the
        // outcome lands in one of these three methods.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();

                // The host is told a login is underway before the Graph request, so it can show
                // progress until a later success or failure call.
                mWelcomeFragmentListener.onBeginFacebookLogin();
                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // After onDetach there is no host to tell, here and in the server's
                                // answers below.
                                if (mWelcomeFragmentListener == null) {
                                    return;
                                }
                                // A failed Graph request hands over no object.
                                if (object == null) {
                                    utils.showToastLongMessage(R.string.cannot_connect_server);
                                    mWelcomeFragmentListener.onLoginFacebookFailure();
                                    return;
                                }
                                JSONObject authParams = new JSONObject();
                                // Empty strings are the defaults, so if a getString below throws,
                                // the fields it skipped are still posted as "", for example an
                                // absent email is sent as "".
                                String fbID = "", fbName = "", fbFirstName = "", fbLastName = "", fbGender = "", fbVerified = "", fbEmail = "";
                                boolean passed = true;
                                // getString throws on the first missing key, and the fields after
                                // it are never read. Gender and verified, which Facebook often
                                // leaves out, are read with optString, so email is still read.
                                try {
                                    fbID = object.getString("id");
                                    fbName = object.getString("name");
                                    fbFirstName = object.getString("first_name");
                                    fbLastName = object.getString("last_name");
                                    fbGender = object.optString("gender");
                                    fbVerified = object.optString("verified");
                                    fbEmail = object.getString("email");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    authParams.put("id", fbID);
                                    authParams.put("email", fbEmail);
                                    authParams.put("name", fbName);
                                    authParams.put("first_name", fbFirstName);
                                    authParams.put("last_name", fbLastName);
                                    authParams.put("gender", fbGender);
                                    authParams.put("verified", fbVerified);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // passed tracks only failures while building authParams, not
                                    // failures while reading the Graph object above.
                                    passed = false;
                                }
                                if (passed) {
                                    // connect server
                                    TryMeRestClient.post("v1.4/oauth/facebook", TryMeRestClient.getEntity(authParams.toString()), new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            if (mWelcomeFragmentListener == null) {
                                                return;
                                            }
                                            try {
                                                // A status of "ok" with a data object logs the user
                                                // in; "ok" without one is treated as an unverified
                                                // account and its message is handed to the host.
                                                if (response.getString("status").equals("ok")) {
                                                    if (response.has("data") && response.get("data") instanceof JSONObject) {
                                                        JSONObject data = response.getJSONObject("data");

                                                        // If any data key below is missing, the
                                                        // JSONException skips save(), leaving this in-memory
                                                        // User marked as logged in but not stored, and the
                                                        // catch reports a failure.
                                                        user.setIsLogin(true);
                                                        user.setFirstname(data.getString("first_name"));
                                                        user.setLastname(data.getString("last_name"));
                                                        user.setPictureURL(data.getString("picture_url"));
                                                        user.setToken(data.getString("jwt"));
                                                        user.save();

                                                        // is_first from the server tells the host whether
                                                        // this is the account's first login.
                                                        mWelcomeFragmentListener.onLoginFacebookSuccess(data.getBoolean("is_first"));
                                                    } else {
                                                        mWelcomeFragmentListener.onLoginFacebookUnVerified(response.getString("message"));
                                                    }
                                                } else {
                                                    // Any status other than "ok" ends the Facebook
                                                    // session, so the next tap on the button starts a
                                                    // new login.
                                                    LoginManager.getInstance().logOut();
                                                    if (response.getString("status").equals("redirect")) {
                                                        // On "redirect" the register screen opens seeded
                                                        // with the Graph profile; unlike openRegister this
                                                        // replacement is not added to the back stack, so
                                                        // back does not return here.
                                                        RegisterFragment registerFragment = RegisterFragment.newInstance(true);
                                                        mFragmentTransaction = getFragmentManager().beginTransaction();
                                                        registerFragment.setInitData(object);
                                                        mFragmentTransaction.replace(R.id.login_container, registerFragment);
                                                        mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                                        mFragmentTransaction.commit();

                                                        mWelcomeFragmentListener.onCallbackLoginFacebook();
                                                    } else {
                                                        // Any other status shows the server's message in a
                                                        // dialog and reports a failure.
                                                        new MaterialDialog.Builder(context)
                                                                .content(response.getString("message"))
                                                                .positiveText(R.string.ok)
                                                                .show();
                                                        mWelcomeFragmentListener.onLoginFacebookFailure();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                utils.showToastLongMessage(R.string.cannot_connect_server);
                                                mWelcomeFragmentListener.onLoginFacebookFailure();
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                            if (mWelcomeFragmentListener == null) {
                                                return;
                                            }
                                            utils.showToastLongMessage(R.string.cannot_connect_server);
                                            mWelcomeFragmentListener.onLoginFacebookFailure();
                                            super.onFailure(statusCode, headers, throwable, errorResponse);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                            if (mWelcomeFragmentListener == null) {
                                                return;
                                            }
                                            utils.showToastLongMessage(R.string.cannot_connect_server);
                                            mWelcomeFragmentListener.onLoginFacebookFailure();
                                        }
                                    });
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Requests the same fields that onCompleted reads, so the two lists must change
                // together.
                parameters.putString("fields", "id, name, first_name, last_name, email, gender, verified");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // When the user cancels but a token still exists, the session is cleared and login
                // restarts from the activity with the same permissions; the host gets no callback
                // here.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                    LoginManager.getInstance().logInWithReadPermissions(WelcomeFragment.this.getActivity(), Arrays.asList("public_profile", "email", "user_location"));
                }
                utils.showLog("Cancel");
            }

            @Override
            public void onError(FacebookException error) {
                // Only authorization errors with a live token log out; every error is just logged,
                // without telling the host.
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }
                utils.showLog("Error");
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity, not the context argument, is cast; an activity that does not
            // implement the interface makes attach throw.
            mWelcomeFragmentListener = (WelcomeFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement WelcomeFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener is what the null checks in the Graph and server callbacks test
        // for.
        mWelcomeFragmentListener = null;
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the callback registered in onCreate would never be called,
        // because the login in gotoFBLogin is started from this fragment.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        context = getActivity();
        utils = new Utils(context);
        user = new User(context);

        // A pending "login" request is cleared before opening the login screen, so it opens once
        // rather than on every start of this fragment.
        if (Application.instance.openPage.equals("login")) {
            Application.instance.openPage = "";
            openLogin();
        }
    }

    @OnClick(R.id.btn_open_register)
    public void openRegister() {
        // The flag is false here and true on the server's redirect path.
        RegisterFragment registerFragment = RegisterFragment.newInstance(false);
        mFragmentTransaction = getFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.login_container, registerFragment);
        mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // An unnamed back-stack entry, so back returns to this welcome screen.
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }

    @OnClick(R.id.btn_fb_login)
    public void gotoFBLogin() {
        // Started with this fragment so the result comes back through this fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_location"));
    }

    @OnClick(R.id.textview_open_login)
    public void openLogin() {
        LoginFragment loginFragment = LoginFragment.newInstance();

        mFragmentTransaction = getFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.login_container, loginFragment);
        mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // A named back-stack entry, which FragmentManager can pop by the name "openLogin"; back
        // returns to the welcome screen.
        mFragmentTransaction.addToBackStack("openLogin");
        mFragmentTransaction.commit();
    }

    /**
     * Implemented by the host activity; onBeginFacebookLogin comes first, then on most paths one
     * of the other four reports how the Facebook login ended.
     */
    public interface WelcomeFragmentListener {
        void onLoginFacebookSuccess(boolean isFirst);

        void onLoginFacebookUnVerified(String message);

        void onCallbackLoginFacebook();

        void onBeginFacebookLogin();

        void onLoginFacebookFailure();
    }
}

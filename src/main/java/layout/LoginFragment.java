/*
 * Shows an email and password login screen, posts the credentials to the server, and on an ok
 * status stores the returned token and then loads the account profile into a User. The host
 * activity follows progress through LoginFragmentListener: onBeginLoginSubmit when the login
 * request starts, onLoginFailure on each failed step, and onLoginSuccess only after the profile
 * has been saved. The profile request uses the token from the login response, so setProfile is
 * called only from that success branch. A layout listener hides the bottom block while the soft
 * keyboard looks open, but only after one of the inputs has gained focus.
 */
package layout;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Set in onAttach from the host activity and cleared in onDetach; every request callback below
     * reports its result through it.
     */
    private LoginFragmentListener loginFragmentListener;
    private User user;
    private Context context;
    /**
     * Stays false until an input gains focus and is reset in onStart, so the keyboard check in the
     * layout listener does nothing before the user taps a field.
     */
    private boolean checkFocus = false;
    private View loginView;
    private Utils utils;
    private Tracker tracker;
    /**
     * Also used as the event category in sendTracker, so screen views and click events share one
     * name.
     */
    private String trackerScreenName = "login view";

    public static LoginFragment newInstance() {
        Bundle args = new Bundle();

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to
        // container itself.
        loginView = inflater.inflate(R.layout.fragment_login, container, false);
        // Must run before the listener setup below, since it fills inputEmail, blockLoginBottom
        // and the other bound fields through the generated binder.
        ButterKnife.bind(this, loginView);

        // Change focus and check if keyboard is open
        loginView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (checkFocus) {
                            Rect r = new Rect();

                            loginView.getWindowVisibleDisplayFrame(r);
                            int screenHeight = loginView.getRootView().getHeight();
                            // r.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the r.bottom is smaller than that before.
                            int keypadHeight = screenHeight - (r.bottom - r.top);

                            boolean keyboardShow = false;

                            // Integer division; the one-third threshold keeps smaller gaps, such
                            // as system bars, from being taken for a keyboard.
                            if (keypadHeight > screenHeight / 3) {
                                // 1/3 screen
                                keyboardShow = true;
                            }

                            if (keyboardShow) {
                                blockLoginBottom.setVisibility(View.GONE);
                            } else {
                                blockLoginBottom.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

        inputEmail.setOnFocusChangeListener(this);
        // Masks the typed characters from code, whatever input type the layout sets.
        inputPassword.setTransformationMethod(new PasswordTransformationMethod());
        inputPassword.setOnFocusChangeListener(this);

        // Both buttons share this fragment's onClick, which switches on the view id; the back
        // button gets its own listener from the binder instead.
        btnSubmitLogin.setOnClickListener(this);
        btnForgotPassword.setOnClickListener(this);
        return loginView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host's application object must be this app's Application class, or the cast fails.
        // The screen view is sent once per fragment creation, not on every onStart.
        Application application = (Application) getActivity().getApplication();
        tracker = application.getDefaultTracker();
        tracker.setScreenName(trackerScreenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Utils and User are built on the activity captured here and are reused by all later
        // callbacks.
        context = getActivity();
        utils = new Utils(context);
        user = new User(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the fragment starts, the inputs are emptied and the focus flag is reset, so
        // returning to this screen shows no earlier credentials.
        checkFocus = false;
        inputEmail.setText("");
        inputPassword.setText("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context argument is not used; the activity is cast instead, and a host that
            // lacks the interface gets an exception naming it.
            loginFragmentListener = (LoginFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement LoginFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginFragmentListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit_login:
                // Recorded before validation, so clicks with empty inputs are counted too.
                sendTracker("click", "log in", 1);

                String submitEmail = inputEmail.getText().toString();
                String submitPassword = inputPassword.getText().toString();
                // Only emptiness is checked, so whitespace-only input is submitted. When both
                // inputs are empty, only the email message is shown because that branch is tested
                // first.
                if (submitEmail.length() > 0 && submitPassword.length() > 0) {
                    loginSubmit();
                } else {
                    if (submitEmail.length() == 0) {
                        utils.showToastLongMessage(R.string.please_input_email);
                    } else if(submitPassword.length() == 0) {
                        utils.showToastLongMessage(R.string.please_input_password);
                    }
                }
                break;
            case R.id.btn_forgot_password:
                sendTracker("click", "forgot password", 1);
                loginFragmentListener.onClickOpenForgotPassword();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus on either input turns the keyboard check on until the next onStart; losing focus
        // does not turn it off.
        if ((v.getId() == R.id.input_login_email || v.getId() == R.id.input_login_password) && hasFocus) {
            checkFocus = true;
        }
    }

    /**
     * Login Submit
     */
    private void loginSubmit() {
        // Get email and password
        final String email    = inputEmail.getText().toString();
        final String password = inputPassword.getText().toString();

        // Put Http parameter to be sent to server
        RequestParams params = new RequestParams();
        // Sent as request parameters named email and password.
        params.put("email", email);
        params.put("password", password);

        // The request is asynchronous, so the handler methods run after this method returns;
        // onStart lets the host react as soon as the request begins.
        TryMeRestClient.post("v1.4/oauth", params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                loginFragmentListener.onBeginLoginSubmit();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String status = response.getString("status");
                    // A successful HTTP response can still carry a non-ok status, and in that case
                    // the server's own message is shown in a dialog. The token is stored before
                    // setProfile runs because that method reads it back through user.getToken().
                    if (status.equals("ok")) {
                        JSONObject data = response.getJSONObject("data");

                        user.setToken(data.getString("jwt"));

                        setProfile(response.getString("message"));

                    } else {
                        loginFragmentListener.onLoginFailure();

                        String message = response.getString("message");
                        utils.showAlertDialog(message);
                    }
                } catch (JSONException e) {
                    // A missing status, data, jwt or message key ends here, and the host is told
                    // of the failure without any message being shown to the user.
                    e.printStackTrace();
                    loginFragmentListener.onLoginFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
                loginFragmentListener.onLoginFailure();
            }
        });
    }

    private void setProfile(final String loginMessage) {
        // Sends an empty parameter set and authenticates with the token that the login response
        // just stored.
        TryMeRestClient.get("v1.4/account/profile", new RequestParams(), user.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String status = response.getString("status");
                    if (status.equals("ok")) {
                        JSONObject dataObj = response.getJSONObject("data");

                        // The org.json object is serialized and parsed again with Gson so that
                        // each field can be checked with has and isJsonNull.
                        String json = dataObj.toString();

                        // parse json data
                        JsonParser parser = new JsonParser();
                        JsonObject data = parser.parse(json).getAsJsonObject();

                        // Email and address are read without the has and isJsonNull guards that
                        // every optional field below uses.
                        user.setIsLogin(true);
                        user.setEmail(data.get("email").getAsString());

                        if (data.has("first_name") && !data.get("first_name").isJsonNull()) {
                            user.setFirstname(data.get("first_name").getAsString());
                        }
                        if (data.has("last_name") && !data.get("last_name").isJsonNull()) {
                            user.setLastname(data.get("last_name").getAsString());
                        }
                        if (data.has("picture_url") && !data.get("picture_url").isJsonNull()) {
                            user.setPictureURL(data.get("picture_url").getAsString());
                        }

                        // The address list is stored as the text of its JSON array.
                        user.setAddressItems(data.get("address").getAsJsonArray().toString());

                        if (data.has("id_card") && !data.get("id_card").isJsonNull()) {
                            user.setIDCardNo(data.get("id_card").getAsString());
                        }
                        if (data.has("phone_number") && !data.get("phone_number").isJsonNull()) {
                            user.setTelNo(data.get("phone_number").getAsString());
                        }
                        if (data.has("gender") && !data.get("gender").isJsonNull()) {
                            user.setGender(data.get("gender").getAsString());
                        }
                        if (data.has("credits") && !data.get("credits").isJsonNull()) {
                            user.setCredits(data.get("credits").getAsInt());
                        }
                        if (data.has("birthday") && !data.get("birthday").isJsonNull()) {
                            user.setBirthday(data.get("birthday").getAsString());
                        }
                        if (data.has("reference_code") && !data.get("reference_code").isJsonNull()) {
                            user.setReferenceCode(data.get("reference_code").getAsString());
                        }
                        if (data.has("referrer") && !data.get("referrer").isJsonNull()) {
                            user.setReferrer(data.get("referrer").getAsString());
                        }

                        // All setters run before this single save, and the host is notified only
                        // afterward.
                        user.save();

                        utils.showToastLongMessage(loginMessage);
                        loginFragmentListener.onLoginSuccess();
                    } else {
                        // A non-ok profile status and an unparsable body both lead to failure plus
                        // the generic server message; unlike the login step, no server message is
                        // shown.
                        loginFragmentListener.onLoginFailure();

                        utils.showToastLongMessage(R.string.cannot_connect_server);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginFragmentListener.onLoginFailure();

                    utils.showToastLongMessage(R.string.cannot_connect_server);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                loginFragmentListener.onLoginFailure();

                utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Implemented by the host activity and checked in onAttach.
     */
    public interface LoginFragmentListener {
        void onBeginLoginSubmit();
        void onClickOpenForgotPassword();
        void onLoginSuccess();
        void onLoginFailure();
    }

    /**
     * Package-private so that the generated binder in the same package can assign it.
     */
    @Bind(R.id.input_login_email)
    EditText inputEmail;

    @Bind(R.id.input_login_password)
    EditText inputPassword;

    @Bind(R.id.btn_submit_login)
    Button btnSubmitLogin;

    @Bind(R.id.btn_forgot_password)
    Button btnForgotPassword;

    @OnClick(R.id.btn_back)
    public void onClickBack() {
        // Pops entries back to and including the one named openLogin, which removes this screen
        // along with anything added above it; if no entry has that name, nothing is popped.
        getFragmentManager().popBackStack("openLogin", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Bind(R.id.btn_back)
    Button btnBack;

    @Bind(R.id.block_login_bottom)
    RelativeLayout blockLoginBottom;

    /**
     * Every caller passes value 1, and the category is always the screen name.
     */
    private void sendTracker(String action, String label, long value) {
        tracker.send(new HitBuilders.EventBuilder().setCategory(trackerScreenName).setAction(action).setLabel(label).setValue(value).build());
    }
}

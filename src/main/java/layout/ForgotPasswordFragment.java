/*
 * Shows an email form for password recovery and reports each request's progress to the host
 * activity. onAttach takes the activity as ForgotPasswordListener, onCreate logs a screen view to
 * the analytics tracker, onCreateView binds the views and makes the fragment the button's click
 * handler, and onStart empties the field. A click with a non-empty email posts it through
 * TryMeRestClient. The response handler calls the listener's begin, success or failure callback
 * and shows the server's message through Utils. onDetach clears the listener, so each callback
 * checks it first.
 */
package layout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {

    private Tracker tracker;
    /**
     * Used both as the analytics screen name and as the category of every event sendTracker sends.
     */
    private String trackerScreenName = "forgot password view";

    private View forgotPasswordView;
    private ForgotPasswordListener forgotPasswordListener;
    private Context context;
    private Utils utils;

    @Bind(R.id.input_forgot_password_email) EditText inputEmail;
    @Bind(R.id.btn_submit_forgot_password) Button btnSubmitForgotPassword;

    public static ForgotPasswordFragment newInstance() {
        Bundle args = new Bundle();

        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        forgotPasswordView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        ButterKnife.bind(this, forgotPasswordView);

        btnSubmitForgotPassword.setOnClickListener(this);

        return forgotPasswordView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate follows onAttach, so getActivity already returns the host here.
        context = getActivity();
        utils = new Utils(context);

        // The cast throws unless the running application object is net.alvavex.try_me.Application,
        // which supplies the shared tracker.
        Application application = (Application) getActivity().getApplication();
        tracker = application.getDefaultTracker();
        tracker.setScreenName(this.trackerScreenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so an address typed before the fragment was stopped is gone when it
        // returns.
        inputEmail.setText("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a ForgotPasswordListener fails at attach time rather than on the
        // first request.
        try {
            forgotPasswordListener = (ForgotPasswordListener) getActivity();
        } catch(ClassCastException ex) {
            throw new ClassCastException("Must implement LoginFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        forgotPasswordListener = null;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_submit_forgot_password) {
            // The click is tracked before validation, so empty submissions are counted too.
            sendTracker("click", "recovery password", 1L);

            String submitEmail = inputEmail.getText().toString();
            // Only emptiness is checked: a value of spaces is sent as is, and the address format
            // is left to the server.
            if(submitEmail.length() > 0) {
                submitForgotPassword(submitEmail);
            } else {
                Toast.makeText(getContext(),
                        getString(R.string.please_input_email), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void submitForgotPassword(String email) {
        RequestParams params = new RequestParams("email", email);
        TryMeRestClient.post("v1.4/account/forget-password", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // After onDetach there is no host to tell, here and in the answers below.
                if(forgotPasswordListener == null) {
                    return;
                }
                forgotPasswordListener.onBeginSubmitForgotPassword();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(forgotPasswordListener == null) {
                    return;
                }
                try {
                    String status = response.getString("status");
                    String message = response.getString("message");
                    // Any status other than exactly "error" counts as success. For status "ok" and
                    // message "Mail sent", the toast shows "Mail sent" and
                    // onSubmitForgotPasswordSuccess runs.
                    if(!status.equals("error")) {
                        utils.showToastMessage(message);
                        forgotPasswordListener.onSubmitForgotPasswordSuccess();
                    } else {
                        forgotPasswordListener.onSubmitForgotPasswordFailure();
                        utils.showAlertDialog(message);
                    }
                } catch (JSONException ex) {
                    // A reply missing status or message lands here and is reported as a failure
                    // with a generic connection message.
                    ex.printStackTrace();

                    forgotPasswordListener.onSubmitForgotPasswordFailure();
                    utils.showToastMessage(R.string.cannot_connect_server);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The host hears of the failure before the code, headers and body are passed to
                // Utils.setFailureResponse.
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if(forgotPasswordListener == null) {
                    return;
                }
                forgotPasswordListener.onSubmitForgotPasswordFailure();
                utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
            }
        });
    }
    /**
     * tracker
     */

    private void sendTracker(String action, String label, long value){
        // Sends one analytics event under the screen name. The submit click becomes action
        // "click", label "recovery password", value 1.
        this.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(trackerScreenName)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build()
        );
    }

    /**
     * interface listener
     */

    public interface ForgotPasswordListener {
        /**
         * Begin fires as the request starts, and success or failure follows when its answer is
         * handled, each only while a host is attached.
         */
        void onBeginSubmitForgotPassword();
        void onSubmitForgotPasswordSuccess();
        void onSubmitForgotPasswordFailure();
    }
}

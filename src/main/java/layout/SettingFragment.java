/*
 * Shows a single notification switch whose state is loaded from Setting when the fragment starts
 * and saved back when it stops. Each change of the switch subscribes to or unsubscribes from the
 * application's Parse channel and sends an analytics event. Creating the fragment records a screen
 * view. The host activity must implement SettingFragmentListener, which is told each time the
 * fragment starts.
 */
package layout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.shared.Setting;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SettingFragment.SettingFragmentListener} interface
 * to handle interaction events.
 * Use the {@link SettingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    public interface SettingFragmentListener {
        void onSettingFragmentStart();
    }

    private View settingView;
    private Context context;
    @Bind({R.id.switch_notification})
    Switch switchNotification;
    @Bind(R.id.text_notification)
    TextView textNotification;

    private SettingFragmentListener settingFragmentListener;
    private Setting setting;

    private Tracker tracker;
    /**
     * Serves as the screen name for the screen-view hit and as the category of every event that
     * sendTracker sends.
     */
    private String trackerScreenName = "setting view";

    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SettingFragment.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        settingView = inflater.inflate(R.layout.fragment_setting, container, false);
        ButterKnife.bind(this, settingView);
        // Tapping the label is routed to onClick, which flips the switch.
        textNotification.setOnClickListener(this);
        return settingView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as context for Setting and for finding the Application in
        // onChangeNotification.
        context = getActivity();
        setting = new Setting(context);

        Application application = (Application)getActivity().getApplication();
        tracker = application.getDefaultTracker();
        tracker.setScreenName(trackerScreenName);
        // The screen view is sent once per onCreate, not on each start.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needs onAttach to have run. If the stored value differs from the switch's current state,
        // setChecked here fires onChangeNotification, which changes the subscription and sends an
        // event.
        settingFragmentListener.onSettingFragmentStart();
        switchNotification.setChecked(setting.getNotification());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            settingFragmentListener = (SettingFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement SettingFragmentListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        settingFragmentListener = null;
    }

    @Override
    public void onClick(View v) {
        // Only the label's ID is handled. Its toggle goes through the switch's own listener, so
        // subscribing and tracking run just as they do for a direct tap on the switch.
        switch (v.getId()) {
            case R.id.text_notification:
                switchNotification.setChecked(!switchNotification.isChecked());
                break;
        }
    }

    @OnCheckedChanged(R.id.switch_notification)
    void onChangeNotification(CompoundButton button, boolean isChecked) {

        Application application = ((Application) context.getApplicationContext());
        // The event value is 1 when the switch turns on and 0 when it turns off; for example,
        // turning it on sends action "click", label "noti", value 1.
        long value = 0;

        if (isChecked) {
            value = 1;
            application.subscribeParseChannel();
        } else {
            application.unsubscribeParseChannel();
        }
        sendTracker("click", "noti", value);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The setting is saved only at stop, so a toggle made in between lives only in the switch
        // until then.
        setting.setNotification(switchNotification.isChecked());
        setting.save();
    }

    /**
     * Builds one event hit under this screen's category with the given action, label and value,
     * and sends it through the tracker set up in onCreate.
     */
    private void sendTracker(String action, String label, long value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(trackerScreenName)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}

/*
 * Lists the user's inbox messages in a swipeable RecyclerView with pull-to-refresh and a points
 * summary. onAttach takes the host activity as InboxFragmentListener. onCreateView reads the token
 * argument and builds an adapter over the shared InboxContent.ITEMS list. onStart prepares User
 * and Utils, tells the host it started, shows the formatted credits and loads the inbox.
 * loadInboxData fetches the server's list and appends only actions not yet held. It then either
 * opens the item named by a pending push action through the listener or refreshes the list. The
 * spinner starts when a request begins and stops in each answer handled here.
 */
package layout;

import adapter.InboxRecyclerViewAdapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.InboxContent;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxFragment extends Fragment {
    private InboxFragmentListener mInboxFragmentListener;
    private View mInboxView;
    private InboxRecyclerViewAdapter mInboxAdapter;
    private Context mContext;
    private Application application;
    // Holds User Model
    private User mUser;
    // Holds access token
    private String mToken;
    // Holds Inbox Content Model
    private InboxContent mInboxContent;
    // Holds Utility Object
    private Utils mUtils;

    @Bind(R.id.textview_summary_point) TextView mTextViewSummaryPoint;
    @Bind(R.id.list_inbox) RecyclerView mListInbox;
    @Bind(R.id.swipe_inbox) SwipeRefreshLayout mSwipeRefreshInbox;

    /**
     * The token is kept in the arguments, so a fragment the system recreates can still read it in
     * onCreateView.
     */
    public static InboxFragment newInstance(String token) {
        Bundle args = new Bundle();
        args.putString("token", token);

        InboxFragment fragment = new InboxFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInboxView = inflater.inflate(R.layout.fragment_inbox, container, false);
        ButterKnife.bind(this, mInboxView);

        // Read before the adapter is built, because the adapter receives the token too.
        mToken = getArguments().getString("token");

        // Local to this call, so each new view gets its own manager wrapping the adapter.
        final RecyclerViewSwipeManager swipeManager = new RecyclerViewSwipeManager();

        mSwipeRefreshInbox.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadInboxData();

            }
        });

        // The adapter shows the static InboxContent.ITEMS list, which loadInboxData appends to.
        // mInboxContent is used here only for lookups by action.
        mInboxContent = new InboxContent();
        // mInboxFragmentListener is already set, because onAttach runs before onCreateView.
        mInboxAdapter = new InboxRecyclerViewAdapter(
                Application.instance.getApplicationContext(),
                InboxContent.ITEMS,
                mInboxFragmentListener,
                mToken);
        RecyclerView.Adapter wrappedAdapter = swipeManager.createWrappedAdapter(mInboxAdapter);

        mListInbox.setAdapter(wrappedAdapter);
        mListInbox.setLayoutManager(new LinearLayoutManager(Application.instance.getApplicationContext()));

        swipeManager.attachRecyclerView(mListInbox);

        return mInboxView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set in onStart, so each return to the screen gets a new User and Utils built on the
        // current activity.
        application = (Application) getActivity().getApplicationContext();
        mContext = getActivity();
        mUser = new User(mContext);
        mUtils = new Utils(mContext);

        // Called on every start, before the credits are shown and the inbox is reloaded.
        mInboxFragmentListener.onInboxFragmentStart();

        updatePoint(mUser.getFormatCredits());
        loadInboxData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mInboxFragmentListener = (InboxFragmentListener) getActivity();
        } catch(ClassCastException ex) {
            throw new ClassCastException("Must implement InboxFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mInboxFragmentListener = null;
    }

    /**
     * Public so the host can refresh the points text. It needs the views bound in onCreateView.
     */
    public void updatePoint(String point) {
        mTextViewSummaryPoint.setText(point);
    }

    private void loadInboxData() {

        TryMeRestClient.get("v1.4/inbox/get", new RequestParams(), mToken, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Shows the spinner both for manual pulls and for the load that onStart begins.
                mSwipeRefreshInbox.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing or non-array data field leaves jsonData unchanged and takes the error
                // branch. An empty array still serializes as "[]" and is handled as an inbox with
                // no items.
                String jsonData = "";
                try {
                    jsonData = response.getJSONArray("data").toString();
                }  catch (JSONException e) {
                    e.printStackTrace();
                }

                if(jsonData.equals("")) {
                    mUtils.showToastLongMessage(R.string.cannot_connect_server);
                    mSwipeRefreshInbox.setRefreshing(false);
                } else {
                    // The org.json array is turned into text and parsed again with Gson to read
                    // each entry.
                    JsonParser jsonParser = new JsonParser();
                    JsonArray jsonInbox = jsonParser.parse(jsonData).getAsJsonArray();

                    for (int inboxIdx = 0; inboxIdx < jsonInbox.size(); inboxIdx++) {
                        JsonObject jsonInboxData = jsonInbox.get(inboxIdx).getAsJsonObject();
                        // Entries are matched by their action value. An action already held is
                        // skipped, so its message and is_read are not updated from the server.
                        InboxContent.InboxItem inboxItem = mInboxContent.getByObjectID(jsonInboxData.get("action").getAsString());
                        if (inboxItem == null) {
                            // IDs come from an application-wide counter. With inboxItemID at 5 and
                            // two unseen actions, the new items get 6 and 7.
                            Application.instance.inboxItemID += 1L;
                            InboxContent.addItem(new InboxContent.InboxItem(
                                    Application.instance.inboxItemID,
                                    jsonInboxData.get("message").getAsString(),
                                    jsonInboxData.get("action").getAsString(),
                                    jsonInboxData.get("is_read").getAsString()));
                        }
                    }

                    // The pending push action is cleared before it is looked up, so only this one
                    // load handles it.
                    if(!application.pushAction.equals("")) {
                        String pushAction = application.pushAction;
                        application.pushAction = "";

                        InboxContent.InboxItem newsInboxItem = mInboxContent.getByObjectID(pushAction);
                        // Opening the item from a push marks it read locally. This path hands the
                        // item to the listener instead of refreshing the list. An action the
                        // reloaded inbox lacks, or a screen already left, opens nothing and the
                        // list is refreshed instead.
                        if (newsInboxItem == null || mInboxFragmentListener == null) {
                            mInboxAdapter.notifyDataSetChanged();
                        } else {
                            newsInboxItem.setIsRead("read");
                            mInboxFragmentListener.onSelectNewsInboxItem(newsInboxItem);
                        }
                    } else {
                        mInboxAdapter.notifyDataSetChanged();
                    }
                    // Stopped only after the list is refreshed or the item has been handed to the
                    // host.
                    mSwipeRefreshInbox.setRefreshing(false);
                }

                super.onSuccess(statusCode, headers, response);
            }

            // Called for a failed request whose body parses as a JSON object.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mUtils.showToastLongMessage(R.string.cannot_connect_server);
                mSwipeRefreshInbox.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A body that is not JSON, such as a server's error page, ends up here instead.
                super.onFailure(statusCode, headers, responseString, throwable);
                mUtils.showToastLongMessage(R.string.cannot_connect_server);
                mSwipeRefreshInbox.setRefreshing(false);
            }
        });
    }

    /**
     * In this class only onInboxFragmentStart and onSelectNewsInboxItem are called. The listener
     * is also passed to the adapter.
     */
    public interface InboxFragmentListener {
        void onInboxFragmentStart();
        void onStartResponseFeedbackInboxItem();
        void onResponseFeedbackInboxItemSuccess(InboxContent.InboxItem inboxItem);
        void onResponseFeedbackInboxItemFailure(InboxContent.InboxItem inboxItem);
        void onStartReceivePointInboxItem();
        void onReceivePointInboxItemSuccess(InboxContent.InboxItem inboxItem, String point);
        void onReceivePointInboxItemFailure(InboxContent.InboxItem inboxItem);
        void onStartDeleteInboxItem();
        void onDeleteInboxItemSuccess();
        void onDeleteInboxItemFailure();
        void onSelectNewsInboxItem(InboxContent.InboxItem inboxItem);
    }
}

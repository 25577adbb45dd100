/*
 * Shows the user's redeem history as a swipeable list. It reloads from
 * v1.4/campaign/get-redeem-history with the stored user token each time the fragment starts and on
 * every pull-to-refresh. The response's data object is walked key by key, and each campaign whose
 * objectId is not yet in historyContent becomes a new HistoryItem numbered from the shared
 * Application.instance.historyItemID counter. When data is absent, the list and its title are
 * swapped for a no-history message. The hosting activity must implement
 * RedeemHistoryFragmentListener; onAttach casts it and onCreateView gives it to the adapter.
 */
package layout;

import adapter.RedeemHistoryRecyclerViewAdapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Iterator;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.HistoryContent;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemHistoryFragment extends Fragment {

    @Bind(R.id.list) RecyclerView recyclerView;
    @Bind(R.id.list_title) LinearLayout linearLayoutListTitle;
    @Bind(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;
    @Bind(R.id.text_no_redeem_history) TextView textNoRedeemHistory;

    private RedeemHistoryRecyclerViewAdapter mRedeemHistoryAdapter;
    private RedeemHistoryFragmentListener redeemHistoryFragmentListener;

    private Context context;
    private HistoryContent historyContent;
    private User user;
    /**
     * Root of the inflated layout, kept as a field and returned from onCreateView.
     */
    private View redeemHistoryView;
    private Utils utils;

    private Tracker tracker;
    private String trackerScreenName = "redeem view";

    public RedeemHistoryFragment() {
    }

    public static RedeemHistoryFragment newInstance() {
        Bundle args = new Bundle();
        RedeemHistoryFragment fragment = new RedeemHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        redeemHistoryView = inflater.inflate(R.layout.fragment_redeem_history_list, container, false);
        ButterKnife.bind(this, redeemHistoryView);
        // The swipe manager wraps the adapter; the RecyclerView is given the wrapped adapter and
        // then attached to the manager so its swipe gestures are handled.
        RecyclerViewSwipeManager recyclerViewSwipeManager = new RecyclerViewSwipeManager();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        // historyContent is created anew with each view, while the adapter reads the static
        // HistoryContent.ITEMS list.
        historyContent = new HistoryContent();
        mRedeemHistoryAdapter = new RedeemHistoryRecyclerViewAdapter(
                Application.instance.getApplicationContext(),
                HistoryContent.ITEMS,
                redeemHistoryFragmentListener
        );

        final RecyclerView.Adapter wrappedAdapter = recyclerViewSwipeManager.createWrappedAdapter(mRedeemHistoryAdapter);

        // Set the adapter
        recyclerView.setAdapter(wrappedAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(Application.instance.getApplicationContext()));
        recyclerViewSwipeManager.attachRecyclerView(recyclerView);

        return redeemHistoryView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used for Utils and User so that neither depends on the
        // activity.
        context = Application.instance.getApplicationContext();
        utils = new Utils(context);
        // User supplies the token sent with every loadData request.
        user = new User(context);
        Application application = (Application) getActivity().getApplication();
        tracker = application.getDefaultTracker();
        tracker.setScreenName(trackerScreenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        redeemHistoryFragmentListener.onStartRedeemHistoryFragment();
        // Loading in onStart means the list is fetched again each time the fragment starts, not
        // only when the view is first created.
        loadData();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            redeemHistoryFragmentListener = (RedeemHistoryFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement RedeemHistoryFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void loadData() {
        TryMeRestClient.get("v1.4/campaign/get-redeem-history", new RequestParams(), user.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A status other than ok changes nothing on screen; the finally block still
                    // stops the spinner.
                    if (response.getString("status").equals("ok")) {
                        // optJSONObject returns null when data is missing or is not an object, and
                        // that case is treated as an empty history.
                        JSONObject jsonData = response.optJSONObject("data");
                        if(jsonData == null) {
                            showNoRedeemHistoryText(true);
                        }else {
                            showNoRedeemHistoryText(false);
                            Iterator<String> iter = jsonData.keys();
                            while(iter.hasNext()) {
                                String key = iter.next();
                                JSONObject jsonItem = jsonData.getJSONObject(key);
                                JSONObject jsonCampaign = jsonItem.getJSONObject("campaign");

                                // Only campaigns not already listed are added, so repeated loads
                                // append new entries and leave existing ones, including their
                                // status, unchanged. For example, with the counter at 3 and two
                                // unseen campaigns, they get ids 4 and 5.
                                if(historyContent.getByObjectID(jsonCampaign.getString("objectId")) == null) {
                                    Application.instance.historyItemID++;
                                    HistoryContent.HistoryItem historyItem = new HistoryContent.HistoryItem(
                                            Application.instance.historyItemID,
                                            jsonCampaign.getString("objectId"),
                                            jsonCampaign.getString("title"),
                                            jsonCampaign.getString("cover_url"),
                                            jsonItem.getString("status"));
                                    historyContent.addItem(historyItem);
                                }
                            }

                            mRedeemHistoryAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    utils.showToastLongMessage(R.string.cannot_connect_server);
                } finally {
                    // Runs after success, after a non-ok status and after a JSONException, so the
                    // refresh spinner stops in each case.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                swipeRefreshLayout.setRefreshing(false);
                utils.setFailureResponse(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Shows either the list with its title row or the no-history message, never both.
     */
    public void showNoRedeemHistoryText(boolean isShow) {
        if(isShow) {
            recyclerView.setVisibility(View.GONE);
            linearLayoutListTitle.setVisibility(View.GONE);
            textNoRedeemHistory.setVisibility(View.VISIBLE);
        }else {
            textNoRedeemHistory.setVisibility(View.GONE);
            linearLayoutListTitle.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface RedeemHistoryFragmentListener {
        void onClickRedeemHistoryItem(HistoryContent.HistoryItem item);
        void onStartDeleteRedeemHistory();
        void onDeleteRedeemHistorySuccess(int itemCount);
        void onDeleteRedeemHistoryFailure();
        void onStartRedeemHistoryFragment();
    }
}

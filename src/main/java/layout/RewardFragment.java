/*
 * Shows the user's point total and a refreshable list of rewards fetched from the server.
 * onCreateView binds the views, gives the adapter the item list of an empty RewardContent and
 * makes a pull gesture call loadData. onStart tells the host activity and loads, and onResume
 * refreshes the point total. loadData's callbacks rebuild that RewardContent in place and notify
 * the adapter. The host activity must implement RewardFragmentListener; onAttach casts it, and the
 * listener is then passed to the adapter.
 */
package layout;

import adapter.RewardRecyclerViewAdapter;

import android.content.Context;
import android.os.Bundle;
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

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import net.alvavex.try_me.Application;
import net.alvavex.try_me.R;
import net.alvavex.try_me.model.RewardContent;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardFragment extends Fragment {
  @Bind(R.id.textview_total_point) TextView mTextViewTotalPoint;
  @Bind(R.id.swipe_reward) SwipeRefreshLayout mSwipeReward;
  @Bind(R.id.list_reward) RecyclerView mListReward;

  /**
   * Set in onAttach and cleared in onDetach, so it is only usable while the fragment is attached.
   */
  private RewardFragmentListener mRewardFragmentListener;
  /**
   * Refreshed in place by loadData through clear and addItem, followed by notifyDataSetChanged on
   * the adapter that was given its REWARD_ITEMS.
   */
  private RewardContent mRewardContent;
  private RewardRecyclerViewAdapter mRewardAdapter;
  /**
   * Created in onResume and used by loadData's callbacks to show error toasts.
   */
  private Utils mUtils;

  /**
   * Use this factory method to create a new instance of
   * this fragment.
   *
   * @return A new instance of fragment RewardFragment.
   */
  public static RewardFragment newInstance() {
    RewardFragment fragment = new RewardFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Android recreates fragments through this no-argument constructor, so it has to stay public.
   */
  public RewardFragment() {
    // Required empty public constructor
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rewardFragmentView = inflater.inflate(R.layout.fragment_reward, container, false);
    // Fills the three @Bind fields and must run before mSwipeReward and mListReward are used
    // below.
    ButterKnife.bind(this, rewardFragmentView);

    mSwipeReward
        .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
          @Override
          public void onRefresh() {
            loadData();
          }
        });

    mRewardContent = new RewardContent();
    // onAttach runs before onCreateView, so the listener passed here is already set.
    mRewardAdapter = new RewardRecyclerViewAdapter(Application.instance.getApplicationContext(),
        mRewardContent.REWARD_ITEMS, mRewardFragmentListener);
    mListReward.setLayoutManager(new LinearLayoutManager(Application.instance.getApplicationContext()));
    mListReward.setAdapter(mRewardAdapter);

    return rewardFragmentView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // Casting the host activity fails fast with a clearer message if it does not implement the
      // listener.
      mRewardFragmentListener = (RewardFragmentListener) getActivity();
    } catch (ClassCastException e) {
      throw new ClassCastException("Must implement RewardFragmentListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mRewardFragmentListener = null;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The list is reloaded every time the fragment starts, not only when its view is created.
    mRewardFragmentListener.onStartRewardFragment();

    loadData();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The point text is rebuilt from User on each resume, so it reflects changes made while the
    // fragment was away.
    User user = new User(Application.instance.getApplicationContext());
    mUtils = new Utils(Application.instance.getApplicationContext());
    mTextViewTotalPoint.setText(user.getFormatCredits());
  }

  @Override
  public void onStop() {
    super.onStop();
    mRewardFragmentListener.onStopRewardFragment();
  }

  /**
   * Requests "v1.4/reward/get" asynchronously, showing the refresh spinner from start to finish
   * and replacing the list contents on success.
   */
  private void loadData() {
    TryMeRestClient.get("v1.4/reward/get", new RequestParams(), new JsonHttpResponseHandler() {
      @Override
      public void onStart() {
        super.onStart();
        // Runs for pull-to-refresh and onStart loads alike, so the spinner always appears.
        mSwipeReward.setRefreshing(true);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          // A status other than "ok" leaves the current list untouched and shows a connection
          // error toast.
          if (response.get("status").equals("ok")) {
            JSONArray rewardDatas = response.getJSONArray("data");

            // Clearing first stops repeated loads from appending duplicates.
            mRewardContent.clear();

            for (int rewardIndex = 0; rewardIndex < rewardDatas.length(); rewardIndex++) {
              JSONObject reward = rewardDatas.getJSONObject(rewardIndex);

              List<String> deliveryType = new ArrayList<String>();
              // isNull is true both for a missing key and for JSON null, and either case gives an
              // empty delivery list.
              if (!reward.isNull("deliveryType")) {
                JSONArray rewardDeliveryTypes = reward.getJSONArray("deliveryType");

                for (int deliveryTypeIndex = 0; deliveryTypeIndex < rewardDeliveryTypes.length(); deliveryTypeIndex++) {
                  deliveryType.add(rewardDeliveryTypes.getString(deliveryTypeIndex));
                }
              }

              // Any missing field throws JSONException and jumps to the catch block, so the items
              // already added stay in the list but the adapter is not notified.
              RewardContent.RewardItem rewardItem = new RewardContent.RewardItem(
                  reward.getString("objectId"),
                  reward.getString("title"),
                  reward.getString("description"),
                  reward.getString("picture_url"),
                  reward.getInt("point"),
                  deliveryType,
                  reward.getString("eventLocation"),
                  reward.getString("createdAt")
              );
              mRewardContent.addItem(rewardItem);
            }

            mRewardAdapter.notifyDataSetChanged();

          } else {
            mUtils.showToastLongMessage(R.string.cannot_connect_server);
          }

          // Reached after both the "ok" and non-"ok" branches, so the spinner stops in either
          // case.
          mSwipeReward.setRefreshing(false);
        } catch (JSONException e) {
          e.printStackTrace();
          mUtils.showToastLongMessage(R.string.cannot_connect_server);
          mSwipeReward.setRefreshing(false);
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject
          errorResponse) {
        // Stops the spinner before handing the failure to the default handler.
        mSwipeReward.setRefreshing(false);
        super.onFailure(statusCode, headers, throwable, errorResponse);
      }
    });
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity.
   */
  public interface RewardFragmentListener {
    void onStartRewardFragment();
    void onStopRewardFragment();
    /**
     * Not called within this class; the listener instance is only passed to the adapter.
     */
    void onConfirmUseReward(RewardContent.RewardItem rewardItem);
  }
}

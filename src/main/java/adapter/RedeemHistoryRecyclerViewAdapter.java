/*
 * Shows a user's redeem history as a list whose rows can be swiped sideways to pin them, with a
 * title, cover image, colored status label and delete button in each row. onBindViewHolder fills a
 * row from historyItems, wires its clicks and restores its slide offset from the item's pinned
 * flag. A left swipe pins the item through SwipeLeftResultAction, and any other swipe result
 * unpins it through UnpinResultAction; both then rebind the row. deleteItem sends a REST delete
 * and removes the item from the shared list only when the server answers with status "ok",
 * reporting each step to the fragment listener.
 */
package adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import layout.RedeemHistoryFragment;

import net.alvavex.try_me.R;
import net.alvavex.try_me.model.HistoryContent;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemHistoryRecyclerViewAdapter extends RecyclerView.Adapter<RedeemHistoryRecyclerViewAdapter.ViewHolder> implements SwipeableItemAdapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, kept by reference. Successful deletes remove from it and pin actions
     * change its items in place, so the caller sees both changes.
     */
    private final List<HistoryContent.HistoryItem> historyItems;
    /**
     * Receives row clicks and delete progress. Only the row click handler skips the call when this
     * is null.
     */
    private final RedeemHistoryFragment.RedeemHistoryFragmentListener historyFragmentListener;

    Context mContext;
    Utils utils;
    User user;

    public RedeemHistoryRecyclerViewAdapter(Context context, List<HistoryContent.HistoryItem> items, RedeemHistoryFragment.RedeemHistoryFragmentListener historyFragmentListener) {
        this.historyItems = items;
        this.historyFragmentListener = historyFragmentListener;
        this.mContext = context;
        this.user = new User(this.mContext);
        this.utils = new Utils(context);

        // Row identity comes from getItemId, so each item's getID value has to differ from every
        // other's. RecyclerView only accepts this call before the adapter has observers.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_redeem_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Bind product data
        holder.historyItem = historyItems.get(position);
        holder.textRedeemHistoryTitle.setText(historyItems.get(position).getTitle());
        Glide.with(mContext.getApplicationContext()).load(historyItems.get(position).getCoverURL()).into(holder.imageRedeemHistoryProductImage);
        int colorID;
        String statusString;
        // Each known status picks its own color and label, and any other value shows as "unused".
        // For example, "delivered" gets R.color.delivered, while an unrecognised "pending" gets
        // R.color.unused. A null status makes the String switch throw NullPointerException.
        switch (historyItems.get(position).getRedeemStatus()) {
            case "unused":
                colorID = R.color.unused;
                statusString = mContext.getString(R.string.text_redeem_status_unused);
                break;
            case "used":
                colorID = R.color.used;
                statusString = mContext.getString(R.string.text_redeem_status_used);
                break;
            case "awaiting_delivery":
                colorID = R.color.awaiting_delivery;
                statusString = mContext.getString(R.string.text_redeem_status_awaiting_delivery);
                break;
            case "delivered":
                colorID = R.color.delivered;
                statusString = mContext.getString(R.string.text_redeem_status_delivered);
                break;
            default:
                colorID = R.color.unused;
                statusString = mContext.getString(R.string.text_redeem_status_unused);
                break;
        }
        holder.textRedeemHistoryStatus.setText(statusString);
        holder.textRedeemHistoryStatus.setTextColor(ContextCompat.getColor(mContext, colorID));

        // Set on every bind, replacing the listener a recycled holder had for its previous item.
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != historyFragmentListener) {
                    // Notify the listener that an item has been selected.
                    historyFragmentListener.onClickRedeemHistoryItem(holder.historyItem);
                }
            }
        });

        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem(holder.historyItem);
            }
        });

        // A negative amount slides left, so the row can move at most 30% of its width to the left.
        // A right amount of 0 keeps it from moving right.
        holder.setMaxLeftSwipeAmount(-0.3f);
        holder.setMaxRightSwipeAmount(0);

        // Recycled holders keep the offset of their previous item, so it is reset here. A pinned
        // item stays slid 30% to the left and any other item returns to rest. The pin actions call
        // notifyItemChanged to get here.
        holder.setSwipeItemHorizontalSlideAmount(holder.historyItem.isPinned() ? -0.3f : 0);

    }

    /**
     * Tells the listener when the request starts and again on success or failure. The path carries
     * the item's object ID and the request carries the user's token.
     */
    private void deleteItem(final HistoryContent.HistoryItem historyItem) {
        TryMeRestClient.delete("v1.4/campaign/delete-redeem-history/" + historyItem.getObjectID(), user.getToken(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                historyFragmentListener.onStartDeleteRedeemHistory();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any other status counts as failure. A response without a "status" key throws
                    // JSONException, which also ends in the failure callback.
                    if (response.getString("status").equals("ok")) {
                        // Looked up now, as an earlier delete may have shifted the row. -1 means
                        // the row is already gone.
                        int position = historyItems.indexOf(historyItem);
                        if (position != -1) {
                            historyItems.remove(position);
                            notifyItemRemoved(position);
                            // Rebinds the rows after the removed one.
                            notifyItemRangeChanged(position, historyItems.size());
                        }
                        Log.d("DELETE_HISTORY", "Delete " + historyItem.getObjectID() + " Success");
                        // Receives the number of items left after the removal, or the unchanged
                        // count if the item was already gone.
                        historyFragmentListener.onDeleteRedeemHistorySuccess(historyItems.size());
                    } else {
                        Log.d("DELETE_HISTORY", "Delete " + historyItem.getObjectID() + " Failure");
                        historyFragmentListener.onDeleteRedeemHistoryFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DELETE_HISTORY", "Delete " + historyItem.getObjectID() + " Failure");
                    historyFragmentListener.onDeleteRedeemHistoryFailure();
                }
            }

            // Called when the error body parses as JSON; the listener is told before the
            // superclass handler runs.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("DELETE_HISTORY", "Delete " + historyItem.getObjectID() + " Failure");
                historyFragmentListener.onDeleteRedeemHistoryFailure();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            // An error body that is not JSON, such as a proxy's error page, comes here.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("DELETE_HISTORY", "Delete " + historyItem.getObjectID() + " Failure");
                historyFragmentListener.onDeleteRedeemHistoryFailure();
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Narrows or widens the item's ID to the long RecyclerView uses for stable IDs.
     */
    @Override
    public long getItemId(int position) {
        return historyItems.get(position).getID();
    }

    @Override
    public int getItemCount() {
        return historyItems.size();
    }

    /**
     * Allows both directions here; how far a row can actually move is limited by the maximum
     * amounts set in onBindViewHolder.
     */
    @Override
    public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // Swipe reaction flags
        return Swipeable.REACTION_CAN_SWIPE_BOTH_H;
    }

    /**
     * Nothing is drawn behind a swiped row.
     */
    @Override
    public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {

    }

    /**
     * RESULT_SWIPED_LEFT pins the item and keeps the row slid. Any other result unpins it and lets
     * the row return to rest.
     */
    @Override
    public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
        switch (result) {
        // swipe left -- pin
        case Swipeable.RESULT_SWIPED_LEFT:
            return new SwipeLeftResultAction(RedeemHistoryRecyclerViewAdapter.this, position);
        // anything else -- unpin
        default:
            // RecyclerView.NO_POSITION is -1, and UnpinResultAction would call
            // historyItems.get(-1) with it. No action is returned for that case.
            if (position != RecyclerView.NO_POSITION) {
                return new UnpinResultAction(RedeemHistoryRecyclerViewAdapter.this, position);
            } else {
                return null;
            }
        }
    }

    /**
     * Non-static, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends AbstractSwipeableItemViewHolder {
        public final View redeemHistoryView;

        @Bind(R.id.container)
        RelativeLayout itemContainer;
        @Bind(R.id.text_redeem_history_product_title)
        TextView textRedeemHistoryTitle;
        @Bind(R.id.text_redeem_history_redeem_status)
        TextView textRedeemHistoryStatus;
        @Bind(R.id.image_redeem_history_product_image)
        ImageView imageRedeemHistoryProductImage;
        @Bind(R.id.button_delete)
        TextView buttonDelete;

        /**
         * Reassigned on every bind; both click handlers read it.
         */
        public HistoryContent.HistoryItem historyItem;

        public ViewHolder(View view) {
            super(view);
            // Fills the @Bind fields through the ViewBinder for this class; they stay null until
            // this call.
            ButterKnife.bind(this, view);
            redeemHistoryView = view;
        }

        /**
         * Only the container slides during a swipe; views outside it stay in place.
         */
        @Override
        public View getSwipeableContainerView() {
            return itemContainer;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + textRedeemHistoryTitle.getText() + "'";
        }
    }

    /**
     * Leaves the row slid to the swiped side and pins the item at the position captured at swipe
     * time. If the item was not pinned yet, it sets the flag, records that in mSetPinned and calls
     * notifyItemChanged, so the rebind keeps the 30% left offset. An item that is already pinned
     * is left unchanged.
     */
    private static class SwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
        private RedeemHistoryRecyclerViewAdapter mAdapter;
        private final int mPosition;
        private boolean mSetPinned;

        SwipeLeftResultAction(RedeemHistoryRecyclerViewAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            // Looks up by the index captured when the swipe ended, so this relies on the list not
            // having shifted since.
            HistoryContent.HistoryItem historyItem = mAdapter.historyItems.get(mPosition);

            if (!historyItem.isPinned()) {
                historyItem.setPinned(true);

                mAdapter.notifyItemChanged(mPosition);

                mSetPinned = true;
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();

        }

        @Override
        protected void onCleanUp() {
            // Drops the adapter so the finished action does not keep it alive.
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Lets the row return to rest, and clears the pinned flag if it was set. notifyItemChanged
     * then rebinds the row with a slide amount of 0.
     */
    private static class UnpinResultAction extends SwipeResultActionDefault {
        private RedeemHistoryRecyclerViewAdapter mAdapter;
        private final int mPosition;

        UnpinResultAction(RedeemHistoryRecyclerViewAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            HistoryContent.HistoryItem item = mAdapter.historyItems.get(mPosition);
            if (item.isPinned()) {
                item.setPinned(false);

                mAdapter.notifyItemChanged(mPosition);
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }

    /**
     * Lets the library's constants be written as Swipeable.NAME without the adapter implementing
     * the constants interface.
     */
    private interface Swipeable extends SwipeableItemConstants {

    }
}

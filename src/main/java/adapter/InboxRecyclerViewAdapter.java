/*
 * Shows inbox items of three kinds (news, feedback and point) in a swipeable RecyclerView list and
 * sends the server calls that act on them. The adapter works on the list it was given and picks a
 * row layout and holder from each item's type. The holders are inner classes, so they use the
 * adapter's context, token and fragment listener. Swiping left pins a row and any other swipe
 * unpins it; the pinned state lives on the item and is applied as a slide offset when the row is
 * bound. Deleting, answering feedback and receiving points each go through TryMeRestClient and
 * report start, success and failure to the fragment listener. The list or the item changes only
 * when the server answers status "ok".
 */
package adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.List;

import layout.InboxFragment;

import net.alvavex.try_me.R;
import net.alvavex.try_me.model.InboxContent;
import net.alvavex.try_me.shared.User;
import net.alvavex.try_me.utils.TryMeRestClient;
import net.alvavex.try_me.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SwipeableItemAdapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list object itself, since the constructor assigns the reference: removals in
     * deleteItem change the caller's list too. Every position used in this class indexes into it.
     */
    private final List<InboxContent.InboxItem> mInboxItems;
    /**
     * mContext has package access and is not final. The holders inflate their dialogs from its
     * application context.
     */
    private final InboxFragment.InboxFragmentListener mInboxFragmentListener;Context mContext;
    /**
     * Passed with each of the three server calls made here: delete, feedback send and point claim.
     */
    private String mToken;


    public InboxRecyclerViewAdapter(Context context, List<InboxContent.InboxItem> items, InboxFragment.InboxFragmentListener listener, String token) {

        mContext = context;
        mInboxItems = items;
        mInboxFragmentListener = listener;
        mToken = token;
        // Stable ids require getItemId to give each item a distinct id that stays with it as rows
        // are removed. That id is read from the item's getItemID.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // viewType is the item's getType, supplied by getItemViewType. Any value other than
        // TYPE_NEWS or TYPE_FEEDBACK gets the point layout, in step with the default branch of
        // onBindViewHolder.
        switch (viewType) {
            case InboxContent.InboxItem.TYPE_NEWS:
                View view = layoutInflater.inflate(R.layout.inbox_news_item, parent, false);
                viewHolder = new NewsViewHolder(view);
                break;
            case InboxContent.InboxItem.TYPE_FEEDBACK:
                View viewFeedback = layoutInflater.inflate(R.layout.inbox_feedback_item, parent, false);
                viewHolder = new FeedbackViewHolder(viewFeedback);
                break;
            default:
                View viewPoint = layoutInflater.inflate(R.layout.inbox_point_item, parent, false);
                viewHolder = new PointViewHolder(viewPoint);
                break;
        }
        return viewHolder;
    }

    /**
     * The delete listeners capture the row's item, not its position: deleteItem looks the position
     * up when the server answers, as an earlier delete may have shifted the row by then.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final InboxContent.InboxItem inboxItem = mInboxItems.get(position);

        // Branches on the holder's own type, which is the one onCreateViewHolder built it for, so
        // each cast below matches the holder class.
        switch (holder.getItemViewType()) {
            case InboxContent.InboxItem.TYPE_NEWS:
                final NewsViewHolder newsViewHolder = (NewsViewHolder) holder;
                newsViewHolder.setInboxItem(inboxItem);

                // Only news rows respond to a tap on the whole container. The item is marked read
                // before the listener receives it, but the row is not rebound here, so the balloon
                // changes only on the next bind.
                newsViewHolder.itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        inboxItem.setIsRead("read");
                        mInboxFragmentListener.onSelectNewsInboxItem(inboxItem);
                    }
                });
                newsViewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteItem(inboxItem);
                    }
                });

                // Rows slide left at most 0.3 and not at all to the right. A pinned item is bound
                // already slid to -0.3, the left limit, so a row rebound after notifyItemChanged
                // keeps its pinned offset; an unpinned item is bound at 0.
                newsViewHolder.setMaxLeftSwipeAmount(-0.3f);
                newsViewHolder.setMaxRightSwipeAmount(0);
                newsViewHolder.setSwipeItemHorizontalSlideAmount(
                        inboxItem.isPinned() ? -0.3f : 0);

                break;
            case InboxContent.InboxItem.TYPE_FEEDBACK:
                final FeedbackViewHolder feedbackViewHolder = (FeedbackViewHolder) holder;
                feedbackViewHolder.setInboxItem(inboxItem);
                feedbackViewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteItem(inboxItem);
                    }
                });
                // Same swipe limits and pinned offset as news rows, but with no container click.
                // The feedback button is wired through @OnClick in the holder.
                feedbackViewHolder.setMaxLeftSwipeAmount(-0.3f);
                feedbackViewHolder.setMaxRightSwipeAmount(0);
                feedbackViewHolder.setSwipeItemHorizontalSlideAmount(
                        inboxItem.isPinned() ? -0.3f : 0);
                break;
            default:
                // Reached for every type other than news and feedback, matching
                // onCreateViewHolder's default layout choice.
                final PointViewHolder pointViewHolder = (PointViewHolder) holder;
                pointViewHolder.setInboxItem(inboxItem);
                pointViewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteItem(inboxItem);
                    }
                });
                pointViewHolder.setMaxLeftSwipeAmount(-0.3f);
                pointViewHolder.setMaxRightSwipeAmount(0);
                pointViewHolder.setSwipeItemHorizontalSlideAmount(
                        inboxItem.isPinned() ? -0.3f : 0);
                break;
        }
    }

    /**
     * The path carries both the item id and its news type. The row is removed only when the server
     * answers status "ok", so on any other answer or a failure it stays in the list.
     */
    private void deleteItem(final InboxContent.InboxItem inboxItem) {
        // onStart reports the start to the listener before the request goes out. Each override
        // below then reports exactly one success or failure.
        TryMeRestClient.delete("v1.4/news/delete/" + inboxItem.getID() + "/" + inboxItem.getNewsType(), mToken, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mInboxFragmentListener.onStartDeleteInboxItem();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing "status" key throws JSONException and is logged as a failure.
                    if (response.getString("status").equals("ok")) {
                        // Looked up now, as an earlier delete may have shifted the row. -1 means
                        // the row is already gone.
                        int position = mInboxItems.indexOf(inboxItem);
                        if (position != -1) {
                            mInboxItems.remove(position);
                            notifyItemRemoved(position);
                            // Rebinds the rows from the removed position onward.
                            notifyItemRangeChanged(position, mInboxItems.size());
                        }
                        Log.d("DELETE_NEWS", "Delete " + inboxItem.getID() + "/" + inboxItem.getNewsType() + " Success");
                        // Success is reported even when indexOf found nothing and no row was
                        // removed.
                        mInboxFragmentListener.onDeleteInboxItemSuccess();
                    } else {
                        Log.d("DELETE_NEWS", "Delete " + inboxItem.getID() + "/" + inboxItem.getNewsType() + " Failure");
                        mInboxFragmentListener.onDeleteInboxItemFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DELETE_NEWS", "Delete " + inboxItem.getID() + "/" + inboxItem.getNewsType() + " Failure");
                    mInboxFragmentListener.onDeleteInboxItemFailure();
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("DELETE_NEWS", "Delete " + inboxItem.getID() + "/" + inboxItem.getNewsType() + " Failure");
                mInboxFragmentListener.onDeleteInboxItemFailure();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            // An error body that is not JSON, such as a proxy's error page, comes here.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("DELETE_NEWS", "Delete " + inboxItem.getID() + "/" + inboxItem.getNewsType() + " Failure");
                mInboxFragmentListener.onDeleteInboxItemFailure();
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Uses getItemID, a different getter from the getID that builds the server paths.
        return mInboxItems.get(position).getItemID();
    }

    @Override
    public int getItemViewType(int position) {
        // Feeds both the viewType given to onCreateViewHolder and holder.getItemViewType() in
        // onBindViewHolder.
        return mInboxItems.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mInboxItems.size();
    }

    @Override
    public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // Both horizontal directions are accepted for every row; the per-row amounts from
        // onBindViewHolder keep the rightward slide at 0.
        return Swipeable.REACTION_CAN_SWIPE_BOTH_H;
    }

    /**
     * Left empty, so no background is set behind a sliding row.
     */
    @Override
    public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
    }

    @Override
    public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, final int position, int result) {
        // For example, a right swipe on a pinned row at position 2 builds UnpinResultAction(this,
        // 2), which clears the pin and rebinds that row at offset 0.
        switch (result) {
            // swipe left -- pin
            case Swipeable.RESULT_SWIPED_LEFT:
                return new SwipeLeftResultAction(this, position);
            // other --- unpin
            default:
                // With NO_POSITION there is no list entry to read, so no action is built and null
                // is returned.
                if (position != RecyclerView.NO_POSITION) {
                    return new UnpinResultAction(this, position);
                } else {
                    return null;
                }
        }
    }

    /**
     * The default result slides the row back to rest. The position is captured when the swipe ends
     * and used again when the library performs the action.
     */
    private static class UnpinResultAction extends SwipeResultActionDefault {
        private InboxRecyclerViewAdapter mAdapter;
        private final int mPosition;

        UnpinResultAction(InboxRecyclerViewAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            // Indexes the list with the captured position, so the list must not have shrunk or
            // shifted between the swipe and this call.
            InboxContent.InboxItem item = mAdapter.mInboxItems.get(mPosition);

            if (item.isPinned()) {
                // Pinned -> Unpin
                item.setPinned(false);

                // Rebinding applies the 0 offset from onBindViewHolder. An item that is already
                // unpinned is left alone and not rebound.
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
     * The move-to-swiped-direction result leaves the row slid toward the left instead of snapping
     * back.
     */
    private static class SwipeLeftResultAction extends SwipeResultActionMoveToSwipedDirection {
        private InboxRecyclerViewAdapter mAdapter;
        private boolean mSetPinned;
        private final int mPosition;

        SwipeLeftResultAction(InboxRecyclerViewAdapter adapter, int position) {
            mAdapter = adapter;
            mPosition = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();

            InboxContent.InboxItem item = mAdapter.mInboxItems.get(mPosition);

            if (!item.isPinned()) {
                // Not pinned -> Pin
                item.setPinned(true);
                // The rebind sets the -0.3 offset from onBindViewHolder, matching where the row
                // was left. An item that is already pinned is not rebound.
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
            super.onCleanUp();
            // clear the references
            mAdapter = null;
        }
    }


    /**
     * Holds the bound item and the row views. The container click and the delete button are wired
     * by the adapter, not here.
     */
    public class NewsViewHolder extends AbstractSwipeableItemViewHolder {
        public final View newsView;
        InboxContent.InboxItem mInboxItem;

        @Bind(R.id.container)
        RelativeLayout itemContainer;

        @Bind(R.id.textview_inbox_news_message)
        TextView textViewInboxNewsMessage;

        @Bind(R.id.balloon_inbox_news)
        TextView balloonInbox;

        @Bind(R.id.button_delete)
        TextView buttonDelete;

        public NewsViewHolder(View view) {
            super(view);
            newsView = view;
            // Fills the @Bind fields through InboxRecyclerViewAdapter$NewsViewHolder$$ViewBinder,
            // so these fields are null until this call returns.
            ButterKnife.bind(this, view);
        }


        @Override
        public View getSwipeableContainerView() {
            // The swipe library moves this container when the row is swiped.
            return itemContainer;
        }

        public void setInboxItem(InboxContent.InboxItem inboxItem) {
            mInboxItem = inboxItem;
            textViewInboxNewsMessage.setText(mInboxItem.getMessage());
            // Only the exact string "read" hides the unread balloon; any other value, including
            // "un_read", shows it. A null getIsRead would throw here.
            if (mInboxItem.getIsRead().equals("read")) {
                balloonInbox.setVisibility(View.GONE);
            } else {
                balloonInbox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds a response button that opens a rating dialog and posts the answer. mUtils shows the
     * toasts for failed outcomes.
     */
    public class FeedbackViewHolder extends AbstractSwipeableItemViewHolder {
        InboxContent.InboxItem mInboxItem;
        Utils mUtils;

        @Bind(R.id.container)
        RelativeLayout itemContainer;

        @Bind(R.id.textview_inbox_feedback_message)
        TextView textViewInboxFeedbackMessage;

        @Bind(R.id.balloon_inbox_feedback)
        TextView balloonInbox;

        @Bind(R.id.button_inbox_item_feedback_response)
        Button buttonResponseFeedback;
        @Bind(R.id.button_delete)
        TextView buttonDelete;

        public FeedbackViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            mUtils = new Utils(view.getContext());
        }

        @Override
        public View getSwipeableContainerView() {
            return itemContainer;
        }

        public void setInboxItem(InboxContent.InboxItem inboxItem) {
            mInboxItem = inboxItem;
            textViewInboxFeedbackMessage.setText(mInboxItem.getMessage());
            if (mInboxItem.getIsRead().equals("read")) {
                balloonInbox.setVisibility(View.GONE);
                // Read rows get the gray_button2 background and unread ones orange_button. The
                // same gray_button2 is applied after a successful answer.
                buttonResponseFeedback.setBackgroundResource(R.drawable.gray_button2);
            } else {
                balloonInbox.setVisibility(View.VISIBLE);
                buttonResponseFeedback.setBackgroundResource(R.drawable.orange_button);
            }
        }

        @OnClick(R.id.button_inbox_item_feedback_response)
        public void feedbackResponse(View view) {
            // Only "un_read" opens the dialog. A read item, or any value other than the two
            // strings, makes the tap do nothing.
            if (mInboxItem.getIsRead().equals("un_read")) {
                showDialog(view, mInboxItem.getMessage());
            }
        }

        private void showDialog(View view, String message) {
            // The Dialog takes the tapped view's context for its window, while its content is
            // inflated from the adapter's mContext application context.
            final Dialog inboxDialog = new Dialog(view.getContext());
            inboxDialog.setContentView(
                    LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.dialog_inbox_feedback, null));

            // A transparent window background leaves only the inflated layout visible.
            inboxDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView textViewDialogFeedbackMessage = (TextView) inboxDialog.findViewById(R.id.textview_dialog_feedback_message);
            textViewDialogFeedbackMessage.setText(message);

            inboxDialog.findViewById(R.id.close_inbox_dialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inboxDialog.dismiss();
                }
            });

            inboxDialog.findViewById(R.id.button_feedback_submit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rating and comment are read when submit is tapped, not when the dialog
                    // opens.
                    RatingBar ratingFeedbackBar = (RatingBar)inboxDialog.findViewById(R.id.rating_bar_feedback);
                    EditText editTextFeedbackComment = (EditText)inboxDialog.findViewById(R.id.edittext_feedback_comment);

                    // campaign carries the item's getID, and rating is the bar's float value, so a
                    // three-and-a-half-star answer is sent as 3.5.
                    JSONObject feedbackData = new JSONObject();
                    try {
                        feedbackData.put("campaign", mInboxItem.getID());
                        feedbackData.put("message", editTextFeedbackComment.getText().toString());
                        feedbackData.put("rating", ratingFeedbackBar.getRating());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StringEntity entity = TryMeRestClient.getEntity(feedbackData.toString());
                    String url = "v1.3/feedback/send";

                    // Dismissing in onStart closes the dialog as soon as the request begins. On
                    // failure the item stays "un_read", so a new tap on the button opens a fresh
                    // dialog to try again.
                    TryMeRestClient.post(url, entity, mToken, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            inboxDialog.dismiss();
                            mInboxFragmentListener.onStartResponseFeedbackInboxItem();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                // On "ok" the listener is called while the item still reads
                                // "un_read"; only after that is it marked read, its button grayed
                                // and its balloon hidden.
                                if (response.getString("status").equals("ok")) {
                                    mInboxFragmentListener.onResponseFeedbackInboxItemSuccess(mInboxItem);
                                    mInboxItem.setIsRead("read");
                                    buttonResponseFeedback.setBackgroundResource(R.drawable.gray_button2);
                                    balloonInbox.setVisibility(View.GONE);
                                } else {
                                    mInboxFragmentListener.onResponseFeedbackInboxItemFailure(mInboxItem);
                                    // A missing "message" throws into the catch below, which
                                    // reports failure a second time and shows the connection toast
                                    // instead.
                                    mUtils.showToastLongMessage(response.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mInboxFragmentListener.onResponseFeedbackInboxItemFailure(mInboxItem);
                                mUtils.showToastLongMessage(R.string.cannot_connect_server);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // Network errors and error statuses both show the generic
                            // cannot_connect_server toast rather than any server text.
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            mInboxFragmentListener.onResponseFeedbackInboxItemFailure(mInboxItem);
                            mUtils.showToastLongMessage(R.string.cannot_connect_server);
                        }

                        // An error body that is not JSON comes here.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            mInboxFragmentListener.onResponseFeedbackInboxItemFailure(mInboxItem);
                            mUtils.showToastLongMessage(R.string.cannot_connect_server);
                        }
                    });
                }
            });
            inboxDialog.show();
        }
    }

    public class PointViewHolder extends AbstractSwipeableItemViewHolder {
        InboxContent.InboxItem mInboxItem;
        Utils mUtils;
        User mUser;

        @Bind(R.id.container)
        RelativeLayout itemContainer;

        @Bind(R.id.textview_inbox_point_message)
        TextView textViewInboxPointMessage;

        @Bind(R.id.button_inbox_item_receive_point)
        Button buttonReceivePoint;

        @Bind(R.id.balloon_inbox_point)
        TextView balloonInbox;

        @Bind(R.id.button_delete)
        TextView buttonDelete;


        public PointViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // mUser is built from the row's context and takes the server's credit count on
            // success.
            mUser = new User(view.getContext());
            mUtils = new Utils(view.getContext());
        }

        @Override
        public View getSwipeableContainerView() {
            return itemContainer;
        }

        public void setInboxItem(InboxContent.InboxItem inboxItem) {
            mInboxItem = inboxItem;
            textViewInboxPointMessage.setText(mInboxItem.getMessage());
            if (mInboxItem.getIsRead().equals("read")) {
                balloonInbox.setVisibility(View.GONE);
                buttonReceivePoint.setBackgroundResource(R.drawable.gray_button2);
            } else {
                balloonInbox.setVisibility(View.VISIBLE);
                buttonReceivePoint.setBackgroundResource(R.drawable.orange_button);
            }
        }

        @OnClick(R.id.button_inbox_item_receive_point)
        public void receivePoint(View view) {
            // Only "un_read" items send a request. The item turns "read" only on success, so a
            // failed claim can be tapped again.
            if (mInboxItem.getIsRead().equals("un_read")) {
                updatePointStatus(view);
            }
        }

        private void updatePointStatus(final View view) {
            // gray_button marks the request in flight. Success switches to gray_button2, the read
            // look, while the failure paths leave gray_button until the row is bound again.
            buttonReceivePoint.setBackgroundResource(R.drawable.gray_button);
            JSONObject pointData = new JSONObject();
            try {
                pointData.put("point", mInboxItem.getID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            StringEntity entity = TryMeRestClient.getEntity(pointData.toString());
            String url = "v1.3/account/get-point";

            TryMeRestClient.post(url, entity, mToken, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    mInboxFragmentListener.onStartReceivePointInboxItem();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A missing "data" or "credits" key throws before setCredits, so the
                        // stored credits stay unchanged and the catch reports failure. The
                        // server's value replaces the stored credits, and save runs before the
                        // listener receives getFormatCredits.
                        if (response.getString("status").equals("ok")) {
                            JSONObject data = response.getJSONObject("data");
                            int newUserCredit = data.getInt("credits");
                            mUser.setCredits(newUserCredit);
                            mUser.save();
                            mInboxFragmentListener.onReceivePointInboxItemSuccess(mInboxItem, mUser.getFormatCredits());

                            // The result dialog shows the item's own message, and the row is
                            // marked read right after the dialog is shown.
                            showPointResultMessage(view, mInboxItem.getMessage());
                            mInboxItem.setIsRead("read");
                            balloonInbox.setVisibility(View.GONE);
                            buttonReceivePoint.setBackgroundResource(R.drawable.gray_button2);
                        } else {
                            mInboxFragmentListener.onReceivePointInboxItemFailure(mInboxItem);
                            // As with feedback, a missing "message" lands in the catch and reports
                            // failure a second time.
                            mUtils.showToastLongMessage(response.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mInboxFragmentListener.onReceivePointInboxItemFailure(mInboxItem);
                        mUtils.showToastLongMessage(R.string.cannot_connect_server);
                    }
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    mInboxFragmentListener.onReceivePointInboxItemFailure(mInboxItem);
                    mUtils.showToastLongMessage(R.string.cannot_connect_server);
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                // An error body that is not JSON comes here.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mInboxFragmentListener.onReceivePointInboxItemFailure(mInboxItem);
                    mUtils.showToastLongMessage(R.string.cannot_connect_server);
                    super.onFailure(statusCode, headers, responseString, throwable);
                }
            });
        }

        private void showPointResultMessage(final View view, String message) {
            // Follows the feedback dialog's pattern: the window comes from the view's context, the
            // content from the application context, and the only control is close.
            final Dialog inboxDialog = new Dialog(view.getContext());
            inboxDialog.setContentView(
                    LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.dialog_inbox_point, null));

            inboxDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView textViewDialogPointMessage = (TextView) inboxDialog.findViewById(R.id.textview_dialog_point_message);
            textViewDialogPointMessage.setText(message);

            inboxDialog.findViewById(R.id.close_inbox_dialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inboxDialog.dismiss();
                }
            });
            inboxDialog.show();
        }
    }

    /**
     * Gives the library's swipe constants the short Swipeable prefix used in
     * onGetSwipeReactionType and onSwipeItem.
     */
    private interface Swipeable extends SwipeableItemConstants {
    }
}

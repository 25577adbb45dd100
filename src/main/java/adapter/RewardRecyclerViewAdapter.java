/*
 * Lists rewards with their image, title, description, point cost and a redeem button.
 * onBindViewHolder compares the user's current credits with each item's point cost to enable or
 * grey out the button. A click on an enabled button opens a confirmation dialog, and the positive
 * answer hands the item to the fragment listener. Credits are read from User on every bind, so a
 * change in credits shows only after the rows are rebound.
 */
package adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;

import java.util.List;

import layout.RewardFragment;

import net.alvavex.try_me.R;
import net.alvavex.try_me.model.RewardContent;
import net.alvavex.try_me.shared.User;

public class RewardRecyclerViewAdapter extends RecyclerView.Adapter<RewardRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list, kept by reference and only read here.
     */
    private List<RewardContent.RewardItem> mRewardItems;
    private Context mContext;
    private RewardFragment.RewardFragmentListener mRewardFragmentListener;

    private User mUser;

    public RewardRecyclerViewAdapter(Context context, List<RewardContent.RewardItem> rewardItems, RewardFragment.RewardFragmentListener rewardFragmentListener) {
        this.mContext = context;
        this.mRewardItems = rewardItems;
        this.mUser = new User(context);
        this.mRewardFragmentListener = rewardFragmentListener;
    }

    @Override
    public RewardRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_reward_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.rewardItem = mRewardItems.get(position);
        Glide.with(mContext.getApplicationContext()).load(mRewardItems.get(position).getPictureURL()).into(holder.imageReward);
        // Read anew on each bind rather than once per adapter.
        int currentUserPoint = this.mUser.getCredits();

        holder.textviewRewardTitle.setText(mRewardItems.get(position).getTitle());
        holder.textviewRewardDescription.setText(mRewardItems.get(position).getDescription());
        // Joins the prefix, the formatted cost and the unit with single spaces. For example, a
        // cost formatted as "1,000" gives prefix + " 1,000 " + unit.
        String usePointText = this.mContext.getString(R.string.reward_use) + " " + mRewardItems.get(position).getFormatPoint() + " " + this.mContext.getString(R.string.reward_point_unit);
        holder.textviewUsePoint.setText(usePointText);

        // Strictly less disables the button. For example, 500 credits against an 800-point reward
        // shows the gray "not enough" state, while 500 against 500 is enabled. Both branches set
        // every attribute because recycled holders keep the previous row's state.
        if (currentUserPoint < mRewardItems.get(position).getPoint()) {
            holder.buttonUsePoint.setEnabled(false);
            holder.buttonUsePoint.setText(this.mContext.getString(R.string.reward_point_not_enough));
            holder.buttonUsePoint.setBackgroundResource(R.drawable.gray_button3);
            holder.buttonUsePoint.setTextColor(ContextCompat.getColor(this.mContext, R.color.gray));
        } else {
            holder.buttonUsePoint.setEnabled(true);
            holder.buttonUsePoint.setText(this.mContext.getString(R.string.reward_redeem_point));
            holder.buttonUsePoint.setBackgroundResource(R.drawable.orange_button);
            holder.buttonUsePoint.setTextColor(ContextCompat.getColor(this.mContext, R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return mRewardItems.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public RewardContent.RewardItem rewardItem;
        @Bind(R.id.image_reward)
        ImageView imageReward;
        @Bind(R.id.textview_reward_title)
        TextView textviewRewardTitle;
        @Bind(R.id.textview_reward_description)
        TextView textviewRewardDescription;
        @Bind(R.id.textview_use_point)
        TextView textviewUsePoint;
        @Bind(R.id.button_use_point)
        Button buttonUsePoint;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Wired through the ViewBinder's debouncing listener rather than through an annotation at
         * runtime.
         */
        @OnClick(R.id.button_use_point)
        public void usePoint(View view) {
            // Checked again so that only an enabled button opens the dialog.
            if (view.isEnabled()) {
                new MaterialDialog.Builder(view.getContext())
                        .content(R.string.reward_confirm_use_point)
                        .positiveText(R.string.reward_confirm_use_point_yes)
                        .negativeText(R.string.reward_confirm_use_point_no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // rewardItem is the item last bound to this holder, read when the
                                // user confirms.
                                mRewardFragmentListener.onConfirmUseReward(rewardItem);
                            }
                        })
                        .show();
            }
        }
    }
}

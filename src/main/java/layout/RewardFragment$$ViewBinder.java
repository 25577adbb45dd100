/*
 * Finds the reward screen's total-points text, swipe-refresh container and reward list by resource
 * id in the given source and stores each one, cast to its field's type, on the target fragment.
 * unbind clears the same three fields so the fragment no longer holds the views.
 */
package layout;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

// Generated code from Butter Knife. Do not modify!
public class RewardFragment$$ViewBinder<T extends RewardFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is absent, and the quoted field
    // name identifies which binding failed.
    view = finder.findRequiredView(source, R.id.textview_total_point, "field 'mTextViewTotalPoint'");
    target.mTextViewTotalPoint = finder.castView(view, R.id.textview_total_point, "field 'mTextViewTotalPoint'");
    view = finder.findRequiredView(source, R.id.swipe_reward, "field 'mSwipeReward'");
    target.mSwipeReward = finder.castView(view, R.id.swipe_reward, "field 'mSwipeReward'");
    view = finder.findRequiredView(source, R.id.list_reward, "field 'mListReward'");
    target.mListReward = finder.castView(view, R.id.list_reward, "field 'mListReward'");
  }

  /**
   * Must be called once the fragment's view is gone; otherwise the three fields keep the old views
   * alive.
   */
  @Override public void unbind(T target) {
    target.mTextViewTotalPoint = null;
    target.mSwipeReward = null;
    target.mListReward = null;
  }
}

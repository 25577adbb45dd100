/*
 * Connects the five views of a reward row to the holder's fields and sends clicks on the redeem
 * button to the holder's usePoint method. bind finds each view by ID, casts it to the field's type
 * and installs the click listener on the button view. unbind nulls the five fields and leaves the
 * button's listener in place. ButterKnife.bind in the holder's constructor runs bind, so the
 * fields are set before the adapter's first bind.
 */
package adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.alvavex.try_me.R;

public class RewardRecyclerViewAdapter$ViewHolder$$ViewBinder<T extends RewardRecyclerViewAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_reward, "field 'imageReward'");
    target.imageReward = finder.castView(view, R.id.image_reward, "field 'imageReward'");
    view = finder.findRequiredView(source, R.id.textview_reward_title, "field 'textviewRewardTitle'");
    target.textviewRewardTitle = finder.castView(view, R.id.textview_reward_title, "field 'textviewRewardTitle'");
    view = finder.findRequiredView(source, R.id.textview_reward_description, "field 'textviewRewardDescription'");
    target.textviewRewardDescription = finder.castView(view, R.id.textview_reward_description, "field 'textviewRewardDescription'");
    view = finder.findRequiredView(source, R.id.textview_use_point, "field 'textviewUsePoint'");
    target.textviewUsePoint = finder.castView(view, R.id.textview_use_point, "field 'textviewUsePoint'");
    // The description names both the field and the method, since this one view feeds both.
    view = finder.findRequiredView(source, R.id.button_use_point, "field 'buttonUsePoint' and method 'usePoint'");
    target.buttonUsePoint = finder.castView(view, R.id.button_use_point, "field 'buttonUsePoint'");
    // ButterKnife's debouncing listener ignores clicks that come in quick succession, so a double
    // tap reaches usePoint once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.usePoint(p0);
      }
    });
  }

  /**
   * Only the field references are dropped here.
   */
  @Override public void unbind(T target) {
    target.imageReward = null;
    target.textviewRewardTitle = null;
    target.textviewRewardDescription = null;
    target.textviewUsePoint = null;
    target.buttonUsePoint = null;
  }
}

/*
 * Connects the five views of a redeem-history row to the holder's fields, and clears them again.
 * bind finds each view by its ID in the source and casts it to the field's type, in the same order
 * the fields are declared. unbind nulls the same five fields. bind has to run before any of these
 * fields is read, and the holder's constructor triggers it through ButterKnife.bind.
 */
package adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class RedeemHistoryRecyclerViewAdapter$ViewHolder$$ViewBinder<T extends RedeemHistoryRecyclerViewAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the layout has no view with this ID. The quoted text names the
    // field in that error message, so a layout that drops an ID fails on the first bind.
    view = finder.findRequiredView(source, R.id.container, "field 'itemContainer'");
    target.itemContainer = finder.castView(view, R.id.container, "field 'itemContainer'");
    view = finder.findRequiredView(source, R.id.text_redeem_history_product_title, "field 'textRedeemHistoryTitle'");
    target.textRedeemHistoryTitle = finder.castView(view, R.id.text_redeem_history_product_title, "field 'textRedeemHistoryTitle'");
    view = finder.findRequiredView(source, R.id.text_redeem_history_redeem_status, "field 'textRedeemHistoryStatus'");
    target.textRedeemHistoryStatus = finder.castView(view, R.id.text_redeem_history_redeem_status, "field 'textRedeemHistoryStatus'");
    view = finder.findRequiredView(source, R.id.image_redeem_history_product_image, "field 'imageRedeemHistoryProductImage'");
    target.imageRedeemHistoryProductImage = finder.castView(view, R.id.image_redeem_history_product_image, "field 'imageRedeemHistoryProductImage'");
    view = finder.findRequiredView(source, R.id.button_delete, "field 'buttonDelete'");
    target.buttonDelete = finder.castView(view, R.id.button_delete, "field 'buttonDelete'");
  }

  /**
   * Only the field references are dropped here; the views themselves and any listeners set on them
   * are left as they are.
   */
  @Override public void unbind(T target) {
    target.itemContainer = null;
    target.textRedeemHistoryTitle = null;
    target.textRedeemHistoryStatus = null;
    target.imageRedeemHistoryProductImage = null;
    target.buttonDelete = null;
  }
}

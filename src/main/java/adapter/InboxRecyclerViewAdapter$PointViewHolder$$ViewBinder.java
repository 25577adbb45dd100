/*
 * Binds the five view fields of a point inbox row holder by id, failing with an error naming the
 * field when a required view is missing, and nulls them in unbind. The receive button gets a
 * debouncing listener that calls receivePoint on the holder, so two taps arriving together lead to
 * one receivePoint call.
 */
package adapter;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.alvavex.try_me.R;

public class InboxRecyclerViewAdapter$PointViewHolder$$ViewBinder<T extends InboxRecyclerViewAdapter.PointViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'itemContainer'");
    target.itemContainer = finder.castView(view, R.id.container, "field 'itemContainer'");
    view = finder.findRequiredView(source, R.id.textview_inbox_point_message, "field 'textViewInboxPointMessage'");
    target.textViewInboxPointMessage = finder.castView(view, R.id.textview_inbox_point_message, "field 'textViewInboxPointMessage'");
    view = finder.findRequiredView(source, R.id.button_inbox_item_receive_point, "field 'buttonReceivePoint' and method 'receivePoint'");
    target.buttonReceivePoint = finder.castView(view, R.id.button_inbox_item_receive_point, "field 'buttonReceivePoint'");
    // Set right after the button lookup, while view still holds the button. The holder then
    // ignores the tap unless the item is "un_read".
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.receivePoint(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.balloon_inbox_point, "field 'balloonInbox'");
    target.balloonInbox = finder.castView(view, R.id.balloon_inbox_point, "field 'balloonInbox'");
    view = finder.findRequiredView(source, R.id.button_delete, "field 'buttonDelete'");
    target.buttonDelete = finder.castView(view, R.id.button_delete, "field 'buttonDelete'");
  }

  @Override
  public void unbind(T target) {
    target.itemContainer = null;
    target.textViewInboxPointMessage = null;
    target.buttonReceivePoint = null;
    target.balloonInbox = null;
    target.buttonDelete = null;
  }
}

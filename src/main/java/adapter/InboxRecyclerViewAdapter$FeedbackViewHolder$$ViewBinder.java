/*
 * Fills the view fields of a feedback inbox row holder from its layout, wires its response button,
 * and clears the fields again on unbind. bind looks up each view by id, failing with an error that
 * names the field when a required view is missing, and casts it to the field's type. The response
 * button's listener calls feedbackResponse on the holder. unbind sets every bound field back to
 * null.
 */
package adapter;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.alvavex.try_me.R;

public class InboxRecyclerViewAdapter$FeedbackViewHolder$$ViewBinder<T extends InboxRecyclerViewAdapter.FeedbackViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'itemContainer'");
    target.itemContainer = finder.castView(view, R.id.container, "field 'itemContainer'");
    view = finder.findRequiredView(source, R.id.textview_inbox_feedback_message, "field 'textViewInboxFeedbackMessage'");
    target.textViewInboxFeedbackMessage = finder.castView(view, R.id.textview_inbox_feedback_message, "field 'textViewInboxFeedbackMessage'");
    view = finder.findRequiredView(source, R.id.balloon_inbox_feedback, "field 'balloonInbox'");
    target.balloonInbox = finder.castView(view, R.id.balloon_inbox_feedback, "field 'balloonInbox'");
    view = finder.findRequiredView(source, R.id.button_inbox_item_feedback_response, "field 'buttonResponseFeedback' and method 'feedbackResponse'");
    target.buttonResponseFeedback = finder.castView(view, R.id.button_inbox_item_feedback_response, "field 'buttonResponseFeedback'");
    // The listener goes on the button just found, before view is reused for the next lookup. The
    // debouncing wrapper drops a repeat tap that arrives before the first has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.feedbackResponse(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.button_delete, "field 'buttonDelete'");
    target.buttonDelete = finder.castView(view, R.id.button_delete, "field 'buttonDelete'");
  }

  @Override
  public void unbind(T target) {
    target.itemContainer = null;
    target.textViewInboxFeedbackMessage = null;
    target.balloonInbox = null;
    target.buttonResponseFeedback = null;
    target.buttonDelete = null;
  }
}

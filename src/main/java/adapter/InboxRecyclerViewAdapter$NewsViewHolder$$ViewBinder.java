/*
 * Binds the four view fields of a news inbox row holder by id, failing with an error naming the
 * field when a required view is missing, and nulls them in unbind. No click listener is set here:
 * the news row's container and delete clicks are attached in the adapter's onBindViewHolder.
 */
package adapter;

import android.view.View;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class InboxRecyclerViewAdapter$NewsViewHolder$$ViewBinder<T extends InboxRecyclerViewAdapter.NewsViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // All three inbox row layouts share the container and button_delete ids; only the message and
    // balloon ids differ per row kind.
    view = finder.findRequiredView(source, R.id.container, "field 'itemContainer'");
    target.itemContainer = finder.castView(view, R.id.container, "field 'itemContainer'");
    view = finder.findRequiredView(source, R.id.textview_inbox_news_message, "field 'textViewInboxNewsMessage'");
    target.textViewInboxNewsMessage = finder.castView(view, R.id.textview_inbox_news_message, "field 'textViewInboxNewsMessage'");
    view = finder.findRequiredView(source, R.id.balloon_inbox_news, "field 'balloonInbox'");
    target.balloonInbox = finder.castView(view, R.id.balloon_inbox_news, "field 'balloonInbox'");
    view = finder.findRequiredView(source, R.id.button_delete, "field 'buttonDelete'");
    target.buttonDelete = finder.castView(view, R.id.button_delete, "field 'buttonDelete'");
  }

  @Override
  public void unbind(T target) {
    target.itemContainer = null;
    target.textViewInboxNewsMessage = null;
    target.balloonInbox = null;
    target.buttonDelete = null;
  }
}

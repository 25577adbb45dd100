/*
 * Connects InboxFragment's points text, inbox list and refresh layout to views in a given source.
 * Each id is looked up as a required view, cast to its field's type and stored. unbind clears all
 * three fields.
 */
package layout;

import android.view.View;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class InboxFragment$$ViewBinder<T extends InboxFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textview_summary_point, "field 'mTextViewSummaryPoint'");
    target.mTextViewSummaryPoint = finder.castView(view, R.id.textview_summary_point, "field 'mTextViewSummaryPoint'");
    view = finder.findRequiredView(source, R.id.list_inbox, "field 'mListInbox'");
    target.mListInbox = finder.castView(view, R.id.list_inbox, "field 'mListInbox'");
    view = finder.findRequiredView(source, R.id.swipe_inbox, "field 'mSwipeRefreshInbox'");
    target.mSwipeRefreshInbox = finder.castView(view, R.id.swipe_inbox, "field 'mSwipeRefreshInbox'");
  }

  /**
   * Nulls the three fields so the fragment holds no views of a layout that is gone.
   */
  @Override public void unbind(T target) {
    target.mTextViewSummaryPoint = null;
    target.mListInbox = null;
    target.mSwipeRefreshInbox = null;
  }
}

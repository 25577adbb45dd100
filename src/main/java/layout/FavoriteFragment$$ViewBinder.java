/*
 * Binds FavoriteFragment's swipe-refresh layout, list and empty-state text to views found by
 * resource id in the source, and fails if any of them is missing. unbind clears the same three
 * fields. No click handlers are attached here.
 */
package layout;

import android.view.View;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class FavoriteFragment$$ViewBinder<T extends FavoriteFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.list, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.list, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.textview_no_item, "field 'textViewNoItem'");
    target.textViewNoItem = finder.castView(view, R.id.textview_no_item, "field 'textViewNoItem'");
  }

  /**
   * This runs when the fragment's view is released, so the fragment keeps no references to the old
   * views.
   */
  @Override public void unbind(T target) {
    target.swipeRefreshLayout = null;
    target.recyclerView = null;
    target.textViewNoItem = null;
  }
}

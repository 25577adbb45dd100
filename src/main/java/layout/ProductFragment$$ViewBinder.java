/*
 * Connects ProductFragment's two view fields to the list and swipe-refresh views of an inflated
 * layout, and clears them again on unbind.
 */
package layout;

import android.view.View;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class ProductFragment$$ViewBinder<T extends ProductFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is absent and castView converts to the field's
        // declared type; the quoted field name appears only in the error message.
        view = finder.findRequiredView(source, R.id.list, "field \'recyclerView\'");
        target.recyclerView = finder.castView(view, R.id.list, "field \'recyclerView\'");
        view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field \'swipeRefreshLayout\'");
        target.swipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field \'swipeRefreshLayout\'");
    }

    @Override
    public void unbind(T target) {
        target.recyclerView = null;
        target.swipeRefreshLayout = null;
    }
}

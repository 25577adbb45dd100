package layout;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class ProductFragment$$ViewBinder<T extends ProductFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.list, "field \'recyclerView\'");
        target.recyclerView = (RecyclerView) finder.castView(view, R.id.list, "field \'recyclerView\'");
        view = (View) finder.findRequiredView(source, R.id.swipe_refresh_layout, "field \'swipeRefreshLayout\'");
        target.swipeRefreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.swipe_refresh_layout, "field \'swipeRefreshLayout\'");
    }

    @Override
    public void unbind(T target) {
        // Clears the view references so they do not outlive the view.
        target.recyclerView = null;
        target.swipeRefreshLayout = null;
    }
}

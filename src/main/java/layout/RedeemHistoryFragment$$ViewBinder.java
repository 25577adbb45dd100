/*
 * Connects RedeemHistoryFragment's list, list title row, empty-history text and swipe-refresh
 * fields to views of an inflated layout, and clears all four again on unbind.
 */
package layout;

import android.view.View;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class RedeemHistoryFragment$$ViewBinder<T extends RedeemHistoryFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each required lookup fails if its id is missing from the layout, and the cast fails if
        // the view is not of the field's type; the quoted name is used only in that error message.
        view = finder.findRequiredView(source, R.id.list, "field \'recyclerView\'");
        target.recyclerView = finder.castView(view, R.id.list, "field \'recyclerView\'");
        view = finder.findRequiredView(source, R.id.list_title, "field \'linearLayoutListTitle\'");
        target.linearLayoutListTitle = finder.castView(view, R.id.list_title, "field \'linearLayoutListTitle\'");
        view = finder.findRequiredView(source, R.id.text_no_redeem_history, "field \'textNoRedeemHistory\'");
        target.textNoRedeemHistory = finder.castView(view, R.id.text_no_redeem_history, "field \'textNoRedeemHistory\'");
        view = finder.findRequiredView(source, R.id.swipe_refresh_layout, "field \'swipeRefreshLayout\'");
        target.swipeRefreshLayout = finder.castView(view, R.id.swipe_refresh_layout, "field \'swipeRefreshLayout\'");
    }

    @Override
    public void unbind(T target) {
        // Clearing the fields keeps the fragment from holding views after its layout is released.
        target.recyclerView = null;
        target.linearLayoutListTitle = null;
        target.textNoRedeemHistory = null;
        target.swipeRefreshLayout = null;
    }
}

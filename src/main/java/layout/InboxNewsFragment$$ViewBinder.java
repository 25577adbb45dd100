/*
 * Finds the news WebView by id in the given source and stores it in InboxNewsFragment's field.
 * unbind clears that field again.
 */
package layout;

import android.view.View;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class InboxNewsFragment$$ViewBinder<T extends InboxNewsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview_inbox_news, "field 'mWebviewInboxNews'");
    target.mWebviewInboxNews = finder.castView(view, R.id.webview_inbox_news, "field 'mWebviewInboxNews'");
  }

  @Override public void unbind(T target) {
    target.mWebviewInboxNews = null;
  }
}

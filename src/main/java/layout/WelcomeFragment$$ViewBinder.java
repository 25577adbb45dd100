/*
 * Wires WelcomeFragment's three clickable views: bind finds each required view by id in source,
 * casts it into the target's matching field and gives it a click listener that calls the target's
 * handler method, while unbind clears those fields again.
 */
package layout;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.alvavex.try_me.R;

public class WelcomeFragment$$ViewBinder<T extends WelcomeFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field and method for the error raised when the view is
    // absent; the same View then serves both the field and the listener.
    view = finder.findRequiredView(source, R.id.btn_open_register, "field 'buttonOpenRegister' and method 'openRegister'");
    target.buttonOpenRegister = finder.castView(view, R.id.btn_open_register, "field 'buttonOpenRegister'");
    // DebouncingOnClickListener lets through only the first of clicks arriving in quick
    // succession, so a double tap calls openRegister once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.openRegister();
      }
    });
    view = finder.findRequiredView(source, R.id.btn_fb_login, "field 'buttonFBLogin' and method 'gotoFBLogin'");
    target.buttonFBLogin = finder.castView(view, R.id.btn_fb_login, "field 'buttonFBLogin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.gotoFBLogin();
      }
    });
    view = finder.findRequiredView(source, R.id.textview_open_login, "field 'textViewOpenLogin' and method 'openLogin'");
    target.textViewOpenLogin = finder.castView(view, R.id.textview_open_login, "field 'textViewOpenLogin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.openLogin();
      }
    });
  }
  /**
   * Only the three fields are nulled; the listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.buttonOpenRegister = null;
    target.buttonFBLogin = null;
    target.textViewOpenLogin = null;
  }
}

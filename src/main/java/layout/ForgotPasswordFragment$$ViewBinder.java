/*
 * Connects ForgotPasswordFragment's email field and submit button to views in a given source. bind
 * looks up each id, casts the view to the field's type and stores it, and unbind clears both
 * fields.
 */
package layout;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class ForgotPasswordFragment$$ViewBinder<T extends ForgotPasswordFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent, and the quoted text names the field in that
    // error.
    view = finder.findRequiredView(source, R.id.input_forgot_password_email, "field 'inputEmail'");
    target.inputEmail = finder.castView(view, R.id.input_forgot_password_email, "field 'inputEmail'");
    view = finder.findRequiredView(source, R.id.btn_submit_forgot_password, "field 'btnSubmitForgotPassword'");
    target.btnSubmitForgotPassword = finder.castView(view, R.id.btn_submit_forgot_password, "field 'btnSubmitForgotPassword'");
  }

  /**
   * Nulls both fields so the target keeps no reference to views of a layout that is gone.
   */
  @Override public void unbind(T target) {
    target.inputEmail = null;
    target.btnSubmitForgotPassword = null;
  }
}

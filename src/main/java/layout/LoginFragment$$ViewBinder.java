/*
 * Binds the login fragment's view fields to views found by resource id in the given source, and
 * sends back-button clicks to the fragment's onClickBack through a debounced listener. unbind sets
 * the same fields back to null. bind must run before the fragment uses any of these fields.
 */
package layout;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.alvavex.try_me.R;

// default view binder
public class LoginFragment$$ViewBinder<T extends LoginFragment > implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws if the id is missing from the source; the quoted text names the
        // field or method in that error message.
        view = finder.findRequiredView(source, R.id.input_login_email, "field 'inputEmail'");
        target.inputEmail = finder.castView(view, R.id.input_login_email, "field 'inputEmail'");
        view = finder.findRequiredView(source, R.id.input_login_password, "field 'inputPassword'");
        target.inputPassword = finder.castView(view, R.id.input_login_password, "field 'inputPassword'");
        view = finder.findRequiredView(source, R.id.btn_submit_login, "field 'btnSubmitLogin'");
        target.btnSubmitLogin = finder.castView(view, R.id.btn_submit_login, "field 'btnSubmitLogin'");
        view = finder.findRequiredView(source, R.id.btn_forgot_password, "field 'btnForgotPassword'");
        target.btnForgotPassword = finder.castView(view, R.id.btn_forgot_password, "field 'btnForgotPassword'");
        view = finder.findRequiredView(source, R.id.btn_back, "field 'btnBack' and method 'onClickBack'");
        target.btnBack = finder.castView(view, R.id.btn_back, "field 'btnBack'");
        // The listener goes on the found view rather than the cast field;
        // DebouncingOnClickListener ignores clicks that arrive in quick succession, so onClickBack
        // does not fire twice from one double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View view) {
                target.onClickBack();
            }
        });
        view = finder.findRequiredView(source, R.id.block_login_bottom, "field 'blockLoginBottom'");
        target.blockLoginBottom = finder.castView(view, R.id.block_login_bottom, "field 'blockLoginBottom'");
    }

    @Override
    public void unbind(T target) {
        // Clears every field bound above so the fragment keeps no view references after its view
        // is destroyed; the back-button listener stays on the view itself.
        target.inputEmail = null;
        target.inputPassword = null;
        target.btnSubmitLogin = null;
        target.btnForgotPassword = null;
        target.btnBack = null;
        target.blockLoginBottom = null;
    }
}

/*
 * Connects the settings fragment's notification label and switch to the layout's views, and
 * forwards the switch's checked changes to onChangeNotification. unbind clears both fields that
 * bind set.
 */
package layout;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class SettingFragment$$ViewBinder<T extends SettingFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_notification, "field 'textNotification'");
    target.textNotification = finder.castView(view, R.id.text_notification, "field 'textNotification'");
    // The listener fires on any change of the checked state, including changes made from code
    // through setChecked, not only on taps.
    view = finder.findRequiredView(source, R.id.switch_notification, "field 'switchNotification' and method 'onChangeNotification'");
    target.switchNotification = finder.castView(view, R.id.switch_notification, "field 'switchNotification'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.onChangeNotification(p0, p1);
        }
      });
  }

  @Override public void unbind(T target) {
    target.textNotification = null;
    target.switchNotification = null;
  }
}

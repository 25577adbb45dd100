/*
 * Connects an UpdateProfileFragment to the views of its inflated layout. bind looks up ten views
 * by id in source through the finder, casts each to its field's type and stores it in the target.
 * It also gives the four text inputs a focus listener that forwards to the target's onFocusChange.
 * unbind clears those ten fields again.
 */
package layout;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

public class UpdateProfileFragment$$ViewBinder<T extends UpdateProfileFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The string passed with each lookup names the field, and the method where one is bound, for the
   * error ButterKnife raises when a required view is missing or is not of the field's type. So
   * bind fails on a layout that lacks any of these ids.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.update_profile_header, "field 'textUpdateProfile'");
    target.textUpdateProfile = finder.castView(view, R.id.update_profile_header, "field 'textUpdateProfile'");
    view = finder.findRequiredView(source, R.id.input_update_profile_firstname, "field 'textFirstname' and method 'onFocusChange'");
    target.textFirstname = finder.castView(view, R.id.input_update_profile_firstname, "field 'textFirstname'");
    // The listener goes on the view just looked up, so it must stay before the next
    // findRequiredView, which reuses view for another id.
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(
        android.view.View p0,
        boolean p1
      ) {
          // Both arguments pass through unchanged, so the target sees which input changed focus
          // and whether it gained or lost it.
          target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.input_update_profile_lastname, "field 'textLastname' and method 'onFocusChange'");
    target.textLastname = finder.castView(view, R.id.input_update_profile_lastname, "field 'textLastname'");
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(
        android.view.View p0,
        boolean p1
      ) {
          target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.radio_update_profile_none, "field 'radioGenderNone'");
    target.radioGenderNone = finder.castView(view, R.id.radio_update_profile_none, "field 'radioGenderNone'");
    view = finder.findRequiredView(source, R.id.radio_update_profile_male, "field 'radioGenderMale'");
    target.radioGenderMale = finder.castView(view, R.id.radio_update_profile_male, "field 'radioGenderMale'");
    view = finder.findRequiredView(source, R.id.radio_update_profile_female, "field 'radioGenderFemale'");
    target.radioGenderFemale = finder.castView(view, R.id.radio_update_profile_female, "field 'radioGenderFemale'");
    view = finder.findRequiredView(source, R.id.input_update_profile_id_card_no, "field 'textIDCardNo' and method 'onFocusChange'");
    target.textIDCardNo = finder.castView(view, R.id.input_update_profile_id_card_no, "field 'textIDCardNo'");
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(
        android.view.View p0,
        boolean p1
      ) {
          target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.input_update_profile_tel_no, "field 'textTelNo' and method 'onFocusChange'");
    target.textTelNo = finder.castView(view, R.id.input_update_profile_tel_no, "field 'textTelNo'");
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(
        android.view.View p0,
        boolean p1
      ) {
          target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.btn_submit_update_profile, "field 'buttonSubmitUpdateProfile'");
    target.buttonSubmitUpdateProfile = finder.castView(view, R.id.btn_submit_update_profile, "field 'buttonSubmitUpdateProfile'");
    view = finder.findRequiredView(source, R.id.input_update_profile_birthday, "field 'textBirthday'");
    target.textBirthday = finder.castView(view, R.id.input_update_profile_birthday, "field 'textBirthday'");
  }

  /**
   * Drops the target's references to its views, and the target must be bound again before these
   * fields are used. The focus listeners set in bind stay on the views themselves.
   */
  @Override public void unbind(T target) {
    target.textUpdateProfile = null;
    target.textFirstname = null;
    target.textLastname = null;
    target.radioGenderNone = null;
    target.radioGenderMale = null;
    target.radioGenderFemale = null;
    target.textIDCardNo = null;
    target.textTelNo = null;
    target.buttonSubmitUpdateProfile = null;
    target.textBirthday = null;
  }
}

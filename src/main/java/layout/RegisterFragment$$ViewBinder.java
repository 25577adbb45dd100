/*
 * Wires the register screen's views into a RegisterFragment. bind looks up each view by id in the
 * given source, casts it to the field's type and stores it in the target's package-visible field.
 * It then attaches listeners to some of those views, and each listener calls straight back into
 * the same captured target. unbind only sets the same twenty-three fields to null. The listeners
 * stay on the views, and the views still hold the target through them.
 */
package layout;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

/**
 * T is bounded by RegisterFragment so the binder can write the fragment's fields directly. Those
 * fields carry no access modifier, which is why this class has to sit in the same package.
 */
public class RegisterFragment$$ViewBinder<T extends RegisterFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup. Each listener block below attaches to the view found
    // just before it, so a lookup cannot be moved away from its listener.
    View view;
    // findRequiredView fails when the id is not found in source. The description string, naming
    // the field and the bound method, is the text used in that failure.
    view = finder.findRequiredView(source, R.id.input_register_firstname, "field 'inputFirstname' and method 'onFocusChange'");
    // castView checks the found view against the field's declared type, here an EditText.
    target.inputFirstname = finder.castView(view, R.id.input_register_firstname, "field 'inputFirstname'");
    // Focus changes from all eight text inputs that get a listener go to the single
    // target.onFocusChange. The view is passed along so the target can act on the input that lost
    // focus.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.input_register_lastname, "field 'inputLastname' and method 'onFocusChange'");
    target.inputLastname = finder.castView(view, R.id.input_register_lastname, "field 'inputLastname'");
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    // The three gender radio buttons get fields only. Which one is checked is read from them
    // later, when the form is submitted.
    view = finder.findRequiredView(source, R.id.radio_register_none, "field 'radioGenderNone'");
    target.radioGenderNone = finder.castView(view, R.id.radio_register_none, "field 'radioGenderNone'");
    view = finder.findRequiredView(source, R.id.radio_register_male, "field 'radioGenderMale'");
    target.radioGenderMale = finder.castView(view, R.id.radio_register_male, "field 'radioGenderMale'");
    view = finder.findRequiredView(source, R.id.radio_register_female, "field 'radioGenderFemale'");
    target.radioGenderFemale = finder.castView(view, R.id.radio_register_female, "field 'radioGenderFemale'");
    view = finder.findRequiredView(source, R.id.input_register_email, "field 'inputEmail' and method 'onFocusChange'");
    target.inputEmail = finder.castView(view, R.id.input_register_email, "field 'inputEmail'");
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    // The birthday input gets no focus listener here. The fragment wires it for clicks instead, to
    // open a date picker.
    view = finder.findRequiredView(source, R.id.input_register_birthday, "field 'inputBirthday'");
    target.inputBirthday = finder.castView(view, R.id.input_register_birthday, "field 'inputBirthday'");
    // Password and confirm-password get the same focus forwarding as the other text inputs, even
    // though the fragment can hide them.
    view = finder.findRequiredView(source, R.id.input_register_password, "field 'inputPassword' and method 'onFocusChange'");
    target.inputPassword = finder.castView(view, R.id.input_register_password, "field 'inputPassword'");
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.input_register_confirm_password, "field 'inputConfirmPassword' and method 'onFocusChange'");
    target.inputConfirmPassword = finder.castView(view, R.id.input_register_confirm_password, "field 'inputConfirmPassword'");
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.input_register_id_card_no, "field 'inputIDCardNo' and method 'onFocusChange'");
    target.inputIDCardNo = finder.castView(view, R.id.input_register_id_card_no, "field 'inputIDCardNo'");
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.edittext_register_referrer, "field 'editTextReferrer' and method 'onFocusChange'");
    target.editTextReferrer = finder.castView(view, R.id.edittext_register_referrer, "field 'editTextReferrer'");
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.input_register_tel_no, "field 'inputTelNo' and method 'onFocusChange'");
    target.inputTelNo = finder.castView(view, R.id.input_register_tel_no, "field 'inputTelNo'");
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    // The submit button, agreement checkbox and agreement text get fields only. The fragment adds
    // its own click handling to the button.
    view = finder.findRequiredView(source, R.id.btn_submit_register, "field 'btnSubmitRegister'");
    target.btnSubmitRegister = finder.castView(view, R.id.btn_submit_register, "field 'btnSubmitRegister'");
    view = finder.findRequiredView(source, R.id.checkbox_agree, "field 'chkAgreement'");
    target.chkAgreement = finder.castView(view, R.id.checkbox_agree, "field 'chkAgreement'");
    view = finder.findRequiredView(source, R.id.text_agreement, "field 'textAgreement'");
    target.textAgreement = finder.castView(view, R.id.text_agreement, "field 'textAgreement'");
    // Of the five survey checkboxes, only this first one is bound to a method as well as a field.
    view = finder.findRequiredView(source, R.id.checkbox_survey_choice_1, "field 'checkboxButtonSurvey1' and method 'onSelectSurveyByFriend'");
    target.checkboxButtonSurvey1 = finder.castView(view, R.id.checkbox_survey_choice_1, "field 'checkboxButtonSurvey1'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      // Only the checked state p1 is passed on. The button itself is dropped, since the target
      // method takes just the boolean.
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onSelectSurveyByFriend(p1);
      }
    });
    view = finder.findRequiredView(source, R.id.checkbox_survey_choice_2, "field 'checkboxButtonSurvey2'");
    target.checkboxButtonSurvey2 = finder.castView(view, R.id.checkbox_survey_choice_2, "field 'checkboxButtonSurvey2'");
    view = finder.findRequiredView(source, R.id.checkbox_survey_choice_3, "field 'checkboxButtonSurvey3'");
    target.checkboxButtonSurvey3 = finder.castView(view, R.id.checkbox_survey_choice_3, "field 'checkboxButtonSurvey3'");
    view = finder.findRequiredView(source, R.id.checkbox_survey_choice_4, "field 'checkboxButtonSurvey4'");
    target.checkboxButtonSurvey4 = finder.castView(view, R.id.checkbox_survey_choice_4, "field 'checkboxButtonSurvey4'");
    view = finder.findRequiredView(source, R.id.checkbox_survey_choice_5, "field 'checkboxButtonSurvey5'");
    target.checkboxButtonSurvey5 = finder.castView(view, R.id.checkbox_survey_choice_5, "field 'checkboxButtonSurvey5'");
    // The info icon gets its click listener from the fragment, not here.
    view = finder.findRequiredView(source, R.id.imageview_icon_info, "field 'imageViewIconInfo'");
    target.imageViewIconInfo = finder.castView(view, R.id.imageview_icon_info, "field 'imageViewIconInfo'");
    // The referrer and password containers are bound so the fragment can show or hide each one as
    // a whole group.
    view = finder.findRequiredView(source, R.id.container_register_referrer, "field 'containerRegisterReferrer'");
    target.containerRegisterReferrer = finder.castView(view, R.id.container_register_referrer, "field 'containerRegisterReferrer'");
    view = finder.findRequiredView(source, R.id.container_password, "field 'containerPassword'");
    target.containerPassword = finder.castView(view, R.id.container_password, "field 'containerPassword'");
  }

  @Override
  public void unbind(T target) {
    // Fields are cleared in the order bind set them. From here on, any dereference of them in the
    // target throws NullPointerException until bind runs again.
    target.inputFirstname = null;
    target.inputLastname = null;
    target.radioGenderNone = null;
    target.radioGenderMale = null;
    target.radioGenderFemale = null;
    target.inputEmail = null;
    target.inputBirthday = null;
    target.inputPassword = null;
    target.inputConfirmPassword = null;
    target.inputIDCardNo = null;
    target.editTextReferrer = null;
    target.inputTelNo = null;
    target.btnSubmitRegister = null;
    target.chkAgreement = null;
    target.textAgreement = null;
    target.checkboxButtonSurvey1 = null;
    target.checkboxButtonSurvey2 = null;
    target.checkboxButtonSurvey3 = null;
    target.checkboxButtonSurvey4 = null;
    target.checkboxButtonSurvey5 = null;
    target.imageViewIconInfo = null;
    target.containerRegisterReferrer = null;
    target.containerPassword = null;
  }
}

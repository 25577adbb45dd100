/*
 * Connects an AddressFragment to its inflated layout. bind looks up fifteen views by id in source,
 * casts each one to the type of its matching field and stores it on the target; unbind sets those
 * same fields back to null. The five address text fields other than postal code get a focus
 * listener that forwards to the target's onFocusChange, and the three spinners get a touch
 * listener that forwards to its onTouch. bind must run after the layout exists and before the
 * fragment reads any of these fields.
 */
package layout;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

/**
 * Kept in package layout because it writes package-private fields of AddressFragment and calls its
 * package-private methods.
 */
public class AddressFragment$$ViewBinder<T extends AddressFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the root of the fragment's inflated layout. Each lookup is a required one, so a
   * missing id makes findRequiredView fail with the quoted description naming the field, and the
   * fields after it are then left unset.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The six required-marker TextViews are bound without listeners; AddressFragment only changes
    // their visibility.
    view = finder.findRequiredView(source, R.id.textview_address_house_no_required, "field 'textViewHouseNoRequired'");
    target.textViewHouseNoRequired = finder.castView(view, R.id.textview_address_house_no_required, "field 'textViewHouseNoRequired'");
    view = finder.findRequiredView(source, R.id.textview_address_road_required, "field 'textViewRoadRequired'");
    target.textViewRoadRequired = finder.castView(view, R.id.textview_address_road_required, "field 'textViewRoadRequired'");
    view = finder.findRequiredView(source, R.id.textview_address_postal_code_required, "field 'textViewPostalCodeRequired'");
    target.textViewPostalCodeRequired = finder.castView(view, R.id.textview_address_postal_code_required, "field 'textViewPostalCodeRequired'");
    view = finder.findRequiredView(source, R.id.textview_address_province_required, "field 'textViewProvinceRequired'");
    target.textViewProvinceRequired = finder.castView(view, R.id.textview_address_province_required, "field 'textViewProvinceRequired'");
    view = finder.findRequiredView(source, R.id.textview_address_district_required, "field 'textViewDistrictRequired'");
    target.textViewDistrictRequired = finder.castView(view, R.id.textview_address_district_required, "field 'textViewDistrictRequired'");
    view = finder.findRequiredView(source, R.id.textview_address_sub_district_required, "field 'textViewSubDistrictRequired'");
    target.textViewSubDistrictRequired = finder.castView(view, R.id.textview_address_sub_district_required, "field 'textViewSubDistrictRequired'");
    // The description names both the field and the method because this view also gets a listener;
    // the text is used in the lookup's failure message.
    view = finder.findRequiredView(source, R.id.edittext_address_house_no, "field 'edtHouseNo' and method 'onFocusChange'");
    target.edtHouseNo = finder.castView(view, R.id.edittext_address_house_no, "field 'edtHouseNo'");
    // Every focus change, gained or lost, is passed through with the view and flag unchanged; the
    // target acts only on loss of focus.
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override public void onFocusChange(
        android.view.View p0,
        boolean p1
      ) {
        target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.edittext_address_village, "field 'edtVillage' and method 'onFocusChange'");
    target.edtVillage = finder.castView(view, R.id.edittext_address_village, "field 'edtVillage'");
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override public void onFocusChange(
        android.view.View p0,
        boolean p1
      ) {
        target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.edittext_address_moo, "field 'edtMoo' and method 'onFocusChange'");
    target.edtMoo = finder.castView(view, R.id.edittext_address_moo, "field 'edtMoo'");
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override public void onFocusChange(
        android.view.View p0,
        boolean p1
      ) {
        target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.edittext_address_soi, "field 'edtSoi' and method 'onFocusChange'");
    target.edtSoi = finder.castView(view, R.id.edittext_address_soi, "field 'edtSoi'");
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override public void onFocusChange(
        android.view.View p0,
        boolean p1
      ) {
        target.onFocusChange(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.edittext_address_road, "field 'edtRoad' and method 'onFocusChange'");
    target.edtRoad = finder.castView(view, R.id.edittext_address_road, "field 'edtRoad'");
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override public void onFocusChange(
        android.view.View p0,
        boolean p1
      ) {
        target.onFocusChange(p0, p1);
      }
    });
    // Spinners get a touch listener rather than a focus listener, so the keyboard is dismissed as
    // soon as one is touched.
    view = finder.findRequiredView(source, R.id.spinner_address_province, "field 'spinProvince' and method 'onTouch'");
    target.spinProvince = finder.castView(view, R.id.spinner_address_province, "field 'spinProvince'");
    view.setOnTouchListener(new android.view.View.OnTouchListener() {
      @Override public boolean onTouch(
        android.view.View p0,
        android.view.MotionEvent p1
      ) {
        // The target's result is passed back to the framework, so whether the spinner still gets
        // the touch depends on what AddressFragment.onTouch returns.
        return target.onTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.spinner_address_district, "field 'spinDistrict' and method 'onTouch'");
    target.spinDistrict = finder.castView(view, R.id.spinner_address_district, "field 'spinDistrict'");
    view.setOnTouchListener(new android.view.View.OnTouchListener() {
      @Override public boolean onTouch(
        android.view.View p0,
        android.view.MotionEvent p1
      ) {
        return target.onTouch(p0, p1);
      }
    });
    view = finder.findRequiredView(source, R.id.spinner_address_sub_district, "field 'spinSubDistrict' and method 'onTouch'");
    target.spinSubDistrict = finder.castView(view, R.id.spinner_address_sub_district, "field 'spinSubDistrict'");
    view.setOnTouchListener(new android.view.View.OnTouchListener() {
      @Override public boolean onTouch(
        android.view.View p0,
        android.view.MotionEvent p1
      ) {
        return target.onTouch(p0, p1);
      }
    });
    // The postal code field gets no listener, so leaving it does not hide the keyboard through
    // onFocusChange.
    view = finder.findRequiredView(source, R.id.edt_address_postal_code, "field 'edtPostalCode'");
    target.edtPostalCode = finder.castView(view, R.id.edt_address_postal_code, "field 'edtPostalCode'");
  }

  /**
   * Only the fifteen field references are cleared; the listeners set in bind are not removed here.
   */
  @Override public void unbind(T target) {
    target.textViewHouseNoRequired = null;
    target.textViewRoadRequired = null;
    target.textViewPostalCodeRequired = null;
    target.textViewProvinceRequired = null;
    target.textViewDistrictRequired = null;
    target.textViewSubDistrictRequired = null;
    target.edtHouseNo = null;
    target.edtVillage = null;
    target.edtMoo = null;
    target.edtSoi = null;
    target.edtRoad = null;
    target.spinProvince = null;
    target.spinDistrict = null;
    target.spinSubDistrict = null;
    target.edtPostalCode = null;
  }
}

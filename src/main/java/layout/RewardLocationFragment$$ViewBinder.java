/*
 * Connects the reward-location fragment's fields to the views of an inflated layout and routes
 * taps on some of them to the fragment's handler methods. bind looks up each view by resource ID
 * in the given source, casts it to the field's declared type and stores it on the target. Where
 * the target has a matching handler, bind also attaches a debounced click listener. unbind clears
 * every field that bind set, so the two calls pair up over the life of one view hierarchy.
 */
package layout;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.alvavex.try_me.R;

public class RewardLocationFragment$$ViewBinder<T extends RewardLocationFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup goes through findRequiredView, so a layout missing any of these IDs makes binding
   * fail at once rather than leaving a null field; the quoted text names the field and method for
   * that error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.radio_group_redeem_location, "field 'radioGroupRedeemLocation'");
    target.radioGroupRedeemLocation = finder.castView(view, R.id.radio_group_redeem_location, "field 'radioGroupRedeemLocation'");
    view = finder.findRequiredView(source, R.id.container_redeem_location_option_1, "field 'containerRedeemLocationOption1' and method 'onClickUpdateAddressLocation1'");
    target.containerRedeemLocationOption1 = finder.castView(view, R.id.container_redeem_location_option_1, "field 'containerRedeemLocationOption1'");
    // The listener is set on the view just stored in the field, so tapping option 1's row calls
    // onClickUpdateAddressLocation1 with that row as the argument. The debouncing base class can
    // drop rapid repeat taps instead of delivering each one as a separate click.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClickUpdateAddressLocation1(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.container_redeem_location_option_2, "field 'containerRedeemLocationOption2' and method 'onClickUpdateAddressLocation2'");
    target.containerRedeemLocationOption2 = finder.castView(view, R.id.container_redeem_location_option_2, "field 'containerRedeemLocationOption2'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClickUpdateAddressLocation2(p0);
        }
      });
    // Option 3's row and option 4's row get a field only, with no listener, because the target
    // declares no click handler for either of them.
    view = finder.findRequiredView(source, R.id.container_redeem_location_option_3, "field 'containerRedeemLocationOption3'");
    target.containerRedeemLocationOption3 = finder.castView(view, R.id.container_redeem_location_option_3, "field 'containerRedeemLocationOption3'");
    view = finder.findRequiredView(source, R.id.container_redeem_location_option_4, "field 'containerRedeemLocationOption4'");
    target.containerRedeemLocationOption4 = finder.castView(view, R.id.container_redeem_location_option_4, "field 'containerRedeemLocationOption4'");
    // The radio buttons report a selection through clicks, not through the group's checked-change
    // events, so only a user tap reaches the selection handlers; checking a button from code does
    // not call them.
    view = finder.findRequiredView(source, R.id.radio_redeem_location_option_1, "field 'radioRedeemLocationOption1' and method 'onClickSelectLocation1'");
    target.radioRedeemLocationOption1 = finder.castView(view, R.id.radio_redeem_location_option_1, "field 'radioRedeemLocationOption1'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClickSelectLocation1(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.radio_redeem_location_option_2, "field 'radioRedeemLocationOption2' and method 'onClickSelectLocation2'");
    target.radioRedeemLocationOption2 = finder.castView(view, R.id.radio_redeem_location_option_2, "field 'radioRedeemLocationOption2'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClickSelectLocation2(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.radio_redeem_location_option_3, "field 'radioRedeemLocationOption3'");
    target.radioRedeemLocationOption3 = finder.castView(view, R.id.radio_redeem_location_option_3, "field 'radioRedeemLocationOption3'");
    // Option 4's radio button is wired to onClickSelectLocation4, while option 3's radio button
    // above gets no handler.
    view = finder.findRequiredView(source, R.id.radio_redeem_location_option_4, "field 'radioRedeemLocationOption4' and method 'onClickSelectLocation4'");
    target.radioRedeemLocationOption4 = finder.castView(view, R.id.radio_redeem_location_option_4, "field 'radioRedeemLocationOption4'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onClickSelectLocation4(p0);
        }
      });
    // The two address text views and the event-location title are plain fields that the fragment
    // fills when it starts; none of them receives a listener.
    view = finder.findRequiredView(source, R.id.text_redeem_location_option_1, "field 'textRedeemLocation1'");
    target.textRedeemLocation1 = finder.castView(view, R.id.text_redeem_location_option_1, "field 'textRedeemLocation1'");
    view = finder.findRequiredView(source, R.id.text_redeem_location_option_2, "field 'textRedeemLocation2'");
    target.textRedeemLocation2 = finder.castView(view, R.id.text_redeem_location_option_2, "field 'textRedeemLocation2'");
    view = finder.findRequiredView(source, R.id.radio_group_custom_location, "field 'radioGroupCustomLocation'");
    target.radioGroupCustomLocation = finder.castView(view, R.id.radio_group_custom_location, "field 'radioGroupCustomLocation'");
    view = finder.findRequiredView(source, R.id.textview_redeem_option_4_location_title, "field 'textRedeemLocation4'");
    target.textRedeemLocation4 = finder.castView(view, R.id.textview_redeem_option_4_location_title, "field 'textRedeemLocation4'");
    // The submit button is the last binding, and its click goes to submitLocation, which checks
    // the chosen option before anything is sent.
    view = finder.findRequiredView(source, R.id.button_submit_redeem_location, "field 'buttonSubmitRedeemLocation' and method 'submitLocation'");
    target.buttonSubmitRedeemLocation = finder.castView(view, R.id.button_submit_redeem_location, "field 'buttonSubmitRedeemLocation'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.submitLocation(p0);
        }
      });
  }

  /**
   * Clears the same fields that bind set, so the target holds no view references once its view is
   * released; listeners stay attached to the views themselves.
   */
  @Override public void unbind(T target) {
    target.radioGroupRedeemLocation = null;
    target.containerRedeemLocationOption1 = null;
    target.containerRedeemLocationOption2 = null;
    target.containerRedeemLocationOption3 = null;
    target.containerRedeemLocationOption4 = null;
    target.radioRedeemLocationOption1 = null;
    target.radioRedeemLocationOption2 = null;
    target.radioRedeemLocationOption3 = null;
    target.radioRedeemLocationOption4 = null;
    target.textRedeemLocation1 = null;
    target.textRedeemLocation2 = null;
    target.radioGroupCustomLocation = null;
    target.textRedeemLocation4 = null;
    target.buttonSubmitRedeemLocation = null;
  }
}

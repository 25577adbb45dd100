/*
 * Connects each annotated view field of a RedeemLocationFragment to the view with the same
 * resource id inside an inflated layout, and clears those fields again. bind looks up each of the
 * fourteen views through the finder with findRequiredView, then casts it to the field's declared
 * type with castView before storing it on the target. unbind sets the same fourteen fields back to
 * null. The fragment's onCreateView calls ButterKnife.bind(this, view), which drives this binder,
 * so the fields hold views only after that call and until unbind runs.
 */
package layout;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.alvavex.try_me.R;

/**
 * The type parameter is bounded by RedeemLocationFragment, so the same binder can fill the fields
 * on a subclass instance. The fields are package-visible, which lets this class in the same
 * package assign them directly.
 */
public class RedeemLocationFragment$$ViewBinder<T extends RedeemLocationFragment> implements ButterKnife.ViewBinder<T> {
    /**
     * source is the root view the fragment inflated, and the single view variable is reused for
     * every lookup. findRequiredView fails with the given description, such as "field
     * 'radioGroupRedeemLocation'", when the id is absent from source. A layout missing any of
     * these ids therefore stops binding at that view instead of leaving a null field behind.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.radio_group_redeem_location, "field 'radioGroupRedeemLocation'");
        target.radioGroupRedeemLocation = finder.castView(view, R.id.radio_group_redeem_location, "field 'radioGroupRedeemLocation'");
        view = finder.findRequiredView(source, R.id.container_redeem_location_option_1, "field 'containerRedeemLocationOption1'");
        target.containerRedeemLocationOption1 = finder.castView(view, R.id.container_redeem_location_option_1, "field 'containerRedeemLocationOption1'");
        view = finder.findRequiredView(source, R.id.container_redeem_location_option_2, "field 'containerRedeemLocationOption2'");
        target.containerRedeemLocationOption2 = finder.castView(view, R.id.container_redeem_location_option_2, "field 'containerRedeemLocationOption2'");
        view = finder.findRequiredView(source, R.id.container_redeem_location_option_3, "field 'containerRedeemLocationOption3'");
        target.containerRedeemLocationOption3 = finder.castView(view, R.id.container_redeem_location_option_3, "field 'containerRedeemLocationOption3'");
        view = finder.findRequiredView(source, R.id.container_redeem_location_option_4, "field 'containerRedeemLocationOption4'");
        target.containerRedeemLocationOption4 = finder.castView(view, R.id.container_redeem_location_option_4, "field 'containerRedeemLocationOption4'");
        view = finder.findRequiredView(source, R.id.radio_redeem_location_option_1, "field 'radioRedeemLocationOption1'");
        target.radioRedeemLocationOption1 = finder.castView(view, R.id.radio_redeem_location_option_1, "field 'radioRedeemLocationOption1'");
        view = finder.findRequiredView(source, R.id.radio_redeem_location_option_2, "field 'radioRedeemLocationOption2'");
        target.radioRedeemLocationOption2 = finder.castView(view, R.id.radio_redeem_location_option_2, "field 'radioRedeemLocationOption2'");
        view = finder.findRequiredView(source, R.id.radio_redeem_location_option_3, "field 'radioRedeemLocationOption3'");
        target.radioRedeemLocationOption3 = finder.castView(view, R.id.radio_redeem_location_option_3, "field 'radioRedeemLocationOption3'");
        view = finder.findRequiredView(source, R.id.radio_redeem_location_option_4, "field 'radioRedeemLocationOption4'");
        target.radioRedeemLocationOption4 = finder.castView(view, R.id.radio_redeem_location_option_4, "field 'radioRedeemLocationOption4'");
        view = finder.findRequiredView(source, R.id.text_redeem_location_option_1, "field 'textRedeemLocation1'");
        target.textRedeemLocation1 = finder.castView(view, R.id.text_redeem_location_option_1, "field 'textRedeemLocation1'");
        view = finder.findRequiredView(source, R.id.text_redeem_location_option_2, "field 'textRedeemLocation2'");
        target.textRedeemLocation2 = finder.castView(view, R.id.text_redeem_location_option_2, "field 'textRedeemLocation2'");
        view = finder.findRequiredView(source, R.id.radio_group_custom_location, "field 'radioGroupCustomLocation'");
        target.radioGroupCustomLocation = finder.castView(view, R.id.radio_group_custom_location, "field 'radioGroupCustomLocation'");
        // textRedeemLocation4 is bound to the option-4 location title view, whose id does not
        // follow the text_redeem_location_option_N pattern used by the other two text fields.
        view = finder.findRequiredView(source, R.id.textview_redeem_option_4_location_title, "field 'textRedeemLocation4'");
        target.textRedeemLocation4 = finder.castView(view, R.id.textview_redeem_option_4_location_title, "field 'textRedeemLocation4'");
        view = finder.findRequiredView(source, R.id.button_submit_redeem_location, "field 'buttonSubmitRedeemLocation'");
        target.buttonSubmitRedeemLocation = finder.castView(view, R.id.button_submit_redeem_location, "field 'buttonSubmitRedeemLocation'");
    }

    /**
     * Drops every reference that bind stored, so the target no longer holds views from a torn-down
     * layout. After this, any access to these fields in the fragment sees null.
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

/*
 * Binds the layout views of the code-submit screen to the fragment's fields. bind looks up each
 * view by resource id through the ButterKnife finder, casts it to the field's declared type and
 * assigns it. It then wires the purchase button to the fragment's onClickPurchase. unbind clears
 * the same sixteen fields, so the fragment keeps no views once its layout is gone. The fragment's
 * call to ButterKnife.bind(this, view) is what runs this binder.
 */
package layout;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.alvavex.try_me.R;

public class CodeSubmitFragment$$ViewBinder<T extends CodeSubmitFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView and castView pair uses the same id. The quoted text only names the
   * target field in the error ButterKnife raises when a required view is missing or has the wrong
   * type. Every view here is required, so the layout must contain all sixteen ids plus the
   * purchase button.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_product_cover, "field 'imageProductCover'");
    target.imageProductCover = finder.castView(view, R.id.img_product_cover, "field 'imageProductCover'");
    view = finder.findRequiredView(source, R.id.img_product_brand, "field 'imageProductBrand'");
    target.imageProductBrand = finder.castView(view, R.id.img_product_brand, "field 'imageProductBrand'");
    view = finder.findRequiredView(source, R.id.text_product_title, "field 'textProductTitle'");
    target.textProductTitle = finder.castView(view, R.id.text_product_title, "field 'textProductTitle'");
    view = finder.findRequiredView(source, R.id.button_favorite, "field 'buttonFavorite'");
    target.buttonFavorite = finder.castView(view, R.id.button_favorite, "field 'buttonFavorite'");
    view = finder.findRequiredView(source, R.id.text_product_description, "field 'textProductDescription'");
    target.textProductDescription = finder.castView(view, R.id.text_product_description, "field 'textProductDescription'");
    view = finder.findRequiredView(source, R.id.block_code_submit_remain, "field 'containerCodeRemain'");
    target.containerCodeRemain = finder.castView(view, R.id.block_code_submit_remain, "field 'containerCodeRemain'");
    view = finder.findRequiredView(source, R.id.text_remain_label, "field 'textRemainLabel'");
    target.textRemainLabel = finder.castView(view, R.id.text_remain_label, "field 'textRemainLabel'");
    view = finder.findRequiredView(source, R.id.text_remain_redeem_code, "field 'textRemainRedeemCode'");
    target.textRemainRedeemCode = finder.castView(view, R.id.text_remain_redeem_code, "field 'textRemainRedeemCode'");
    view = finder.findRequiredView(source, R.id.btn_submit_coupon, "field 'buttonSubmitCoupon'");
    target.buttonSubmitCoupon = finder.castView(view, R.id.btn_submit_coupon, "field 'buttonSubmitCoupon'");
    view = finder.findRequiredView(source, R.id.container_redeem_code_block, "field 'containerRedeemCodeBlock'");
    target.containerRedeemCodeBlock = finder.castView(view, R.id.container_redeem_code_block, "field 'containerRedeemCodeBlock'");
    view = finder.findRequiredView(source, R.id.container_question, "field 'containerQuestion'");
    target.containerQuestion = finder.castView(view, R.id.container_question, "field 'containerQuestion'");
    view = finder.findRequiredView(source, R.id.edt_code_input, "field 'edtCodeInput'");
    target.edtCodeInput = finder.castView(view, R.id.edt_code_input, "field 'edtCodeInput'");
    view = finder.findRequiredView(source, R.id.btn_verify_code, "field 'buttonVerifyCode'");
    target.buttonVerifyCode = finder.castView(view, R.id.btn_verify_code, "field 'buttonVerifyCode'");
    view = finder.findRequiredView(source, R.id.container_purchase_block, "field 'containerPurchaseBlock'");
    target.containerPurchaseBlock = finder.castView(view, R.id.container_purchase_block, "field 'containerPurchaseBlock'");
    view = finder.findRequiredView(source, R.id.textview_purchase_message, "field 'textPurchaseMessage'");
    target.textPurchaseMessage = finder.castView(view, R.id.textview_purchase_message, "field 'textPurchaseMessage'");
    view = finder.findRequiredView(source, R.id.container_not_available, "field 'containerNotAvailable'");
    target.containerNotAvailable = finder.castView(view, R.id.container_not_available, "field 'containerNotAvailable'");
    // The purchase button is not stored in a field; it only gets a listener.
    // DebouncingOnClickListener ignores clicks that arrive before it re-enables itself, so a quick
    // double tap reaches onClickPurchase once rather than twice.
    view = finder.findRequiredView(source, R.id.button_redeem_purchase, "method 'onClickPurchase'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickPurchase(p0);
        }
      });
  }

  /**
   * Clears the view fields in the same order bind set them. The purchase button keeps its
   * listener, because no field refers to it.
   */
  @Override public void unbind(T target) {
    target.imageProductCover = null;
    target.imageProductBrand = null;
    target.textProductTitle = null;
    target.buttonFavorite = null;
    target.textProductDescription = null;
    target.containerCodeRemain = null;
    target.textRemainLabel = null;
    target.textRemainRedeemCode = null;
    target.buttonSubmitCoupon = null;
    target.containerRedeemCodeBlock = null;
    target.containerQuestion = null;
    target.edtCodeInput = null;
    target.buttonVerifyCode = null;
    target.containerPurchaseBlock = null;
    target.textPurchaseMessage = null;
    target.containerNotAvailable = null;
  }
}

/*
 * Connects CodeResultFragment to its layout for ButterKnife. bind looks up four required views in
 * the source by resource id, casts each one into the target's field, and adds click listeners that
 * call closeResult and shareFacebook on the target. unbind nulls the same four fields, so the
 * fragment keeps no views once its view is gone.
 */
package layout;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import net.alvavex.try_me.R;

public class CodeResultFragment$$ViewBinder<T extends CodeResultFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.result_image, "field 'resultImage'");
    target.resultImage = finder.castView(view, R.id.result_image, "field 'resultImage'");
    view = finder.findRequiredView(source, R.id.result_text, "field 'resultText'");
    target.resultText = finder.castView(view, R.id.result_text, "field 'resultText'");
    view = finder.findRequiredView(source, R.id.button_close_result, "field 'buttonClose' and method 'closeResult'");
    target.buttonClose = finder.castView(view, R.id.button_close_result, "field 'buttonClose'");
    // The listener goes on the view that was found, which is the same object cast into
    // buttonClose. DebouncingOnClickListener ignores repeat clicks that arrive in quick
    // succession, so closeResult is not called twice for one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.closeResult();
      }
    });
    view = finder.findRequiredView(source, R.id.button_share_facebook, "field 'buttonShareFacebook' and method 'shareFacebook'");
    target.buttonShareFacebook = finder.castView(view, R.id.button_share_facebook, "field 'buttonShareFacebook'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.shareFacebook();
      }
    });
  }

  @Override public void unbind(T target) {
    target.resultImage = null;
    target.resultText = null;
    target.buttonClose = null;
    target.buttonShareFacebook = null;
  }
}

/*
 * Connects each of twelve MainActivity view fields to the view with the matching resource ID, and
 * disconnects them again. bind looks up every view in the given source, casts it to its field's
 * type and stores it on the target. It also gives the reference-code view a click listener that
 * calls the activity's onClickReferenceCode. unbind sets the same twelve fields back to null.
 */
package net.alvavex.try_me;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MainActivity$$ViewBinder<T extends net.alvavex.try_me.MainActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup passes a description naming the field it fills, so Butter Knife can name that
   * field when a view it needs is absent or has the wrong type. The cast uses the field's declared
   * type, so a layout view of another class fails here rather than later.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar_title, "field 'toolbarTitle'");
    target.toolbarTitle = finder.castView(view, R.id.toolbar_title, "field 'toolbarTitle'");
    view = finder.findRequiredView(source, R.id.toolbar_right_link, "field 'toolbarLink'");
    target.toolbarLink = finder.castView(view, R.id.toolbar_right_link, "field 'toolbarLink'");
    view = finder.findRequiredView(source, R.id.loading_overlay, "field 'loadingOverlay'");
    target.loadingOverlay = finder.castView(view, R.id.loading_overlay, "field 'loadingOverlay'");
    view = finder.findRequiredView(source, R.id.navigation_drawer, "field 'drawerLayout'");
    target.drawerLayout = finder.castView(view, R.id.navigation_drawer, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.main_layout_block, "field 'mainLayoutBlock'");
    target.mainLayoutBlock = finder.castView(view, R.id.main_layout_block, "field 'mainLayoutBlock'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.img_profile, "field 'imageProfile'");
    target.imageProfile = finder.castView(view, R.id.img_profile, "field 'imageProfile'");
    view = finder.findRequiredView(source, R.id.text_profile_title, "field 'textProfileTitle'");
    target.textProfileTitle = finder.castView(view, R.id.text_profile_title, "field 'textProfileTitle'");
    view = finder.findRequiredView(source, R.id.sidebar_credit_remain, "field 'sidebarCreditRemain'");
    target.sidebarCreditRemain = finder.castView(view, R.id.sidebar_credit_remain, "field 'sidebarCreditRemain'");
    // This view is looked up once and used twice: it is stored in the field and it gets the click
    // listener. Its description therefore names both the field and the method.
    view = finder.findRequiredView(source, R.id.sidebar_reference_code, "field 'sidebarReferenceCode' and method 'onClickReferenceCode'");
    target.sidebarReferenceCode = finder.castView(view, R.id.sidebar_reference_code, "field 'sidebarReferenceCode'");
    // The listener routes clicks through doClick to the activity method, and its debouncing
    // ignores rapid repeat clicks on the same view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickReferenceCode();
      }
    });
    view = finder.findRequiredView(source, R.id.imageview_icon_edit_profile, "field 'imageViewIconEditProfile'");
    target.imageViewIconEditProfile = finder.castView(view, R.id.imageview_icon_edit_profile, "field 'imageViewIconEditProfile'");
  }

  /**
   * Clears the same twelve fields that bind sets, so the target no longer holds its views; any
   * field read after this is null.
   */
  @Override public void unbind(T target) {
    target.toolbarTitle = null;
    target.toolbarLink = null;
    target.loadingOverlay = null;
    target.drawerLayout = null;
    target.toolbar = null;
    target.mainLayoutBlock = null;
    target.progressBar = null;
    target.imageProfile = null;
    target.textProfileTitle = null;
    target.sidebarCreditRemain = null;
    target.sidebarReferenceCode = null;
    target.imageViewIconEditProfile = null;
  }
}

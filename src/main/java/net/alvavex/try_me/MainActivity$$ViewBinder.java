package net.alvavex.try_me;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Binds each annotated MainActivity field to its view in the given source. The reference code view
 * also gets its click handler.
 */
public class MainActivity$$ViewBinder<T extends net.alvavex.try_me.MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the layout has no view with this id, so every bound id must
    // exist in activity_main.
    view = finder.findRequiredView(source, R.id.toolbar_title, "field 'toolbarTitle'");
    target.toolbarTitle = (TextView) finder.castView(view, R.id.toolbar_title, "field 'toolbarTitle'");
    view = finder.findRequiredView(source, R.id.toolbar_right_link, "field 'toolbarLink'");
    target.toolbarLink = (TextView) finder.castView(view, R.id.toolbar_right_link, "field 'toolbarLink'");
    view = finder.findRequiredView(source, R.id.loading_overlay, "field 'loadingOverlay'");
    target.loadingOverlay = (RelativeLayout) finder.castView(view, R.id.loading_overlay, "field 'loadingOverlay'");
    view = finder.findRequiredView(source, R.id.navigation_drawer, "field 'drawerLayout'");
    target.drawerLayout = (DrawerLayout) finder.castView(view, R.id.navigation_drawer, "field 'drawerLayout'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.main_layout_block, "field 'mainLayoutBlock'");
    target.mainLayoutBlock = (LinearLayout) finder.castView(view, R.id.main_layout_block, "field 'mainLayoutBlock'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.img_profile, "field 'imageProfile'");
    target.imageProfile = (ImageView) finder.castView(view, R.id.img_profile, "field 'imageProfile'");
    view = finder.findRequiredView(source, R.id.text_profile_title, "field 'textProfileTitle'");
    target.textProfileTitle = (TextView) finder.castView(view, R.id.text_profile_title, "field 'textProfileTitle'");
    view = finder.findRequiredView(source, R.id.sidebar_credit_remain, "field 'sidebarCreditRemain'");
    target.sidebarCreditRemain = (TextView) finder.castView(view, R.id.sidebar_credit_remain, "field 'sidebarCreditRemain'");
    view = finder.findRequiredView(source, R.id.sidebar_reference_code, "field 'sidebarReferenceCode' and method 'onClickReferenceCode'");
    target.sidebarReferenceCode = (TextView) finder.castView(view, R.id.sidebar_reference_code, "field 'sidebarReferenceCode'");
    // The debouncing listener drops a second click that arrives before the first has been handled,
    // so the share dialog opens once per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickReferenceCode();
      }
    });
    view = finder.findRequiredView(source, R.id.imageview_icon_edit_profile, "field 'imageViewIconEditProfile'");
    target.imageViewIconEditProfile = (ImageView) finder.castView(view, R.id.imageview_icon_edit_profile, "field 'imageViewIconEditProfile'");
  }

  /**
   * Clears every bound field; using these views after unbind throws NullPointerException.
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

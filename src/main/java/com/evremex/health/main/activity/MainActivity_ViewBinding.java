/*
 * Butter Knife binding for MainActivity: it assigns the header text view, the pager and the tab
 * layout, and sends header clicks to onClick through a debouncing listener. unbind nulls those
 * fields and detaches the click listener, and calling it a second time throws.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.widget.NoScrollViewPager;
import com.evremex.health.main.widget.tablayout.TabLayout;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Kept separately so unbind can remove the click listener even after the activity's own field is
   * cleared.
   */
  private View currentUserView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_current_user, "field 'tvCurrentUser' and method 'onClick'");
    target.tvCurrentUser = Utils.castView(view, R.id.tv_current_user, "field 'tvCurrentUser'", TextView.class);
    currentUserView = view;
    // DebouncingOnClickListener drops a click that quickly follows another, so a fast double tap
    // does not open the user list twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick();
      }
    });
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", NoScrollViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCurrentUser = null;
    target.viewPager = null;
    target.tabLayout = null;

    // The listener is cleared here, because it holds the activity captured in the constructor.
    currentUserView.setOnClickListener(null);
    currentUserView = null;
  }
}

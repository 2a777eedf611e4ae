/*
 * Connects QuickGuideActivity's annotated fields and click method to the views of its layout. The
 * constructor looks up the pager and both buttons in source and assigns them to the target. It
 * routes clicks on btnNext and btnSkip through debouncing listeners to onViewClicked, which
 * branches on the view id. unbind reverses this once by clearing the fields and listeners; a
 * second call throws IllegalStateException.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class QuickGuideActivity_ViewBinding implements Unbinder {
  private QuickGuideActivity target;

  /**
   * Kept so unbind can still detach the click listener after the target's field has been cleared.
   */
  private View viewBtnNext;

  private View viewBtnSkip;

  public QuickGuideActivity_ViewBinding(final QuickGuideActivity target, View source) {
    this.target = target;

    View view;
    target.vpQuickGuide = Utils.findRequiredViewAsType(source, R.id.vpQuickGuide, "field 'vpQuickGuide'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'onViewClicked'");
    target.btnNext = Utils.castView(view, R.id.btnNext, "field 'btnNext'", Button.class);
    viewBtnNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSkip, "field 'btnSkip' and method 'onViewClicked'");
    target.btnSkip = Utils.castView(view, R.id.btnSkip, "field 'btnSkip'", Button.class);
    viewBtnSkip = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    QuickGuideActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vpQuickGuide = null;
    target.btnNext = null;
    target.btnSkip = null;

    // Listeners are removed before the references are dropped, so the buttons no longer call into
    // a released activity.
    viewBtnNext.setOnClickListener(null);
    viewBtnNext = null;
    viewBtnSkip.setOnClickListener(null);
    viewBtnSkip = null;
  }
}

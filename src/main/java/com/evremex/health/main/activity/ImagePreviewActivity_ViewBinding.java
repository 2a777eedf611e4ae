/*
 * Butter Knife view binding for ImagePreviewActivity: the constructor looks up the image pager,
 * the pull-back layout and the empty-state layout in the source view and stores them in the
 * activity's fields, and unbind clears those fields again. Each lookup throws if the id is absent
 * or the view has a different type.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.widget.PullBackLayout;

public class ImagePreviewActivity_ViewBinding implements Unbinder {
  private ImagePreviewActivity target;

  public ImagePreviewActivity_ViewBinding(ImagePreviewActivity target, View source) {
    this.target = target;

    target.imagePreviewPager = Utils.findRequiredViewAsType(source, R.id.image_preview_pager, "field 'imagePreviewPager'", ViewPager.class);
    target.pullBackLayout = Utils.findRequiredViewAsType(source, R.id.pull_back_layout, "field 'pullBackLayout'", PullBackLayout.class);
    target.imageNone = Utils.findRequiredViewAsType(source, R.id.image_none, "field 'imageNone'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ImagePreviewActivity target = this.target;
    // A second unbind call fails here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagePreviewPager = null;
    target.pullBackLayout = null;
    target.imageNone = null;
  }
}

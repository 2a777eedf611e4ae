/*
 * Binds a FeedbackAdapter.ViewHolder by finding the row container, icon, content and received-time
 * text views and the divider in the inflated row. The ids differ from the report row, for example
 * feedback_content backs tvContent, and unbind clears every field.
 */
package com.evremex.health.main.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class FeedbackAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FeedbackAdapter.ViewHolder target;

  public FeedbackAdapter$ViewHolder_ViewBinding(FeedbackAdapter.ViewHolder target, View source) {
    this.target = target;

    target.layoutFeedbackItem = Utils.findRequiredViewAsType(source, R.id.layout_feedback_item, "field 'layoutFeedbackItem'", LinearLayout.class);
    target.imgFeedback = Utils.findRequiredViewAsType(source, R.id.img_feedback, "field 'imgFeedback'", ImageView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.feedback_content, "field 'tvContent'", TextView.class);
    target.tvReceivedTime = Utils.findRequiredViewAsType(source, R.id.feedback_received_time, "field 'tvReceivedTime'", TextView.class);
    // findRequiredView returns an untyped View, which matches the holder's bottomDivider field.
    target.bottomDivider = Utils.findRequiredView(source, R.id.feedback_bottom_divider, "field 'bottomDivider'");
  }

  @Override
  public void unbind() {
    FeedbackAdapter.ViewHolder target = this.target;
    // Once unbind has nulled target, a further call throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutFeedbackItem = null;
    target.imgFeedback = null;
    target.tvContent = null;
    target.tvReceivedTime = null;
    target.bottomDivider = null;
  }
}

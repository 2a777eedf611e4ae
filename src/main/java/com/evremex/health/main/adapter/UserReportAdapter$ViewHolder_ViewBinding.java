/*
 * Binds the five views of a report row to the holder's fields by resource id and clears them on
 * unbind; each instance serves one holder and can be unbound only once.
 */
package com.evremex.health.main.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class UserReportAdapter$ViewHolder_ViewBinding implements Unbinder {
  private UserReportAdapter.ViewHolder target;

  public UserReportAdapter$ViewHolder_ViewBinding(UserReportAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.layoutUserReport = Utils.findRequiredViewAsType(source, R.id.layout_user_report, "field 'layoutUserReport'", LinearLayout.class);
    target.imgReport = Utils.findRequiredViewAsType(source, R.id.img_report, "field 'imgReport'", ImageView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.tvReceivedTime = Utils.findRequiredViewAsType(source, R.id.tv_received_time, "field 'tvReceivedTime'", TextView.class);
    // The divider is bound as a plain View, so a view of any type at that id is accepted; a
    // missing id still throws.
    target.bottomDivider = Utils.findRequiredView(source, R.id.bottom_divider, "field 'bottomDivider'");
  }

  @Override
  public void unbind() {
    UserReportAdapter.ViewHolder target = this.target;
    // Calling unbind twice throws here because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields releases the holder's references to the row's views.
    target.layoutUserReport = null;
    target.imgReport = null;
    target.tvContent = null;
    target.tvReceivedTime = null;
    target.bottomDivider = null;
  }
}

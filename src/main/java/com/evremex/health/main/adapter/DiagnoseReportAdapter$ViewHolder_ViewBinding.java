/*
 * Binds a DiagnoseReportAdapter.ViewHolder. The constructor finds the clickable row container, the
 * read-state icon, the content and received-time text views and the divider in the inflated row,
 * and unbind sets each field back to null.
 */
package com.evremex.health.main.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

public class DiagnoseReportAdapter$ViewHolder_ViewBinding implements Unbinder {
  private DiagnoseReportAdapter.ViewHolder target;

  public DiagnoseReportAdapter$ViewHolder_ViewBinding(DiagnoseReportAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.layoutDiagnoseReport = Utils.findRequiredViewAsType(source, R.id.layout_diagnose_report, "field 'layoutDiagnoseReport'", LinearLayout.class);
    target.imgReport = Utils.findRequiredViewAsType(source, R.id.img_report, "field 'imgReport'", ImageView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.tvReceivedTime = Utils.findRequiredViewAsType(source, R.id.tv_received_time, "field 'tvReceivedTime'", TextView.class);
    // The divider uses findRequiredView without a class check because the holder keeps it as a
    // plain View.
    target.bottomDivider = Utils.findRequiredView(source, R.id.bottom_divider, "field 'bottomDivider'");
  }

  @Override
  public void unbind() {
    DiagnoseReportAdapter.ViewHolder target = this.target;
    // Clearing twice throws, since the first unbind already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutDiagnoseReport = null;
    target.imgReport = null;
    target.tvContent = null;
    target.tvReceivedTime = null;
    target.bottomDivider = null;
  }
}

package com.evremex.health.main.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;

/**
 * Binds the five views of a result card into the holder and clears them on unbind.
 */
public class ResultAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ResultAdapter.ViewHolder target;

  public ResultAdapter$ViewHolder_ViewBinding(ResultAdapter.ViewHolder target, View source) {
    this.target = target;

    // The left card is a plain View, so it is looked up without a class check.
    target.viewLeftCard = Utils.findRequiredView(source, R.id.result_left_card, "field 'viewLeftCard'");
    // Typed lookups throw if the row lacks the id or the view has another class.
    target.imgResultIcon = Utils.findRequiredViewAsType(source, R.id.img_result_icon, "field 'imgResultIcon'", ImageView.class);
    target.tvResultTitle = Utils.findRequiredViewAsType(source, R.id.tv_result_title, "field 'tvResultTitle'", TextView.class);
    target.tvResultDesc = Utils.findRequiredViewAsType(source, R.id.tv_result_desc, "field 'tvResultDesc'", TextView.class);
    target.tvResultDiagnose = Utils.findRequiredViewAsType(source, R.id.tv_result_diagnose, "field 'tvResultDiagnose'", TextView.class);
  }

  @Override
  public void unbind() {
    ResultAdapter.ViewHolder target = this.target;
    // Unbinding works once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewLeftCard = null;
    target.imgResultIcon = null;
    target.tvResultTitle = null;
    target.tvResultDesc = null;
    target.tvResultDiagnose = null;
  }
}

/*
 * Assigns ReplayLung8KActivity's six view fields from the views with matching ids in source; each
 * lookup throws if the view is missing or has another type. unbind clears the same fields once and
 * throws IllegalStateException if called again. No click listeners are attached, so unbind has
 * nothing else to release.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.view.WaveLineView;

public class ReplayLung8KActivity_ViewBinding implements Unbinder {
  private ReplayLung8KActivity target;

  public ReplayLung8KActivity_ViewBinding(ReplayLung8KActivity target, View source) {
    this.target = target;

    target.tvToolbar = Utils.findRequiredViewAsType(source, R.id.tvToolbar, "field 'tvToolbar'", TextView.class);
    target.tvTitleCollectTime = Utils.findRequiredViewAsType(source, R.id.tvTitleCollectTime, "field 'tvTitleCollectTime'", TextView.class);
    // The field viewPCG is bound to id viewWaveLinePCG, and seekbar is bound to
    // seekbarCollectResult; renaming either id means changing both places.
    target.viewPCG = Utils.findRequiredViewAsType(source, R.id.viewWaveLinePCG, "field 'viewPCG'", WaveLineView.class);
    target.seekbar = Utils.findRequiredViewAsType(source, R.id.seekbarCollectResult, "field 'seekbar'", SeekBar.class);
    target.tvTimeRange = Utils.findRequiredViewAsType(source, R.id.tvTimeRange, "field 'tvTimeRange'", TextView.class);
    target.tvTimeTotal = Utils.findRequiredViewAsType(source, R.id.tvTimeTotal, "field 'tvTimeTotal'", TextView.class);
  }

  @Override
  public void unbind() {
    ReplayLung8KActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvToolbar = null;
    target.tvTitleCollectTime = null;
    target.viewPCG = null;
    target.seekbar = null;
    target.tvTimeRange = null;
    target.tvTimeTotal = null;
  }
}

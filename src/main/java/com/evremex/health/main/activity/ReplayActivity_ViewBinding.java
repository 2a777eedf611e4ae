/*
 * Connects ReplayActivity's view fields and its onViewClicked handler to the views found in
 * source. The constructor resolves eleven fields by id and type. It attaches debouncing click
 * listeners to the play button and to the share and delete layouts; all of them call the same
 * onViewClicked, so the target must branch on the clicked view's id. unbind may run only once: it
 * nulls the fields, removes the three listeners and drops the stored views, and a repeated call
 * throws IllegalStateException.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.view.WaveLineView;

public class ReplayActivity_ViewBinding implements Unbinder {
  private ReplayActivity target;

  /**
   * The three stored views exist only so unbind can remove their listeners; share and delete have
   * no target field, so these references are the only handle on them.
   */
  private View viewBtnPlayPcg;

  private View viewLayoutDelete;

  private View viewLayoutShare;

  public ReplayActivity_ViewBinding(final ReplayActivity target, View source) {
    this.target = target;

    View view;
    // The field tvCollectTime is bound to the view with id tvTitleCollectTime; the field name and
    // the id differ, so renaming one does not rename the other.
    target.tvCollectTime = Utils.findRequiredViewAsType(source, R.id.tvTitleCollectTime, "field 'tvCollectTime'", TextView.class);
    target.tvHr = Utils.findRequiredViewAsType(source, R.id.tvHr, "field 'tvHr'", TextView.class);
    target.viewWaveLinePCG = Utils.findRequiredViewAsType(source, R.id.viewWaveLinePCG, "field 'viewWaveLinePCG'", WaveLineView.class);
    target.viewWaveLineECG = Utils.findRequiredViewAsType(source, R.id.viewWaveLineECG, "field 'viewWaveLineECG'", WaveLineView.class);
    target.seekbarCollectResult = Utils.findRequiredViewAsType(source, R.id.seekbarCollectResult, "field 'seekbarCollectResult'", SeekBar.class);
    target.tvTimeRange = Utils.findRequiredViewAsType(source, R.id.tvTimeRange, "field 'tvTimeRange'", TextView.class);
    target.rvCollectResult = Utils.findRequiredViewAsType(source, R.id.rvCollectResult, "field 'rvCollectResult'", RecyclerView.class);
    // Looked up without a type first because the same view is both cast into btnPlayPcg and given
    // a click listener; the cast fails with an exception if the view is not an ImageView.
    view = Utils.findRequiredView(source, R.id.btnPlayPcg, "field 'btnPlayPcg' and method 'onViewClicked'");
    target.btnPlayPcg = Utils.castView(view, R.id.btnPlayPcg, "field 'btnPlayPcg'", ImageView.class);
    viewBtnPlayPcg = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.tvTimeTotal = Utils.findRequiredViewAsType(source, R.id.tvTimeTotal, "field 'tvTimeTotal'", TextView.class);
    target.tvWaveLineSize = Utils.findRequiredViewAsType(source, R.id.tvWaveLineSize, "field 'tvWaveLineSize'", TextView.class);
    target.tvFeedback = Utils.findRequiredViewAsType(source, R.id.tvFeedback, "field 'tvFeedback'", TextView.class);
    // Only the click method is wired here; the share layout is not stored on the target.
    view = Utils.findRequiredView(source, R.id.layoutShare, "method 'onViewClicked'");
    viewLayoutShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.layoutDelete, "method 'onViewClicked'");
    viewLayoutDelete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    ReplayActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCollectTime = null;
    target.tvHr = null;
    target.viewWaveLinePCG = null;
    target.viewWaveLineECG = null;
    target.seekbarCollectResult = null;
    target.tvTimeRange = null;
    target.rvCollectResult = null;
    target.btnPlayPcg = null;
    target.tvTimeTotal = null;
    target.tvWaveLineSize = null;
    target.tvFeedback = null;

    // Listeners are cleared before the references are dropped, so none of the three views can call
    // back into a released activity.
    viewBtnPlayPcg.setOnClickListener(null);
    viewBtnPlayPcg = null;
    viewLayoutShare.setOnClickListener(null);
    viewLayoutShare = null;
    viewLayoutDelete.setOnClickListener(null);
    viewLayoutDelete = null;
  }
}

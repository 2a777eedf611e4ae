/*
 * ButterKnife binder for BleCollectLoopActivity. The constructor finds the headline and heart-rate
 * text views, the waveform view and two buttons in the source view by id, and stores them in the
 * activity's fields. It gives both buttons a debouncing click listener that passes the clicked
 * view to onViewClicked(View), so one handler tells the buttons apart by view. unbind reverses
 * this by nulling the fields and removing the listeners, and it can run only once.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.view.WaveformView;

public class BleCollectLoopActivity_ViewBinding implements Unbinder {
  private BleCollectLoopActivity target;

  private View viewBtnGain;

  private View viewBtnFinish;

  public BleCollectLoopActivity_ViewBinding(final BleCollectLoopActivity target, View source) {
    this.target = target;

    View view;
    target.tvHeadline = Utils.findRequiredViewAsType(source, R.id.tv_headline, "field 'tvHeadline'", TextView.class);
    target.tvHeartRate = Utils.findRequiredViewAsType(source, R.id.tv_heart_rate, "field 'tvHeartRate'", TextView.class);
    target.viewWaveform = Utils.findRequiredViewAsType(source, R.id.view_waveform, "field 'viewWaveform'", WaveformView.class);
    // Each button is also kept in a field of this binder, so unbind can still detach its listener
    // after the activity's own field has been cleared.
    view = Utils.findRequiredView(source, R.id.btn_gain, "field 'btnGain' and method 'onViewClicked'");
    target.btnGain = Utils.castView(view, R.id.btn_gain, "field 'btnGain'", Button.class);
    viewBtnGain = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_finish, "field 'btnFinish' and method 'onViewClicked'");
    target.btnFinish = Utils.castView(view, R.id.btn_finish, "field 'btnFinish'", Button.class);
    viewBtnFinish = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    BleCollectLoopActivity target = this.target;
    // this.target doubles as the bound flag and is nulled before anything else, so a repeated
    // unbind fails here instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvHeadline = null;
    target.tvHeartRate = null;
    target.viewWaveform = null;
    target.btnGain = null;
    target.btnFinish = null;

    viewBtnGain.setOnClickListener(null);
    viewBtnGain = null;
    viewBtnFinish.setOnClickListener(null);
    viewBtnFinish = null;
  }
}

/*
 * ButterKnife binder for BoCollectActivity. It fills the toolbar title, device status, SpO2,
 * pulse-rate and perfusion text views and the wave-line view from the source view by id. It also
 * wires the toolbar back button to the no-argument onViewClicked through a debouncing listener.
 * unbind clears those fields and removes the listener, and it can run only once.
 */
package com.evremex.health.main.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.view.WaveLineView;

public class BoCollectActivity_ViewBinding implements Unbinder {
  private BoCollectActivity target;

  private View viewIbToolbar;

  public BoCollectActivity_ViewBinding(final BoCollectActivity target, View source) {
    this.target = target;

    View view;
    target.tvToolbar = Utils.findRequiredViewAsType(source, R.id.tv_toolbar, "field 'tvToolbar'", TextView.class);
    target.tvBoDeviceStatus = Utils.findRequiredViewAsType(source, R.id.tv_bo_device_status, "field 'tvBoDeviceStatus'", TextView.class);
    target.tvBoSao2 = Utils.findRequiredViewAsType(source, R.id.tv_bo_sao2, "field 'tvBoSao2'", TextView.class);
    target.tvBoPulseRate = Utils.findRequiredViewAsType(source, R.id.tv_bo_pulse_rate, "field 'tvBoPulseRate'", TextView.class);
    target.tvBoPerfusionIndex = Utils.findRequiredViewAsType(source, R.id.tv_bo_perfusion_index, "field 'tvBoPerfusionIndex'", TextView.class);
    target.waveLineBo = Utils.findRequiredViewAsType(source, R.id.wave_line_bo, "field 'waveLineBo'", WaveLineView.class);
    // The toolbar button has no field on the activity. This binder keeps its view only so unbind
    // can take the listener off again.
    view = Utils.findRequiredView(source, R.id.ib_toolbar, "method 'onViewClicked'");
    viewIbToolbar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    BoCollectActivity target = this.target;
    // A second unbind finds target null and throws here instead of clearing the views twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvToolbar = null;
    target.tvBoDeviceStatus = null;
    target.tvBoSao2 = null;
    target.tvBoPulseRate = null;
    target.tvBoPerfusionIndex = null;
    target.waveLineBo = null;

    viewIbToolbar.setOnClickListener(null);
    viewIbToolbar = null;
  }
}

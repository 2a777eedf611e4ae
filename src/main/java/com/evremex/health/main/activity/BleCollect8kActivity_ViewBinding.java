/*
 * Binds the 8k collection screen's headline, heart-rate text, waveform view and two buttons into
 * the activity and sends clicks on the gain and finish buttons to onViewClicked with the clicked
 * view. Both buttons are kept privately so unbind can detach their listeners. unbind clears the
 * activity's fields and listeners, and a second call throws.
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

public class BleCollect8kActivity_ViewBinding implements Unbinder {
    private BleCollect8kActivity target;

    private View btnGainView;
    private View btnFinishView;

    public BleCollect8kActivity_ViewBinding(BleCollect8kActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from source or the view is not of the given
        // class, so a layout change fails here at bind time.
        target.tvHeadline = Utils.findRequiredViewAsType(source, R.id.tv_ble_collect_8k_headline, "field 'tvHeadline'", TextView.class);
        target.tvHeartRate = Utils.findRequiredViewAsType(source, R.id.tv_ble_collect_8k_bhr, "field 'tvHeartRate'", TextView.class);
        // The cast requires the layout's view under this id to be a WaveformView or a subclass of
        // it.
        target.viewWaveform = Utils.findRequiredViewAsType(source, R.id.view_waveform_8k, "field 'viewWaveform'", WaveformView.class);
        View view = Utils.findRequiredView(source, R.id.btn_ble_collect_8k_gain, "field 'btnGain' and method 'onViewClicked'");
        target.btnGain = Utils.castView(view, R.id.btn_ble_collect_8k_gain, "field 'btnGain'", Button.class);
        btnGainView = view;
        // Debouncing keeps a fast double tap from calling onViewClicked twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_ble_collect_finish, "field 'btnFinish' and method 'onViewClicked'");
        target.btnFinish = Utils.castView(view, R.id.btn_ble_collect_finish, "field 'btnFinish'", Button.class);
        btnFinishView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    public void unbind() {
        BleCollect8kActivity target = this.target;
        // Calling unbind a second time lands here, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvHeadline = null;
        target.tvHeartRate = null;
        target.viewWaveform = null;
        target.btnGain = null;
        target.btnFinish = null;

        // Removing the listeners drops their reference to the activity held by the views.
        btnGainView.setOnClickListener(null);
        btnGainView = null;
        btnFinishView.setOnClickListener(null);
        btnFinishView = null;
    }
}

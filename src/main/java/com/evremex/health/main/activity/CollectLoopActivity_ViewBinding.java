/*
 * Connects the CollectLoopActivity layout to the activity. Five display views are assigned to
 * fields, and the gain and finish buttons get both fields and debouncing listeners that call
 * onViewClicked. unbind reverses this by nulling every bound field and removing both listeners.
 * Calling it twice throws IllegalStateException, because the first call nulls target.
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

public class CollectLoopActivity_ViewBinding implements Unbinder {

    private CollectLoopActivity target;

    /**
     * These keep the button views after construction so unbind can still remove their listeners
     * after the target's button fields are nulled.
     */
    private View finishButtonView, gainButtonView;

    public CollectLoopActivity_ViewBinding(final CollectLoopActivity target, View source){
        this.target = target;
        // A missing view or one of the wrong type throws here with the field name in the message,
        // rather than leaving a null field.
        target.tvHeadline = Utils.findRequiredViewAsType(source, R.id.tv_headline, "field 'tvHeadline'", TextView.class);
        target.tvHrWarning = Utils.findRequiredViewAsType(source, R.id.tv_HR_warning, "field 'tvHrWarning'", TextView.class);
        target.tvHeartRate = Utils.findRequiredViewAsType(source, R.id.tv_heart_rate, "field 'tvHeartRate'", TextView.class);
        target.tvBodyTemp = Utils.findRequiredViewAsType(source, R.id.tv_body_temp, "field 'tvBodyTemp'", TextView.class);
        target.viewWaveform = Utils.findRequiredViewAsType(source, R.id.view_waveform, "field 'viewWaveform'", WaveformView.class);

        View viewbtnGain;
        viewbtnGain = Utils.findRequiredView(source, R.id.btn_gain, "field 'btnGain' and method 'onViewClicked'");
        target.btnGain = Utils.castView(viewbtnGain, R.id.btn_gain, "field 'btnGain'", Button.class);
        gainButtonView = viewbtnGain;
        // Both buttons call the same onViewClicked, so the activity must tell them apart from the
        // clicked View it receives.
        viewbtnGain.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });

        View viewbtnFinish;
        viewbtnFinish = Utils.findRequiredView(source, R.id.btn_finish, "field 'btnFinish' and method 'onViewClicked'");
        target.btnFinish = Utils.castView(viewbtnFinish, R.id.btn_finish, "field 'btnFinish'", Button.class);
        finishButtonView = viewbtnFinish;
        viewbtnFinish.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
    }

    @Override
    public void unbind(){
        // Copying target into a local lets this.target be cleared first. A repeated call then
        // stops at the null check instead of failing on the already-nulled button views.
        CollectLoopActivity target = this.target;
        if(target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvHeadline = null;
        target.tvHrWarning = null;
        target.tvHeartRate = null;
        target.tvBodyTemp = null;
        target.viewWaveform = null;
        target.btnGain = null;
        target.btnFinish = null;

        // Removing the listeners matters because each anonymous listener holds target.
        gainButtonView.setOnClickListener(null);
        gainButtonView = null;
        finishButtonView.setOnClickListener(null);
        finishButtonView = null;
    }
}

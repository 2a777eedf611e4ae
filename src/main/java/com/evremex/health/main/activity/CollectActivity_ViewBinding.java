/*
 * Binds CollectActivity's views and listeners for ButterKnife. The constructor looks up each
 * required view in source by id and casts it into the matching field of target. It also attaches
 * listeners that forward clicks, long clicks and touches to the activity's handler methods. The
 * two views that carry listeners are kept so unbind can detach them later; unbind clears the
 * target's fields and listeners and may run only once.
 */
package com.evremex.health.main.activity;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.evremex.health.main.view.TimerButton;
import com.evremex.health.main.view.WaveformView;

public class CollectActivity_ViewBinding implements Unbinder {
    private CollectActivity target;
    /**
     * Kept only so unbind can remove the listeners attached in the constructor.
     */
    private View timerBtnView;
    private View btnGainView;

    @SuppressLint("ClickableViewAccessibility")
    public CollectActivity_ViewBinding(final CollectActivity target, View source) {
        this.target = target;

        View view;
        target.tvCollectHeadline = Utils.findRequiredViewAsType(source, R.id.tv_collect_headline, "field 'tvCollectHeadline'", TextView.class);
        target.tvCollectHr = Utils.findRequiredViewAsType(source, R.id.tv_collect_hr, "field 'tvCollectHr'", TextView.class);
        target.viewWaveform = Utils.findRequiredViewAsType(source, R.id.view_waveform, "field 'viewWaveform'", WaveformView.class);
        // One lookup serves the field and three listeners; a missing view fails immediately with
        // this description.
        view = Utils.findRequiredView(source, R.id.timerBtn, "field 'timerBtn', method 'onViewClicked', method 'onViewLongClicked', and method 'onTimerButtonTouched'");
        target.timerBtn = Utils.castView(view, R.id.timerBtn, "field 'timerBtn'", TimerButton.class);
        timerBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The activity's return value decides whether the long press is consumed;
                // returning true also suppresses the ordinary click that would follow it.
                return target.onViewLongClicked();
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true from the activity consumes the touch, which keeps the click and
                // long-click listeners above from seeing that gesture.
                return target.onTimerButtonTouched(event);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_gain, "field 'btnGain' and method 'onClick'");
        target.btnGain = Utils.castView(view, R.id.btn_gain, "field 'btnGain'", Button.class);
        btnGainView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        CollectActivity target = this.target;
        // A second unbind call throws, because target is set to null on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvCollectHeadline = null;
        target.tvCollectHr = null;
        target.viewWaveform = null;
        target.timerBtn = null;
        target.btnGain = null;

        timerBtnView.setOnClickListener(null);
        timerBtnView.setOnLongClickListener(null);
        timerBtnView.setOnTouchListener(null);
        timerBtnView = null;
        btnGainView.setOnClickListener(null);
        btnGainView = null;
    }
}

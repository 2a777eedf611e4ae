/*
 * Binds the collection screen's headline, heart-rate text, waveform view, gain button and timer
 * button into the activity. The gain button gets a debounced click that passes the view to
 * onViewClicked. The timer button gets three listeners: a debounced click calling the no-argument
 * onViewClicked, a long click, and a touch listener that forwards each MotionEvent to
 * onTimerButtonTouched. unbind clears the fields and all four listeners, and a second call throws.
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

public class BleCollectActivity_ViewBinding implements Unbinder {
    private BleCollectActivity target;

    private View btnGainView;
    private View timerBtnView;

    /**
     * The lint check silenced here concerns setting an OnTouchListener on a clickable view, which
     * happens below for the timer button.
     */
    @SuppressLint("ClickableViewAccessibility")
    public BleCollectActivity_ViewBinding(BleCollectActivity target, View source) {
        this.target = target;

        target.tvHeadline = Utils.findRequiredViewAsType(source, R.id.tv_ble_collect_headline, "field 'tvHeadline'", TextView.class);
        target.tvHeartRate = Utils.findRequiredViewAsType(source, R.id.tv_ble_collect_bhr, "field 'tvHeartRate'", TextView.class);
        target.viewWaveform = Utils.findRequiredViewAsType(source, R.id.view_waveform, "field 'viewWaveform'", WaveformView.class);
        View view = Utils.findRequiredView(source, R.id.btn_ble_collect_gain, "field 'btnGain' and method 'onViewClicked'");
        target.btnGain = Utils.castView(view, R.id.btn_ble_collect_gain, "field 'btnGain'", Button.class);
        btnGainView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // One lookup serves the field and all three handlers, so the same view carries every
        // listener.
        view = Utils.findRequiredView(source, R.id.btn_ble_collect_start, "field 'timerBtn', method 'onViewClicked', method 'onViewLongClicked', and method 'onTimerButtonTouched'");
        target.timerBtn = Utils.castView(view, R.id.btn_ble_collect_start, "field 'timerBtn'", TimerButton.class);
        timerBtnView = view;
        // This click calls the overload with no argument, unlike the gain button, which passes the
        // view.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
        // The value from onViewLongClicked goes back to Android: true consumes the long press, and
        // false lets Android treat the press as not handled by this listener.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.onViewLongClicked();
            }
        });
        // The touch listener sees each event before the view's own handling; when
        // onTimerButtonTouched returns true the view does not process that event, so the click and
        // long-click listeners above fire only for presses where it returns false.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onTimerButtonTouched(event);
            }
        });
    }

    @Override
    public void unbind() {
        BleCollectActivity target = this.target;
        // Calling unbind a second time lands here, because the first call nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvHeadline = null;
        target.tvHeartRate = null;
        target.viewWaveform = null;
        target.btnGain = null;
        target.timerBtn = null;

        btnGainView.setOnClickListener(null);
        btnGainView = null;
        // All three timer-button listeners are removed because each anonymous listener holds the
        // activity.
        timerBtnView.setOnClickListener(null);
        timerBtnView.setOnLongClickListener(null);
        timerBtnView.setOnTouchListener(null);
        timerBtnView = null;
    }
}

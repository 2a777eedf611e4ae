/*
 * Binds the lung-collection screen's views to the activity's fields and routes clicks, long clicks
 * and touches on its two buttons back to the activity's handler methods. The constructor must run
 * after the layout is inflated, because each required lookup throws when a view id is missing.
 * unbind() reverses both the fields and the listeners, and it may run only once.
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
import com.evremex.health.main.view.WaveLineView;

/**
 * Wires CollectLungActivity's view fields and listeners to the inflated layout; unbind() undoes
 * both.
 */
public class CollectLungActivity_ViewBinding implements Unbinder {
    private CollectLungActivity target;
    /**
     * Kept so that unbind() can still detach their listeners after the target's fields are
     * cleared.
     */
    private View btnGainView;
    /**
     * The timer button's view carries three listeners, so all three are removed through it in
     * unbind().
     */
    private View timerBtnView;

    @SuppressLint("ClickableViewAccessibility")
    public CollectLungActivity_ViewBinding(final CollectLungActivity target, View source) {
        this.target = target;

        // Reused for both buttons: it holds the raw View long enough to attach listeners, while
        // castView narrows the same view into the target's field.
        View view;
        target.tvToolbar = Utils.findRequiredViewAsType(source, R.id.tv_toolbar, "field 'tvToolbar'", TextView.class);
        target.tvCollectHeadline = Utils.findRequiredViewAsType(source, R.id.tv_collect_headline, "field 'tvCollectHeadline'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_gain, "field 'btnGain' and method 'onClick'");
        target.btnGain = Utils.castView(view, R.id.btn_gain, "field 'btnGain'", Button.class);
        btnGainView = view;
        // DebouncingOnClickListener drops clicks that follow the first one too quickly, so rapid
        // repeat taps on gain reach onClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.waveLineView = Utils.findRequiredViewAsType(source, R.id.wave_line_view, "field 'waveLineView'", WaveLineView.class);
        view = Utils.findRequiredView(source, R.id.timer_btn, "field 'timerBtn', method 'onViewClicked', method 'onViewLongClicked', and method 'onTimerButtonTouched'");
        target.timerBtn = Utils.castView(view, R.id.timer_btn, "field 'timerBtn'", TimerButton.class);
        timerBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
        // The boolean is passed back unchanged. If onViewLongClicked returns true, the long press
        // is consumed, and Android then does not fire the click that would follow it.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.onViewLongClicked();
            }
        });
        // The touch listener sees each event before the view's own handling. Whenever
        // onTimerButtonTouched returns true, the view never gets that event, so the click and
        // long-click listeners above do not fire for that gesture.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onTimerButtonTouched(event);
            }
        });
        target.tvCollectLungBodyTemp = Utils.findRequiredViewAsType(source, R.id.tv_collect_lung_body_temp, "field 'tvCollectLungBodyTemp'", TextView.class);
    }

    @Override
    public void unbind() {
        CollectLungActivity target = this.target;
        // A second unbind() fails here instead of touching the views twice. target is nulled right
        // after this check so that the check holds next time.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvToolbar = null;
        target.tvCollectHeadline = null;
        target.btnGain = null;
        target.waveLineView = null;
        target.timerBtn = null;
        target.tvCollectLungBodyTemp = null;

        // Listeners are removed through the kept views because the target's fields were just
        // nulled. Removing them drops the anonymous listeners' hold on the activity.
        btnGainView.setOnClickListener(null);
        btnGainView = null;
        timerBtnView.setOnClickListener(null);
        timerBtnView.setOnLongClickListener(null);
        timerBtnView.setOnTouchListener(null);
        timerBtnView = null;
    }
}

/*
 * Binds the views of a CollectCHDActivity layout onto the activity's fields and sends clicks on
 * two views to the activity's onClick. The constructor runs once with the inflated source view.
 * unbind nulls those fields and removes both listeners, and a second unbind throws because the
 * first one cleared target.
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

public class CollectCHDActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, which nulls it and then uses null as its
     * already-cleared flag.
     */
    private CollectCHDActivity target;

    private View collectButtonView;

    private View secondClickView;

    public CollectCHDActivity_ViewBinding(final CollectCHDActivity target, View source) {
        this.target = target;

        View view;
        // Each required lookup throws, naming the field, if the view is missing or of another
        // type, so a layout mismatch fails at bind time.
        target.tvToolbar = Utils.findRequiredViewAsType(source,R.id.tv_toolbar,"field 'tvToolbar'", TextView.class);
        target.tvCollectChdStatus = Utils.findRequiredViewAsType(source, R.id.tv_collect_chd_status, "field 'tvCollectChdStatus'", TextView.class);
        target.tvCollectChdHr = Utils.findRequiredViewAsType(source, R.id.tv_collect_chd_hr, "field 'tvCollectChdHr'", TextView.class);
        target.waveformCollectChd = Utils.findRequiredViewAsType(source, R.id.waveform_collect_chd, "field 'waveformCollectChd'", WaveformView.class);
        view = Utils.findRequiredView(source, R.id.btn_collect_chd, "field 'btnCollectChd' and method 'onClick'");
        target.btnCollectChd = Utils.castView(view, R.id.btn_collect_chd, "field 'btnCollectChd'", Button.class);
        collectButtonView = view;
        // Being a DebouncingOnClickListener, it ignores clicks that arrive before the debounce
        // re-enables.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        target.tvDuration = Utils.findRequiredViewAsType(source, 2131297092, "field 'tvDuration'", TextView.class);
        // This view is bound only for its click and gets no field on the target, so both listeners
        // call one onClick that must tell the views apart from its argument.
        view = Utils.findRequiredView(source, 2131296389, "method 'onClick'");
        secondClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        CollectCHDActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvToolbar = null;
        target.tvCollectChdStatus = null;
        target.tvCollectChdHr = null;
        target.waveformCollectChd = null;
        target.btnCollectChd = null;
        target.tvDuration = null;

        // The listeners capture target, so they are removed along with the saved references.
        collectButtonView.setOnClickListener(null);
        collectButtonView = null;
        secondClickView.setOnClickListener(null);
        secondClickView = null;
    }
}

/*
 * Chart marker that, for a highlighted entry, shows its Y value cut to an integer plus a
 * configurable postfix, drawn centred horizontally above the point.
 */
package com.evremex.health.main.view;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.evremex.health.R;

/**
 * Chart marker that shows the highlighted entry's value followed by a postfix.
 */
public class DashboardMarkerView extends MarkerView {

    private MPPointF offset;

    private String descriptionPostfix;

    private TextView valueText;

    public DashboardMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        valueText = findViewById(R.id.marker_content_text);
    }

    public String getDescriptionPostfix() {
        return descriptionPostfix;
    }

    @Override
    public MPPointF getOffset() {
        if (offset == null) {
            // Computed once on first call and cached, so later size changes don't move it; for a
            // 120×40 marker the offset is (-60, -40).
            offset = new MPPointF(-(getWidth() / 2), -getHeight());
        }

        return offset;
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The cast truncates toward zero: 72.8 with postfix " bpm" shows "72 bpm"; an unset
        // postfix appends "null".
        valueText.setText((int) e.getY() + descriptionPostfix);
        super.refreshContent(e, highlight);
    }

    public void setDescriptionPostfix(String descriptionPostfix) {
        this.descriptionPostfix = descriptionPostfix;
    }
}

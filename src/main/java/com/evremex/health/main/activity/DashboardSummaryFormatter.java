/*
 * Axis value formatter that gives every axis value the same fixed label, whatever the value or
 * axis.
 */
package com.evremex.health.main.activity;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

class DashboardSummaryFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return "test";
    }
}

/*
 * Assigns the dashboard's heart-rate, blood-pressure and blood-sugar LineCharts into the
 * activity's fields once the layout is inflated, and nulls them on unbind. No listeners are
 * attached, so only the target reference needs keeping.
 */
package com.evremex.health.main.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evremex.health.R;
import com.github.mikephil.charting.charts.LineChart;

/**
 * Binds DashboardSummaryActivity's three charts to the inflated layout; unbind() clears them.
 */
public class DashboardSummaryActivity_ViewBinding implements Unbinder {
    private DashboardSummaryActivity target;

    public DashboardSummaryActivity_ViewBinding(DashboardSummaryActivity target, View source) {
        this.target = target;

        target.chartHeartRate = Utils.findRequiredViewAsType(source, R.id.chart_heart_rate, "field 'chartHeartRate'", LineChart.class);
        target.chartBloodPress = Utils.findRequiredViewAsType(source, R.id.chart_blood_press, "field 'chartBloodPress'", LineChart.class);
        target.chartBloodSugar = Utils.findRequiredViewAsType(source, R.id.chart_blood_sugar, "field 'chartBloodSugar'", LineChart.class);
    }

    @Override
    public void unbind() {
        DashboardSummaryActivity target = this.target;
        // unbind() works once. target was nulled on the first call, so a second call throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.chartHeartRate = null;
        target.chartBloodPress = null;
        target.chartBloodSugar = null;
    }
}

/*
 * Draws a filled band behind a line chart between the two limit lines of its left axis, then draws
 * the chart itself over it. With any other number of limit lines it draws as a plain LineChart,
 * and the band color is set through setSafeZoneColor.
 */
package com.evremex.health.main.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;

import java.util.List;

public class WXLimitZoneLineChart extends LineChart {

    protected Paint safeZonePaint;

    public WXLimitZoneLineChart(Context context) {
        super(context);
    }

    public WXLimitZoneLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WXLimitZoneLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        safeZonePaint = new Paint();
        safeZonePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<LimitLine> limitLines = mAxisLeft.getLimitLines();
        // the safe zone is the band between the two limit lines of the left axis
        if (limitLines == null || limitLines.size() != 2) {
            super.onDraw(canvas);
            return;
        }
        Log.d("WXLimitZoneLineChart", "onDraw: limit lines size=" + limitLines.size());
        // Only the y slots matter: the two limit values become pixel y positions, while the band
        // always spans the full content width.
        float[] pts = new float[4];
        LimitLine lower = limitLines.get(0);
        LimitLine upper = limitLines.get(1);
        pts[1] = lower.getLimit();
        pts[3] = upper.getLimit();
        mLeftAxisTransformer.pointValuesToPixel(pts);
        Log.d("WXLimitZoneLineChart",
                "onDraw: drawrect " + mViewPortHandler.contentLeft() + ", " + pts[1] + ", " + mViewPortHandler.contentRight() + ", " + pts[3]);
        // Drawn before super.onDraw so the chart's own content paints over the band.
        canvas.drawRect(mViewPortHandler.contentLeft(), pts[1], mViewPortHandler.contentRight(), pts[3], safeZonePaint);
        super.onDraw(canvas);
    }

    public void setSafeZoneColor(String color) {
        // Color.parseColor takes forms such as "#RRGGBB" and throws IllegalArgumentException on a
        // string it does not recognise.
        safeZonePaint.setColor(Color.parseColor(color));
    }
}

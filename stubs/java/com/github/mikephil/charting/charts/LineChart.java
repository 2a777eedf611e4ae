// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, v3.0.3 API), which the registry does
// not serve: only the members the app calls, under the same names.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A line chart: keeps its LineData and draws each data set as a line with circles at its entries,
 * over the left axis's grid and limit lines, with axis labels from the axes' formatters, the legend
 * and the description.
 */
public class LineChart extends View {

    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected XAxis mXAxis;
    protected Legend mLegend;
    protected Description mDescription;
    protected ViewPortHandler mViewPortHandler;
    protected Transformer mLeftAxisTransformer;
    protected LineData mData;
    protected MarkerView mMarker;
    protected boolean mDrawMarkers = true;
    protected boolean mTouchEnabled = true;
    protected boolean mScaleEnabled = true;

    private float mXChartMin;
    private float mXChartMax;
    private Paint mRenderPaint;
    private Paint mGridPaint;
    private Paint mTextPaint;
    private float mDensity;

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** Creates the components; called once by every constructor. */
    protected void init() {
        mDensity = getResources().getDisplayMetrics().density;
        mAxisLeft = new YAxis();
        mAxisRight = new YAxis();
        mXAxis = new XAxis();
        mLegend = new Legend();
        mDescription = new Description();
        mViewPortHandler = new ViewPortHandler();
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGridPaint = new Paint();
        mGridPaint.setStyle(Paint.Style.STROKE);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(10f * mDensity);
        mTextPaint.setColor(Color.BLACK);
        setWillNotDraw(false);
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    /**
     * The marker is only stored: this stub never draws it, whereas the library draws it over a
     * highlighted entry when markers are enabled.
     */
    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    /**
     * Stored only: this stub handles no touch at all, so taps never highlight entries and pinch
     * never zooms, unlike the library's chart.
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    /** Recomputes the value ranges and the content area from the data and the axes. */
    public void notifyDataSetChanged() {
        calcMinMax();
        calculateOffsets();
    }

    private boolean hasEntries() {
        return mData != null && mData.getEntryCount() > 0;
    }

    private void calcMinMax() {
        boolean has = hasEntries();
        float yMin = has ? mData.getYMin() : 0f;
        float yMax = has ? mData.getYMax() : 1f;
        // The x range always comes from the data, so setAxisMinimum and setAxisMaximum on the x
        // axis have no effect in this stub; the library honours them.
        mXChartMin = has ? mData.getXMin() : 0f;
        mXChartMax = has ? mData.getXMax() : 1f;
        if (mXChartMax <= mXChartMin) {
            mXChartMin -= 0.5f;
            mXChartMax += 0.5f;
        }
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
        mLeftAxisTransformer.prepareMatrixValuePx(mXChartMin, mXChartMax - mXChartMin,
                mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMinimum());
    }

    private void calculateOffsets() {
        float pad = 8f * mDensity;
        float textHeight = mTextPaint.getTextSize();
        float left = pad;
        float right = pad;
        float top = pad;
        float bottom = pad;
        if (mAxisLeft.isEnabled()) {
            left += mTextPaint.measureText(label(mAxisLeft, mAxisLeft.getAxisMaximum())) + pad;
        }
        if (mAxisRight.isEnabled()) {
            right += mTextPaint.measureText(label(mAxisRight, mAxisRight.getAxisMaximum())) + pad;
        }
        if (mXAxis.isEnabled()) {
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += textHeight + pad;
            } else {
                top += textHeight + pad;
            }
        }
        if (mLegend.isEnabled() && mLegend.getForm() != Legend.LegendForm.NONE) {
            bottom += textHeight + pad;
        }
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        notifyDataSetChanged();
    }

    @Override
    public void draw(Canvas canvas) {
        // Axis settings may change after setData; bring the ranges up to date before any drawing
        // (a subclass's onDraw may convert values before calling super).
        notifyDataSetChanged();
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        drawGrid(canvas);
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLimitLinesBehindData()) {
            drawLimitLines(canvas);
        }
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            drawDataSet(canvas, mData.getDataSetByIndex(i));
        }
        if (mAxisLeft.isEnabled() && !mAxisLeft.isDrawLimitLinesBehindData()) {
            drawLimitLines(canvas);
        }
        drawAxes(canvas);
        drawLegend(canvas);
        drawDescription(canvas);
    }

    private static String label(AxisBase axis, float value) {
        return axis.getValueFormatter().getFormattedValue(value, axis);
    }

    /**
     * The library takes its step from the label count and uses granularity only as a minimum when
     * granularity is enabled. This stub always steps by the granularity (default 1). It falls back
     * to a fifth of the range when granularity is not positive or would give over 100 lines: for a
     * range of 0..1000 with granularity 1 there are 1000 steps, over 100, so the step is 200.
     */
    private static float step(AxisBase axis, float min, float max) {
        float step = axis.getGranularity();
        if (step <= 0 || (max - min) / step > 100) {
            step = (max - min) / 5f;
        }
        return step;
    }

    private float pixelY(float value) {
        float[] pts = {mXChartMin, value};
        mLeftAxisTransformer.pointValuesToPixel(pts);
        return pts[1];
    }

    private float pixelX(float value) {
        float[] pts = {value, mAxisLeft.getAxisMinimum()};
        mLeftAxisTransformer.pointValuesToPixel(pts);
        return pts[0];
    }

    /**
     * Only the left y axis gets horizontal grid lines here; the library also draws the right
     * axis's grid.
     */
    private void drawGrid(Canvas canvas) {
        if (!mAxisLeft.isEnabled()) {
            return;
        }
        float min = mAxisLeft.getAxisMinimum();
        float max = mAxisLeft.getAxisMaximum();
        float step = step(mAxisLeft, min, max);
        mGridPaint.setStrokeWidth(1f);
        if (mAxisLeft.isDrawGridLinesEnabled()) {
            mGridPaint.setColor(mAxisLeft.getGridColor());
            mGridPaint.setPathEffect(mAxisLeft.getGridDashPathEffect());
            for (float v = (float) Math.ceil(min / step) * step; v <= max; v += step) {
                float y = pixelY(v);
                canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
            }
            mGridPaint.setPathEffect(null);
        }
        if (mAxisLeft.isDrawZeroLineEnabled() && min <= 0 && max >= 0) {
            mGridPaint.setColor(Color.GRAY);
            float y = pixelY(0);
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mGridPaint.setColor(mXAxis.getGridColor());
            mGridPaint.setPathEffect(mXAxis.getGridDashPathEffect());
            float xStep = step(mXAxis, mXChartMin, mXChartMax);
            for (float v = (float) Math.ceil(mXChartMin / xStep) * xStep; v <= mXChartMax; v += xStep) {
                float x = pixelX(v);
                canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mGridPaint);
            }
            mGridPaint.setPathEffect(null);
        }
    }

    private void drawLimitLines(Canvas canvas) {
        // Each limit line is drawn solid red and 2 px wide, and only the left axis's lines are
        // drawn. The library uses each line's own colour, width and label and also draws the right
        // axis's limit lines.
        mGridPaint.setColor(Color.RED);
        mGridPaint.setStrokeWidth(2f);
        for (LimitLine limitLine : mAxisLeft.getLimitLines()) {
            if (!limitLine.isEnabled()) {
                continue;
            }
            float y = pixelY(limitLine.getLimit());
            canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        float[] pts = new float[count * 2];
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            pts[2 * i] = e.getX();
            pts[2 * i + 1] = e.getY();
        }
        mLeftAxisTransformer.pointValuesToPixel(pts);

        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        for (int i = 1; i < count; i++) {
            path.lineTo(pts[2 * i], pts[2 * i + 1]);
        }
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setColor(set.getColor());
        mRenderPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        canvas.drawPath(path, mRenderPaint);

        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < count; i++) {
            mRenderPaint.setColor(set.getCircleColor());
            // Circles are fixed at 4 dp with a 2 dp hole and no value labels are drawn; the
            // library takes the radii from the data set and draws values by default.
            canvas.drawCircle(pts[2 * i], pts[2 * i + 1], 4f * mDensity, mRenderPaint);
            if (set.isDrawCircleHoleEnabled()) {
                mRenderPaint.setColor(Color.WHITE);
                canvas.drawCircle(pts[2 * i], pts[2 * i + 1], 2f * mDensity, mRenderPaint);
            }
        }
    }

    private void drawAxes(Canvas canvas) {
        float pad = 4f * mDensity;
        float textHeight = mTextPaint.getTextSize();
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(1f);

        if (mXAxis.isEnabled()) {
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float lineY = bottom ? mViewPortHandler.contentBottom() : mViewPortHandler.contentTop();
            if (mXAxis.isDrawAxisLineEnabled()) {
                canvas.drawLine(mViewPortHandler.contentLeft(), lineY, mViewPortHandler.contentRight(), lineY, mGridPaint);
            }
            float textY = bottom ? lineY + pad + textHeight : lineY - pad;
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            float step = step(mXAxis, mXChartMin, mXChartMax);
            for (float v = (float) Math.ceil(mXChartMin / step) * step; v <= mXChartMax; v += step) {
                String text = label(mXAxis, v);
                float x = pixelX(v);
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = mTextPaint.measureText(text) / 2f;
                    x = Math.max(half, Math.min(getWidth() - half, x));
                }
                canvas.drawText(text, x, textY, mTextPaint);
            }
        }
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        float pad = 4f * mDensity;
        float lineX = left ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        if (axis.isDrawAxisLineEnabled()) {
            canvas.drawLine(lineX, mViewPortHandler.contentTop(), lineX, mViewPortHandler.contentBottom(), mGridPaint);
        }
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        float step = step(axis, min, max);
        for (float v = (float) Math.ceil(min / step) * step; v <= max; v += step) {
            float y = mViewPortHandler.contentBottom() - (v - min) / (max - min) * mViewPortHandler.contentHeight();
            canvas.drawText(label(axis, v), left ? lineX - pad : lineX + pad, y + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled() || mLegend.getForm() == Legend.LegendForm.NONE) {
            return;
        }
        float pad = 8f * mDensity;
        float x = pad;
        float y = getHeight() - pad;
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            float formSize = set.getFormSize() * mDensity;
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setColor(set.getColor());
            mRenderPaint.setStrokeWidth(set.getFormLineWidth() * mDensity);
            float lineY = y - mTextPaint.getTextSize() / 3f;
            canvas.drawLine(x, lineY, x + formSize, lineY, mRenderPaint);
            x += formSize + pad / 2f;
            String text = set.getLabel() != null ? set.getLabel() : "";
            canvas.drawText(text, x, y, mTextPaint);
            x += mTextPaint.measureText(text) + pad;
        }
    }

    private void drawDescription(Canvas canvas) {
        if (mDescription == null || !mDescription.isEnabled()
                || mDescription.getText() == null || mDescription.getText().isEmpty()) {
            return;
        }
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription.getText(), getWidth() - 8f * mDensity, getHeight() - 8f * mDensity, mTextPaint);
    }
}

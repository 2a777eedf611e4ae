/*
 * Draws two stacked signal panels, the top from sample row 0 and the bottom from row 1, from a
 * fixed-length rolling buffer that setData, appendSamples and reset rewrite before calling
 * invalidate. onDraw goes to drawWaveforms, which gives each channel half the view height and
 * calls drawChannel for it. drawChannel paints the background, border, grid, label and icon, then
 * plots the samples into an offscreen bitmap. Each value is clamped and scaled against the
 * BleConstants limits for its row. The altScale flag, set only by setData, makes channel 1 use the
 * row 3 limits.
 */
package com.evremex.health.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.evremex.health.R;
import com.evremex.health.core.BleConstants;
import com.evremex.health.core.Range;
import com.evremex.health.core.codec.SignalFrame;

import java.util.List;

public class WaveformView extends View {
    private int firstColor;
    private int secondColor;

    private Paint borderPaint;
    private Paint backgroundPaint;
    private Paint gridPaint;
    private Paint wavePaint;
    private Paint labelPaint;
    private boolean roundCorners;

    private int padding;
    private boolean showVerticalGrid;
    private boolean showHorizontalGrid;
    private boolean showIcon;
    private boolean showLabel;
    private boolean showBorder;
    /**
     * Four rows of sampleCount values each, with the newest value at the highest index; only rows
     * 0 and 1 are drawn.
     */
    private float[][] samples;
    /**
     * Fixed at construction (attribute default 6400); it sizes every row and sets the horizontal
     * spacing of the plot.
     */
    private int sampleCount;
    /**
     * When true, channel 1 is clamped and scaled against row 3 of the BleConstants limits instead
     * of row 1.
     */
    private boolean altScale = false;

    // 需要高亮显示的部分
    private List<Range> highlightRanges;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.WaveformView);

        // attribute indices within R.styleable.WaveformView
        sampleCount = typedArray.getInt(7, 6400);
        showBorder = typedArray.getBoolean(2, true);
        showVerticalGrid = typedArray.getBoolean(9, true);
        showHorizontalGrid = typedArray.getBoolean(10, true);
        showIcon = typedArray.getBoolean(8, true);
        showLabel = typedArray.getBoolean(12, true);
        padding = typedArray.getInteger(6, 5);
        roundCorners = typedArray.getBoolean(5, true);
        typedArray.getBoolean(11, false);
        firstColor = typedArray.getColor(1, Color.WHITE);
        secondColor = typedArray.getColor(0, Color.WHITE);
        typedArray.recycle();

        // The buffer must exist before clearSamples fills it with default values.
        samples = new float[4][sampleCount];
        clearSamples();
        initPaints();
    }

    private void drawChannel(Canvas canvas, int x, int y, int w, int h, int channel) {
        // The panel is inset by padding on every side, so w=1000 with padding 5 gives a
        // 990-pixel-wide rect starting at x+5.
        RectF rect = new RectF(x + padding, y + padding, x + padding + w - 2 * padding, y + padding + h - 2 * padding);

        x += padding;
        y += padding;
        w -= 2 * padding;
        h -= 2 * padding;

        backgroundPaint.setColor(channel == 0 ? firstColor : secondColor);
        // Corner radius is 20 px when roundCorners is set, otherwise the corners are square.
        int radius = 20;
        if (!roundCorners) {
            radius = 0;
        }
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);

        if (showBorder) {
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }

        if (showVerticalGrid) {
            for (int i = 1; i < 12; ++i) {
                // Integer arithmetic runs before the float conversion, so with w=990 and i=1 the
                // line sits at x+82; the 11 lines split the panel into 12 columns.
                float v = x + i * w / 12;
                canvas.drawLine(v, y + h, v, y, gridPaint);
            }
        }

        if (showHorizontalGrid) {
            for (int i = 1; i < 6; ++i) {
                // Five lines split the inner height into six rows.
                float v = y + i * h / 6;
                canvas.drawLine(x, v, x + w, v, gridPaint);
            }
        }

        // Draw label
        if (showLabel) {
            // Draw icon
            Bitmap iconBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    channel == 0 ? 2131230981 : 2131230980);
            Paint imagePaint = new Paint();
            canvas.drawBitmap(iconBitmap, x + 16, y + 16, imagePaint);

            String label = getContext().getString(channel == 0 ? 2131820969 : 2131820768);
            canvas.drawText(label, x + 70, y + 50, labelPaint);
        }

        // Draw icon
        if (showIcon && channel == 0) {
            Bitmap iconBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    2131230860);
            Paint imagePaint = new Paint();
            // Placed 170 px from the right and 80 px from the bottom of the inner area, on the top
            // panel only.
            canvas.drawBitmap(iconBitmap, x + w - 170, y + h - 80, imagePaint);
        }

        //=====================绘制波形=====================
        int width = w;
        int height = h;
        // The waveform is drawn into a bitmap the size of the inner area, so it can later be
        // copied onto the panel at 1:1 scale.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas cachedCanvas = new Canvas(bmp);
        // Clearing to transparent lets the panel background show through the bitmap.
        cachedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Joins each pair of neighbouring samples, giving sampleCount-1 segments.
        for (int i = 0; i < sampleCount - 1; i++) {
            float y0 = clampValue(channel, samples[channel][i]);
            float y1 = clampValue(channel, samples[channel][i + 1]);

            // The limit maximum maps to the top (0) and the minimum to the bottom (height); with
            // limits -2000 and 2000 and height 400, a value of 0 maps to 400*2000/4000 = 200.
            float y0pos = altScale && channel == 1 ?
                    height * (BleConstants.rawMaxValues[3] - y0) / (BleConstants.rawMaxValues[3] - BleConstants.rawMinValues[3]) :
                    height * (BleConstants.rawMaxValues[channel] - y0) / (BleConstants.rawMaxValues[channel] - BleConstants.rawMinValues[channel]);

            // Truncating integer division makes many samples share a column; with width 990 and
            // 6400 samples, i=6 gives 7*990/6400 = 1.
            float x1pos = (i + 1) * width / sampleCount;
            float y1pos = altScale && channel == 1 ?
                    height * (BleConstants.rawMaxValues[3] - y1) / (BleConstants.rawMaxValues[3] - BleConstants.rawMinValues[3]) :
                    height * (BleConstants.rawMaxValues[channel] - y1) / (BleConstants.rawMaxValues[channel] - BleConstants.rawMinValues[channel]);

            // Only channel 1 segments whose starting index lies in a highlight range get the
            // alternate colour.
            if (channel == 1 && this.isHighlighted(i)) {
                wavePaint.setColor(ContextCompat.getColor(getContext(), 2131099680));
            } else {
                wavePaint.setColor(ContextCompat.getColor(getContext(), 2131099679));
            }

            float x0pos = i * width / sampleCount;
            cachedCanvas.drawLine(x0pos, y0pos, x1pos, y1pos, wavePaint);
        }

        // A null source takes the whole bitmap, and the destination matches its size, so no
        // scaling happens.
        canvas.drawBitmap(bmp, null, new Rect(x, y, x + w, y + h), null);
    }

    private void drawWaveforms(Canvas canvas) {
        // 画背景框架
        int x = 0, y = 0, w = getMeasuredWidth(), h = getMeasuredHeight() / 2;

        drawChannel(canvas, x, y, w, h, 0);
        drawChannel(canvas, x, y + h, w, h, 1);
    }

    /**
     * Fills unused slots before data arrives: row 0 gets -1500 and the other rows get 0.
     */
    private void clearSamples() {
        for (int i = 0; i < sampleCount; ++i) {
            samples[0][i] = -1500.0F;
            samples[1][i] = 0.0F;
            samples[2][i] = 0.0F;
            samples[3][i] = 0.0F;
        }
    }

    /**
     * Paints are built once; backgroundPaint gets its colour per channel, and wavePaint per
     * segment, inside drawChannel.
     */
    private void initPaints() {
        borderPaint = new Paint();
        // 去锯齿
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setTextSize(SizeUtils.dp2px(12));
        borderPaint.setStrokeWidth(SizeUtils.dp2px(1));
        borderPaint.setColor(ContextCompat.getColor(getContext(), 2131099677));

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(ContextCompat.getColor(getContext(), 2131099678));

        wavePaint = new Paint();
        wavePaint.setColor(ContextCompat.getColor(getContext(), 2131099679));
        wavePaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setTextSize(SizeUtils.dp2px(12));
        labelPaint.setColor(ContextCompat.getColor(getContext(), 2131099671));
    }

    /**
     * Ranges are half-open, so index is included from begin up to but not including end; a null or
     * empty list highlights nothing.
     */
    private boolean isHighlighted(int index) {
        if (highlightRanges == null || highlightRanges.size() == 0) {
            return false;
        }

        for (Range range : highlightRanges) {
            if (index >= range.getBegin() && index < range.getEnd()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clamps values to the channel minimum and maximum. With altScale, channel 1 uses the
     * row 3 limits.
     */
    private float clampValue(int channel, float value) {
        // A negative channel returns 0 before any limit array is indexed.
        if (channel < 0) {
            return 0;
        }

        float clamped;
        if (altScale && channel == 1) {
            // First the value is raised to the minimum, then lowered to the maximum; with limits
            // -100 and 100, a value of 250 passes the first step and becomes 100.
            clamped = value >= BleConstants.rawMinValues[3] ? value : BleConstants.rawMinValues[3];
            clamped = clamped <= BleConstants.rawMaxValues[3] ? clamped : BleConstants.rawMaxValues[3];
        } else {
            clamped = value >= BleConstants.rawMinValues[channel] ? value : BleConstants.rawMinValues[channel];
            clamped = clamped <= BleConstants.rawMaxValues[channel] ? clamped : BleConstants.rawMaxValues[channel];
        }

        return clamped;
    }

    /**
     * Restores the default values and schedules a redraw.
     */
    public void reset() {
        clearSamples();
        invalidate();
    }
    
    /**
     * Shifts rows 0 and 1 left by size, then writes the frame's first size values at the tail;
     * with 6400 samples and size 10, indices 10..6399 move to 0..6389 and the new values fill
     * 6390..6399. size must not exceed sampleCount or the frame array lengths. Rows 2 and 3 are
     * left untouched.
     */
    public void appendSamples(SignalFrame dataFrame, int size) {
        for (int i = 0; i < sampleCount - size; ++i) {
            samples[0][i] = samples[0][i + size];
            samples[1][i] = samples[1][i + size];
        }

        for (int j = 0; j < size; ++j) {
            samples[0][sampleCount + j - size] = dataFrame.filteredPcg[j];
            samples[1][sampleCount + j - size] = dataFrame.rawEcg[j];
        }

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWaveforms(canvas);
    }

    /**
     * Replaces the buffer contents rather than appending to them: defaults are restored, then the
     * inputs are written right-aligned, so slots before sampleCount-size keep their defaults.
     */
    synchronized public void setData(float[] sound, float[] ecg, int size, boolean altScale) {
        // An oversized size is cut to the shorter input; size 500 with arrays of 400 and 450
        // becomes 400.
        if (size > sound.length || size > ecg.length) {
            Log.w("WaveformView", "setData: size = " + size + ", sound array length = " + sound.length + ", ecg array length = " + ecg.length);
            size = Math.min(sound.length, ecg.length);
        }

        clearSamples();

        for (int i = 0; i < size; i++) {
            samples[0][sampleCount - size + i] = sound[i];
            samples[1][sampleCount - size + i] = ecg[i];
        }

        // The flag is stored only after the samples are written and takes effect on the redraw
        // that invalidate requests.
        this.altScale = altScale;
        invalidate();
    }
}

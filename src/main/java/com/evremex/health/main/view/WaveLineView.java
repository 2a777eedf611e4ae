/*
 * Plots a sliding window of signal samples as a polyline inside a padded rounded frame, with an
 * optional grid and a type label. Samples enter through appendData, which scrolls the window, or
 * through setData, which replaces the window and supplies index ranges to highlight. Both
 * invalidate, so onDraw maps each sample to a pixel using per-type bounds from BleConstants. The
 * signal type selects the reset value, the label, the bounds and whether highlighting applies.
 * setWinSize reallocates the buffer, and data passed afterwards must fit the new size.
 */
package com.evremex.health.main.view;

import static com.evremex.health.core.BleConstants.rawMaxValues;
import static com.evremex.health.core.BleConstants.rawMinValues;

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
import android.view.View;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.evremex.health.R;
import com.evremex.health.core.Range;

import java.util.List;

/**
 * Description : this class provide customize PCG/ECG/FilteredPCG signal wave line view.
 */
public class WaveLineView extends View {
    /**
     * code is both the layout attribute value and the index into rawMinValues and rawMaxValues.
     * fromCode throws for any value without a constant, such as 3.
     */
    private enum SignalType {
        PCG(0),
        ECG(1),
        FilteredPCG(2),
        BO(4),
        Lung4k(5);
        int code;

        SignalType(int code) {
            this.code = code;
        }

        static SignalType fromCode(int code) {
            for (SignalType type :
                    SignalType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException();
        }
    }
    /**
     * When set, ECG samples use the bounds at index 3 instead of index 1, in both clamping and the
     * y mapping.
     */
    private boolean fixedRange = false;
    private SignalType signalType;
    /**
     * Number of samples spread across the full inner width; data is allocated with exactly this
     * length.
     */
    private int winSize;
    private float[] data;
    private int padding;
    private int cornerRadius;
    private int borderColor;
    private int gridColumns;
    private int gridRows;
    private int gridColor;
    private int backgroundColor;
    private int curveColor;
    private boolean showLabel;
    private Paint borderPaint;
    private Paint fillPaint;
    private Paint gridPaint;
    private Paint highlightPaint;
    private Paint curvePaint;
    private Paint textPaint;
    /**
     * Sample index intervals, with begin inclusive and end exclusive, drawn in the highlight
     * colour for ECG only; null or empty means no highlighting.
     */
    private List<Range> ranges;

    public WaveLineView(Context context) {
        this(context, null);
    }

    public WaveLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // attrs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveLineView);
        try {
            signalType = SignalType.fromCode(a.getInt(R.styleable.WaveLineView_signalType, 0));
            winSize = a.getInt(R.styleable.WaveLineView_winSize, 6400);
            padding = a.getInteger(R.styleable.WaveLineView_innerPadding, 5);
            cornerRadius = a.getInteger(R.styleable.WaveLineView_wave_cornerRadius, 0);
            borderColor = a.getColor(R.styleable.WaveLineView_borderColor, Color.GRAY);
            gridColumns = a.getInteger(R.styleable.WaveLineView_gridColumns, 0);
            gridRows = a.getInteger(R.styleable.WaveLineView_gridRows, 0);
            gridColor = a.getColor(R.styleable.WaveLineView_gridColor, Color.LTGRAY);
            backgroundColor = a.getColor(R.styleable.WaveLineView_wave_backgroundColor, Color.WHITE);
            curveColor = a.getColor(R.styleable.WaveLineView_curveColor, Color.BLACK);
            showLabel = a.getBoolean(R.styleable.WaveLineView_showLabel, true);
        } finally {
            a.recycle();
        }

        // data
        data = new float[winSize];
        // Must follow the attribute reads, since the buffer length and the fill value depend on
        // winSize and signalType.
        resetData();

        // paint
        initPaints();
    }

    public void enableFixedRange() {
        this.fixedRange = true;
    }

    /**
     * Shifts the window left by length samples and writes the first length entries of newData at
     * the tail, so the newest sample is rightmost. With winSize 6400 and length 100, data[0..6299]
     * takes the old data[100..6399] and newData[0..99] fills 6300..6399. length must not exceed
     * winSize or the size of newData.
     */
    public void appendData(float[] newData, int length) {
        int i = 0;
        for (; i < winSize - length; ++i) {
            data[i] = data[i + length];
        }
        for (i = 0; i < length; ++i) {
            data[winSize + i - length] = newData[i];
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawAll(canvas);
    }

    /**
     * Copies newData[start, start + length) to the front of the window, and the rest keeps the
     * reset value. length must be at most winSize.
     */
    public void setData(float[] newData, int start, int length, List<Range> ranges) {
        resetData();
        for (int i = start; i < start + length; ++i) {
            this.data[i - start] = newData[i];
        }
        this.ranges = ranges;
        invalidate();
    }

    /**
     * Does not invalidate; the new blank window appears on the next redraw.
     */
    public void setWinSize(int size) {
        winSize = size;
        data = new float[winSize];
        resetData();
    }

    private void drawAll(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        drawWaveArea(canvas, 0, 0, width, height);
    }

    /**
     * Frame, grid and label go straight to the canvas. The curve is drawn into an offscreen bitmap
     * the size of the inner area and then copied into the same rectangle.
     */
    private void drawWaveArea(Canvas canvas, int offsetX, int offsetY, int width, int height) {
        // create frame
        RectF content = new RectF(offsetX + padding, offsetY + padding,
                offsetX + padding + width - 2 * padding,
                offsetY + padding + height - 2 * padding);
        canvas.drawRoundRect(content, cornerRadius, cornerRadius, borderPaint);
        canvas.drawRoundRect(content, cornerRadius, cornerRadius, fillPaint);
        // grid
        for (int i = 1; i < gridColumns; ++i) {
            canvas.drawLine(i * (width - 2 * padding) / gridColumns + offsetX + padding,
                    offsetY + padding + height - 2 * padding, i * (width - 2 * padding) / gridColumns + offsetX + padding, offsetY + padding, gridPaint);
        }
        for (int i = 1; i < gridRows; ++i) {
            canvas.drawLine(offsetX + padding,
                    i * (height - 2 * padding) / gridRows + offsetY + padding, offsetX + padding + width - 2 * padding, i * (height - 2 * padding) / gridRows + offsetY + padding, gridPaint);
        }
        // label
        String labelMsg = "";
        Bitmap labelIcon = null;
        if (showLabel) {
            // Codes 0 and 2 share the lung label, code 1 shows the ECG label, and other types show
            // none. Icons are decoded on every draw.
            switch (signalType.code) {
                case 0:
                case 2:
                    labelMsg = getContext().getString(R.string.lung_sound);
                    labelIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.lung_sound);
                    break;
                case 1:
                    labelMsg = getContext().getString(R.string.e_c_g);
                    labelIcon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ecg);
                    break;
                default:
                    break;
            }
            if (labelIcon != null) {
                canvas.drawBitmap(labelIcon, offsetX + padding + 24, offsetY + padding + 22, textPaint);
            }
            if (!StringUtils.isEmpty(labelMsg)) {
                canvas.drawText(labelMsg, offsetX + padding + 78, offsetY + padding + 60, textPaint);
            }
        }

        Bitmap server = Bitmap.createBitmap(width - 2 * padding, height - 2 * padding, Bitmap.Config.ARGB_4444);
        Canvas serverCanvas = new Canvas(server);
        serverCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Each segment links sample i to sample i + 1 after clamping. x is i times the inner width
        // over winSize in integer math, so with 1000 px and 6400 samples about six samples share a
        // column. y maps the bound maximum to the top and the minimum to the bottom: for bounds
        // -100..100 and a height of 200 px, a value of 0 maps to 100.
        for (int i = 0; i < winSize - 1; ++i) {
            float rawCurrValue = clampValue(signalType.code, data[i]);
            float rawNextValue = clampValue(signalType.code, data[i + 1]);

            int beginX = i * (width - 2 * padding) / winSize;
            float beginY = fixedRange && signalType.code == 1 ? (rawMaxValues[3] - rawCurrValue) * (height - 2 * padding) / (rawMaxValues[3] - rawMinValues[3])
                    : (rawMaxValues[signalType.code] - rawCurrValue) * (height - 2 * padding) / (rawMaxValues[signalType.code] - rawMinValues[signalType.code]);
            int endX = (i + 1) * (width - 2 * padding) / winSize;
            float endY = fixedRange && signalType.code == 1 ? (rawMaxValues[3] - rawNextValue) * (height - 2 * padding) / (rawMaxValues[3] - rawMinValues[3])
                    : (rawMaxValues[signalType.code] - rawNextValue) * (height - 2 * padding) / (rawMaxValues[signalType.code] - rawMinValues[signalType.code]);

            // The colour is set per segment because highlighted and normal segments share one
            // paint.
            if (signalType.code == 1 && isInRange(i)) {
                curvePaint.setColor(ContextCompat.getColor(getContext(), R.color.orange_shadow));
            } else {
                curvePaint.setColor(curveColor);
            }
            serverCanvas.drawLine(beginX, beginY, endX, endY, curvePaint);
        }
        canvas.drawBitmap(server, null,
                new Rect(offsetX + padding, offsetY + padding,
                        offsetX + padding - 2 * padding + width, offsetY + padding - 2 * padding + height), null);
    }

    private void resetData() {
        int i;
        // PCG starts at -1500, Lung4k at -2048, and every other type, including BO, at 0.
        if (signalType == SignalType.PCG) {
            for (i = 0; i < winSize; ++i) {
                data[i] = -1500;
            }
        } else if (signalType == SignalType.ECG || signalType == SignalType.FilteredPCG || signalType != SignalType.Lung4k) {
            for (i = 0; i < winSize; ++i) {
                data[i] = 0;
            }
        } else if (signalType == SignalType.Lung4k) {
            for (i = 0; i < winSize; ++i) {
                data[i] = -2048;
            }
        }
    }

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(SizeUtils.dp2px(0.5F));
        borderPaint.setColor(borderColor);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(backgroundColor);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(gridColor);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStrokeWidth(SizeUtils.dp2px(1));
        highlightPaint.setColor(Color.RED);

        curvePaint = new Paint();
        curvePaint.setColor(curveColor);
        curvePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.font_orange_dark));
        textPaint.setTextSize(ConvertUtils.sp2px(13));
    }

    /**
     * Linear scan over all ranges; the first range containing i returns true.
     */
    private boolean isInRange(int i) {
        if (ranges == null || ranges.size() == 0) {
            return false;
        }
        for (Range range :
                ranges) {
            if (i >= range.getBegin() && i < range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps values to the minimum and maximum, using the same bound selection as the y mapping.
     */
    private float clampValue(int index, float value) {
        // A negative index returns 0 without clamping. Clamped samples sit on the frame edge
        // instead of being plotted outside it.
        if (index < 0) return 0;
        if (fixedRange && index == 1) {
            value = value >= rawMinValues[3] ? value : rawMinValues[3];
            value = value <= rawMaxValues[3] ? value : rawMaxValues[3];
        } else {
            value = value >= rawMinValues[index] ? value : rawMinValues[index];
            value = value <= rawMaxValues[index] ? value : rawMaxValues[index];
        }
        return value;
    }
}

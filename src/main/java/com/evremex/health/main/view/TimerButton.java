/*
 * Shows a countdown as a ring plus text: a filled background circle, a two-colour arc split
 * between elapsed and remaining time, the remaining time formatted by FrameEncoder, and a hint
 * string below it. totalSeconds comes from attributes or setTotalSeconds, and remainedSeconds
 * comes from setRemainedSeconds. Each setter invalidates, so onDraw repaints from both values.
 */
package com.evremex.health.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.evremex.health.R;
import com.evremex.health.util.FrameEncoder;

public class TimerButton extends View {
    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint arcPaint;
    private int backgroundColor;
    private int textColor;
    private int remainedSeconds = 0;
    private int totalSeconds;

    public TimerButton(Context context) {
        this(context, null);
    }

    public TimerButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Reuses the WaveformView attribute set for its colours and total duration, with the
        // duration defaulting to 60 seconds.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WaveformView);
        backgroundColor = a.getColor(R.styleable.WaveformView_backgroundColor, ContextCompat.getColor(getContext(), R.color.main_soft_pink));
        textColor = a.getColor(R.styleable.WaveformView_textColor, ContextCompat.getColor(getContext(), R.color.font_orange));
        totalSeconds = a.getInt(R.styleable.WaveformView_totalSeconds, 60);
        a.recycle();
        Log.d("TimerButton", "TimerButton: totalSeconds = " + totalSeconds);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        // The circle and arcs are laid out in a square the size of the shorter side, anchored at
        // the top-left corner, while the text is centred on the full width. With a 200 px square
        // the background radius is (int)(200 * 0.72 / 2 + 0.5) = 72, and the arc box spans 10 to
        // 190.
        int innerSize = viewWidth <= viewHeight ? viewWidth : viewHeight;
        int innerRadius = (int) (innerSize * 0.72 / 2 + 0.5);

        canvas.drawCircle(innerSize / 2, innerSize / 2, innerRadius, backgroundPaint);

        float left = (float) (innerSize * 0.05);
        float right = (float) (innerSize * 0.95);
        float top = (float) (innerSize * 0.05);
        float bottom = (float) (innerSize * 0.95);

        RectF rectF = new RectF(left, top, right, bottom);
        arcPaint.setStrokeWidth(SizeUtils.dp2px(5));
        arcPaint.setColor(ContextCompat.getColor(getContext(), R.color.orange));
        // Both arcs start at the top (270 degrees). The elapsed arc sweeps counter-clockwise and
        // the remaining arc clockwise, so together they close the circle. With 60 total and 15
        // remaining, the sweeps are -270 and 90. A zero totalSeconds makes the sweeps non-finite.
        float progress = (totalSeconds - remainedSeconds) * -360.0F / totalSeconds;
        canvas.drawArc(rectF, 270, progress, false, arcPaint);
        arcPaint.setColor(ContextCompat.getColor(getContext(), R.color.slate));
        progress = remainedSeconds * 360.0F / totalSeconds;
        canvas.drawArc(rectF, 270, progress, false, arcPaint);

        textPaint.setTextSize(SizeUtils.sp2px(21));
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Subtracting the top and bottom metrics centres the text vertically. The time is then
        // raised, and the hint lowered, by a quarter of the inner radius (18 px for radius 72).
        int baseLineTime = (viewHeight - fontMetricsInt.bottom - fontMetricsInt.top) / 2 - innerRadius / 4;
        canvas.drawText(FrameEncoder.formatSeconds(remainedSeconds),
                viewWidth / 2, baseLineTime, textPaint);

        textPaint.setTextSize(SizeUtils.sp2px(12));
        fontMetricsInt = textPaint.getFontMetricsInt();
        int baseLineHint = (viewHeight - fontMetricsInt.bottom - fontMetricsInt.top) / 2 + innerRadius / 4;
        canvas.drawText(getContext().getString(R.string.left_seconds_hint),
                viewWidth / 2, baseLineHint, textPaint);
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        // The software layer is composited with the background paint.
        setLayerType(LAYER_TYPE_SOFTWARE, backgroundPaint);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }

    /**
     * Not clamped: a value above totalSeconds gives a positive elapsed sweep and a remaining sweep
     * beyond 360.
     */
    public void setRemainedSeconds(int remainedSeconds) {
        this.remainedSeconds = remainedSeconds;
        Log.d("TimerButton", "setRemainedSeconds: remainedSeconds = " + remainedSeconds);
        invalidate();
    }

    public void setTotalSeconds(int totalSeconds) {
        Log.d("TimerButton", "setTotalSeconds() called with: totalSeconds = [" + totalSeconds + "]");
        this.totalSeconds = totalSeconds;
        invalidate();
    }
}

/*
 * Draws one segment of a vertical timeline: a circle at the centre of the canvas clip, with a
 * dashed line below it, above it or through it. The position attribute, read once in the
 * constructor, picks which of these is drawn. Attributes fill the fields, initPaints builds the
 * paints from those fields, and onDraw dispatches through drawPosition to one of three draw
 * methods. The start variant draws its line only downward, the end variant only upward, and the
 * middle variant across the full height.
 */
package com.evremex.health.main.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.blankj.utilcode.util.SizeUtils;
import com.evremex.health.R;

public class TimeLineView extends View {
    /**
     * Maps the integer position attribute to a segment kind. fromValue throws
     * IllegalArgumentException for anything other than 0, 1 or 2, so a bad layout value fails
     * during construction.
     */
    private enum DrawPosition {
        start(0),
        middle(1),
        end(2);
        int value;

        DrawPosition(int value) {
            this.value = value;
        }

        static DrawPosition fromValue(int value) {
            for (DrawPosition position :
                    DrawPosition.values()) {
                if (position.value == value) {
                    return position;
                }
            }
            throw new IllegalArgumentException();
        }

    }

    private DrawPosition position;
    private int circleColor;
    private int lineColor;
    private int lineWidth;
    private int circleRadius;
    private Drawable imageDrawable;
    private Paint linePaint;
    private Paint circlePaint;
    private Paint bitmapPaint;

    public TimeLineView(Context context) {
        this(context, null);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeLineView);
        try {
            // Default 1 selects middle. Radius and line width are read as plain ints. Only the
            // width is later converted from dp to pixels, so the radius is used as raw pixels.
            position = DrawPosition.fromValue(a.getInt(R.styleable.TimeLineView_position, 1));
            circleColor = a.getColor(R.styleable.TimeLineView_circle_color, Color.BLACK);
            circleRadius = a.getInt(R.styleable.TimeLineView_circle_radius, 8);
            imageDrawable = a.getDrawable(R.styleable.TimeLineView_image_src);
            lineColor = a.getColor(R.styleable.TimeLineView_line_color, Color.BLACK);
            lineWidth = a.getInt(R.styleable.TimeLineView_line_width, 1);
        } finally {
            a.recycle();
        }
        // Must run after the attributes are read, because the paints copy the colours and width
        // from the fields.
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("TimeLineView", "onDraw: in.");
        drawPosition(canvas);
        super.onDraw(canvas);
    }

    private void drawPosition(Canvas canvas) {
        // Geometry comes from the clip bounds rather than the view size, so the circle sits at the
        // centre of whatever region is being drawn.
        Rect clip = new Rect();
        canvas.getClipBounds(clip);
        switch (position) {
            case start:
                drawStart(canvas, clip);
                break;
            case middle:
                drawMiddle(canvas, clip);
                break;
            case end:
                drawEnd(canvas, clip);
                break;
            default:
                drawMiddle(canvas, clip);
                break;
        }
    }

    /**
     * Top node: an outlined circle, an optional bitmap scaled into the circle's bounding square,
     * and a line from the circle's bottom edge down to the clip bottom. With a clip 100 px tall
     * and radius 8, the line runs from y 58 to 100.
     */
    private void drawStart(Canvas canvas, Rect clip) {
        Log.d("TimeLineView", "drawStart: in.");
        // Switches the circle paint to an outline, and the paint keeps this style for later draws
        // of the same view.
        circlePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(clip.centerX(), clip.centerY(), circleRadius, circlePaint);
        // Only BitmapDrawable images are drawn; other drawable types are ignored.
        if (imageDrawable != null && imageDrawable instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) imageDrawable;
            Bitmap bitmap = drawable.getBitmap();
            canvas.drawBitmap(bitmap, null,
                    new Rect(clip.centerX() - circleRadius, clip.centerY() - circleRadius, clip.centerX() + circleRadius, clip.centerY() + circleRadius),
                    bitmapPaint);
        }
        canvas.drawLine(clip.centerX(), clip.centerY() + circleRadius, clip.centerX(), clip.bottom, linePaint);
    }

    private void drawMiddle(Canvas canvas, Rect clip) {
        Log.d("TimeLineView", "drawMiddle: in.");
        // The line passes behind the circle because the circle is drawn second.
        canvas.drawLine(clip.centerX(), clip.top, clip.centerX(), clip.bottom, linePaint);
        canvas.drawCircle(clip.centerX(), clip.centerY(), circleRadius, circlePaint);
    }

    private void drawEnd(Canvas canvas, Rect clip) {
        Log.d("TimeLineView", "drawEnd: in.");
        // Stops at the circle's top edge so the line meets the last node without entering it.
        canvas.drawLine(clip.centerX(), clip.top, clip.centerX(), clip.centerY() - circleRadius, linePaint);
        canvas.drawCircle(clip.centerX(), clip.centerY(), circleRadius, circlePaint);
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(SizeUtils.dp2px(lineWidth));
        // Every line is dashed with 8 px drawn and 4 px skipped.
        linePaint.setPathEffect(new DashPathEffect(new float[]{8, 4}, 0));

        circlePaint = new Paint();
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setStrokeWidth(SizeUtils.dp2px(lineWidth));

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        // Renders the whole view in a software layer.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
}

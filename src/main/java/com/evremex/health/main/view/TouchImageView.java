/*
 * Shows a drawable through an image matrix built from two parts. baseMatrix fits and centres the
 * image in the view, and userMatrix holds the pinch zoom and the pan on top of it. The scale
 * listener and onTouchEvent change userMatrix, and each change goes through applyMatrix.
 * applyMatrix multiplies the two into drawMatrix, shifts the result so the image stays centred or
 * leaves no gap at an edge, and sets it on the view. A new drawable or a new view size returns to
 * the fitted 1x state, and scale, which mirrors the zoom held in userMatrix, decides whether one
 * finger may pan.
 */
package com.evremex.health.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView the user zooms with two fingers (1x to 4x) and, once zoomed, drags with one. The
 * image starts fitted to the view and centred.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Upper bound of scale. The lower bound of 1 is fixed in onScale, so the image can never be
     * zoomed out below its fitted size.
     */
    private static final float MAX_SCALE = 4f;

    /**
     * Fit-to-view part of the transform, rebuilt only by resetZoom from the drawable's intrinsic
     * size and the view size.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Zoom and pan applied after baseMatrix, in view coordinates. applyMatrix may add a correcting
     * translation here, so later gestures start from the corrected position.
     */
    private final Matrix userMatrix = new Matrix();
    /**
     * Reused on every applyMatrix call to hold baseMatrix followed by userMatrix, and then handed
     * to setImageMatrix.
     */
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom factor relative to the fitted image, kept in step with the scaling in userMatrix and
     * clamped to 1..MAX_SCALE.
     */
    private float scale = 1f;
    /**
     * Last position of the panning finger, so each ACTION_MOVE translates by the distance since
     * the previous event.
     */
    private float lastX;
    private float lastY;
    /**
     * Panning only happens while this is 1.
     */
    private int activePointers;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with the matrix set by applyMatrix instead of
        // scaling the image itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The detector's factor is clamped so scale stays in 1..MAX_SCALE, and the factor
                // actually applied is recomputed from the clamped value. At scale 3.5 a factor of
                // 1.5 would give 5.25, so newScale is 4 and the applied factor is 4 / 3.5, about
                // 1.14.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
                factor = newScale / scale;
                scale = newScale;
                // Scaling about the focus point keeps the spot between the fingers fixed on
                // screen, before applyMatrix closes any edge gaps.
                userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image gets a fresh fit, and the previous zoom and pan are dropped.
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so it is rebuilt and the zoom is reset.
        resetZoom();
    }

    /** Fits the image to the view, centred, at 1x. */
    private void resetZoom() {
        Drawable drawable = getDrawable();
        // Called from the super constructor's setImageDrawable, before the fields exist.
        if (userMatrix == null) {
            return;
        }
        userMatrix.reset();
        scale = 1f;
        baseMatrix.reset();
        // Without a positive intrinsic size and a laid-out view there is nothing to fit, so
        // baseMatrix stays identity until a later size change rebuilds it.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, getWidth(), getHeight());
            // CENTER scales uniformly so the whole image fits inside the view, then centres it. A
            // 2000x1000 image in a 1000x1000 view is scaled by 0.5 to 1000x500 and moved down by
            // 250.
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the zoomed image covering the view where it can, then draws it. */
    private void applyMatrix() {
        // The fit is applied first and the user's zoom and pan second.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The drawable's bounds, mapped into view coordinates, give where the image is shown
            // now.
            drawMatrix.mapRect(rect);
            float dx = limit(rect.left, rect.right, getWidth());
            float dy = limit(rect.top, rect.bottom, getHeight());
            if (dx != 0 || dy != 0) {
                // The correction goes into userMatrix as well as drawMatrix, so the next pan or
                // zoom builds on the corrected position.
                userMatrix.postTranslate(dx, dy);
                drawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(drawMatrix);
    }

    /** The shift that centres a side smaller than the view, or closes a gap at an edge. */
    private static float limit(float start, float end, int viewSize) {
        // A side no larger than the view is centred: a 500-pixel side starting at 100 in a
        // 1000-pixel view gets (1000 - 500) / 2 - 100 = 150. A larger side moves only to close a
        // gap: a start of 50 gives -50, an end of 900 in a 1000-pixel view gives 100, and
        // otherwise the shift is 0.
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so a pinch updates the zoom before the pan
        // logic below reads isInProgress.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                activePointers = 1;
                // Zoomed: keep the drag for panning instead of letting a pager take it.
                if (scale > 1f && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so the parent is always asked not to intercept,
                // even at 1x.
                activePointers = event.getPointerCount();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // At 1x a pan could not move the image anyway, because limit would centre it
                // again.
                if (activePointers == 1 && !scaleDetector.isInProgress() && scale > 1f) {
                    userMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                // The last position is updated even when no pan happens, so a pan that starts
                // later does not jump by the distance moved meanwhile.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Pans resume from the finger that stays down.
                activePointers = event.getPointerCount() - 1;
                // If the lifting finger has index 0, the finger at index 1 remains; otherwise the
                // one at index 0 does.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointers = 0;
                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

}

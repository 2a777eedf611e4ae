/*
 * onInterceptTouchEvent lets the children receive a gesture until a single finger has moved down
 * more than the touch slop and more down than sideways; from then on, onTouchEvent handles it.
 * onTouchEvent moves the first child with the finger and, on release, either calls the callback or
 * animates the child back. downX and downY hold the gesture's start point for both methods, and
 * dragging is the flag the interceptor returns.
 */
package com.evremex.health.main.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layout the user drags down to close what it shows: a downward drag moves the content with the
 * finger; released past a quarter of the height, {@link Callback#onPullComplete()} is called,
 * otherwise the content springs back. Sideways swipes are left to the children (e.g. a ViewPager).
 */
public class PullBackLayout extends FrameLayout {

    public interface Callback {
        void onPullComplete();
    }

    /**
     * Minimum downward travel before a pull is recognised, so taps and small jitters still reach
     * the children.
     */
    private final int touchSlop;
    private Callback callback;
    private float downX;
    private float downY;
    private boolean dragging;

    public PullBackLayout(Context context) {
        this(context, null);
    }

    public PullBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Requiring dy to exceed |dx| leaves sideways swipes to the children, and the
                // one-pointer check leaves pinches to them.
                if (ev.getPointerCount() == 1 && dy > touchSlop && dy > Math.abs(dx)) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first child is moved.
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (content != null) {
                    // Clamped at 0, so moving the finger back above the start point cannot lift
                    // the content.
                    content.setTranslationY(Math.max(0, event.getY() - downY));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Measured from where the gesture began. In an 800-pixel-tall layout, releasing
                // more than 200 pixels below the start completes the pull.
                float pulled = event.getY() - downY;
                // A cancel never completes the pull, and with no callback set the content springs
                // back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled > getHeight() / 4f
                        && callback != null) {
                    callback.onPullComplete();
                } else if (content != null) {
                    content.animate().translationY(0).setDuration(200).start();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

}

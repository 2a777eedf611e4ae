/*
 * Image view that, once given an original size, takes the full offered width and a height keeping
 * that width-to-height ratio; until both sizes are positive it measures like a normal image view.
 * setOriginalSize does not request a new layout itself.
 */
package com.evremex.health.main.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 保持原始图片宽高比的 ImageView。
 */
public class RatioImageView extends AppCompatImageView {
    private int originalWidth;
    private int originalHeight;

    public RatioImageView(Context context) {
        super(context);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure spec modes are ignored; only the offered sizes are read.
        if (originalWidth > 0 && originalHeight > 0) {
            // 获取父容器宽度
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // 获取父容器高度
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // 固定Width根据比例求Height值
            if (width > 0) {
                // A 1080-wide slot with a 1920×1080 original gives ratio 1.777…, so height is 1080
                // / 1.777… = 607.5, truncated to 607; with width 0 the offered height stays.
                height = (int) (width / (originalWidth / (float) originalHeight));
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    public void setOriginalSize(int originalWidth, int originalHeight) {
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
    }
}

/*
 * Pairs each of the two CHD positions with a string code, a label string resource and an image
 * drawable, read back through getters.
 */
package com.evremex.health.core;

import androidx.annotation.Keep;

import com.evremex.health.R;

@Keep
public enum CollectPositionCHD {
    CHD_1("CHD_1", R.string.collect_position_chd_1, R.drawable.chd_1),
    CHD_2("CHD_2", R.string.collect_position_chd_2, R.drawable.chd_2);
    private final int posResId;
    private final int imgResId;
    /**
     * Each code equals its constant's name, for example CHD_1 carries "CHD_1".
     */
    private final String value;

    CollectPositionCHD(String value, int posResId, int imgResId) {
        this.value = value;
        this.posResId = posResId;
        this.imgResId = imgResId;
    }

    public final int getImgResId() {
        return imgResId;
    }

    public final int getPosResId() {
        return posResId;
    }

    public final String getValue() {
        return value;
    }
}

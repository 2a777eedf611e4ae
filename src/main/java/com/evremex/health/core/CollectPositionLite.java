/*
 * Offers two positions, M and P, with the same label strings as CollectPosition.M and
 * CollectPosition.P but the chd_1 and chd_2 images used by CollectPositionCHD; each code equals
 * its constant's name.
 */
package com.evremex.health.core;

import androidx.annotation.Keep;

import com.evremex.health.R;

@Keep
public enum CollectPositionLite {
    M("M", R.string.collect_position_m, R.drawable.chd_1),
    P("P", R.string.collect_position_p, R.drawable.chd_2);
    private final int posResId;
    private final int imgResId;
    private final String value;

    CollectPositionLite(String value, int posResId, int imgResId) {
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

/*
 * Lists eleven lung collection positions (one throat point, three on each front side, two on the
 * back and two armpit points), each with a string code, a label string resource and an image
 * drawable read back through getters.
 */
package com.evremex.health.core;

import androidx.annotation.Keep;

import com.evremex.health.R;

@Keep
public enum CollectPositionLung {
    FRONT_THROAT("LUNG_FRONT_THROAT", R.string.collect_position_lung_front_throat, R.drawable.front_throat),
    FRONT_LEFT_TOP("LUNG_FRONT_LEFT_TOP", R.string.collect_position_lung_front_left_top, R.drawable.front_left_top),
    FRONT_LEFT_MIDDLE("LUNG_FRONT_LEFT_MIDDLE", R.string.collect_position_lung_front_left_middle, R.drawable.front_left_middle),
    FRONT_LEFT_BOTTOM("LUNG_FRONT_LEFT_BOTTOM", R.string.collect_position_lung_front_left_bottom, R.drawable.front_left_bottom),
    FRONT_RIGHT_TOP("LUNG_FRONT_RIGHT_TOP", R.string.collect_position_lung_front_right_top, R.drawable.front_right_top),
    FRONT_RIGHT_MIDDLE("LUNG_FRONT_RIGHT_MIDDLE", R.string.collect_position_lung_front_right_middle, R.drawable.front_right_middle),
    FRONT_RIGHT_BOTTOM("LUNG_FRONT_RIGHT_BOTTOM", R.string.collect_position_lung_front_right_bottom, R.drawable.front_right_bottom),
    /**
     * The two back entries use string resources named with collect_pos_ rather than
     * collect_position_, so a search for the longer prefix does not find them.
     */
    BACK_LEFT_BOTTOM("LUNG_BACK_LEFT_BOTTOM", R.string.collect_pos_lung_back_left_bottom, R.drawable.back_left_bottom),
    BACK_RIGHT_BOTTOM("LUNG_BACK_RIGHT_BOTTOM", R.string.collect_pos_lung_back_right_bottom, R.drawable.back_right_bottom),
    ARMPIT_LEFT("LUNG_ARMPIT_LEFT", R.string.collect_position_lung_armpit_left, R.drawable.armpit_left),
    ARMPIT_RIGHT("LUNG_ARMPIT_RIGHT", R.string.collect_position_lung_armpit_right, R.drawable.armpit_right);
    private final int posResId;
    private final int imgResId;
    /**
     * Code is the constant's name prefixed with LUNG_, for example FRONT_LEFT_TOP carries
     * "LUNG_FRONT_LEFT_TOP", so none of these codes equals a code of the other position enums
     * here.
     */
    private final String value;

    CollectPositionLung(String value, int posResId, int imgResId) {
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

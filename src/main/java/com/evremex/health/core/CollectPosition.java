/*
 * Enumerates six collection positions, each tying a string code to a string resource for its label
 * and a drawable resource for its image, all read back through the getters.
 */
package com.evremex.health.core;

import androidx.annotation.Keep;

import com.evremex.health.R;

@Keep
public enum CollectPosition {
    M("M", R.string.collect_position_m, R.drawable.m_2x),
    P("P", R.string.collect_position_p, R.drawable.p_2x),
    A("A", R.string.collect_position_a, R.drawable.a_2x),
    E("E", R.string.collect_position_e, R.drawable.e_2x),
    T("T", R.string.collect_position_t, R.drawable.t_2x),
    O("O", R.string.collect_position_o, R.drawable.o_2x);

    private final int posResId;
    private final int imgResId;
    /**
     * Code carried by each constant; here it always equals the constant's name, so name() and
     * getValue() give the same text, for example "M" for M.
     */
    private final String value;

    CollectPosition(String value, int posResId, int imgResId) {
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

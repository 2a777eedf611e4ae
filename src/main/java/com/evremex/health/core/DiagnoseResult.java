/*
 * Lists diagnosis outcomes, each linking the integer code stored in results to a label string,
 * icon, circular background drawable and text color. A static block fills a code-to-constant map
 * once the constants exist. The Finder companion looks codes up in that map, so stored integers
 * can be turned back into display resources.
 */
package com.evremex.health.core;

import androidx.annotation.Keep;

import com.evremex.health.R;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

@Keep
public enum DiagnoseResult {
    /**
     * Only UNKNOWN uses the secondary text color; every other outcome uses colorForestGreen.
     */
    UNKNOWN(-1, R.string.unknown, R.drawable.ic_diagnose_init, R.drawable.circle_ff979797, R.color.colorTextSecondary),
    NORMAL(0, R.string.normal, R.drawable.ic_diagnose_normal, R.drawable.circle_ff02f97b, R.color.colorForestGreen),
    ABNORMAL(1, R.string.abnormal, R.drawable.ic_diagnose_abnormal, R.drawable.circle_fff51d40, R.color.colorForestGreen),
    NO_ABNORMAL(2, R.string.no_abnormal, R.drawable.ic_diagnose_no_abnormal, R.drawable.circle_ffffb400, R.color.colorForestGreen),
    HIGH(3, R.string.high, R.drawable.ic_diagnose_high, R.drawable.circle_ff975500, R.color.colorForestGreen),
    LOW(4, R.string.low, R.drawable.ic_diagnose_low, R.drawable.circle_ff73b700, R.color.colorForestGreen),
    INEFFECTIVENESS(5, R.string.ineffectiveness, R.drawable.ic_diagnose_ineffectiveness, R.drawable.circle_ff04e9ff, R.color.colorForestGreen),
    WAIT_FOR_FEEDBACK(6, R.string.wait_for_feedback, R.drawable.ic_diagnose_wait_for_feedback, R.drawable.circle_ff2d6fff, R.color.colorForestGreen),
    SUSPICIOUS_ABNORMAL(7, R.string.sub_suspicious_abnormal, R.drawable.ic_diagnose_suspicious_abnormal, R.drawable.circle_ff002de1, R.color.colorForestGreen);
    
    /**
     * The single Finder instance; the null argument only selects the marker constructor.
     */
    public static final Finder Companion = new Finder(null);
    /**
     * Filled once in the static block below; the codes are all distinct, so each put adds a new
     * key.
     */
    private static final Map<Integer, DiagnoseResult> map = new HashMap<>();
    private final int bgResId;
    private final int diagnose;
    private final int iconResId;
    private final int resultResId;
    private final int textColorResId;

    DiagnoseResult(int diagnose, int resultResId, int iconResId, int bgResId, int textColorResId) {
        this.diagnose = diagnose;
        this.resultResId = resultResId;
        this.iconResId = iconResId;
        this.bgResId = bgResId;
        this.textColorResId = textColorResId;
    }

    public final int getBgResId() {
        return this.bgResId;
    }

    public final int getDiagnose() {
        return this.diagnose;
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final int getResultResId() {
        return this.resultResId;
    }

    public final int getTextColorResId() {
        return this.textColorResId;
    }

    public static final class Finder {
        private Finder() {
        }

        public Finder(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Returns null for a code with no constant, for example 8 or a null Integer, because
         * HashMap.get yields null for absent keys, so callers must check before reading resources.
         */
        public final DiagnoseResult find(Integer diagnose) {
            return getMap().get(diagnose);
        }

        public final Map<Integer, DiagnoseResult> getMap() {
            return DiagnoseResult.map;
        }
    }

    static {
        // Static initializers run in source order, so this loop runs after the constants and the
        // map field have been created.
        for (DiagnoseResult it : values()) {
            map.put(Integer.valueOf(it.diagnose), it);
        }
    }
}

/*
 * Lists the measured items a diagnosis can cover, each pairing a numeric category code with a
 * title string and an icon drawable for display; toString resolves the title through the
 * application context.
 */
package com.evremex.health.core;

import androidx.annotation.Keep;

import com.evremex.health.R;
import com.evremex.health.WxHealthApp;

@Keep
public enum DiagnoseCategory {
    /**
     * Both heart entries share ic_heart_rate and both sound entries share ic_heart_sound, so an
     * icon does not identify a category; use getCategory for that.
     */
    HEART_RATE(1, R.string.heart_rate, R.drawable.ic_heart_rate),
    HEART_RHYTHM(2, R.string.heart_rhythm, R.drawable.ic_heart_rate),
    PCG1(3, R.string.heart_sound_1_diagnose, R.drawable.ic_heart_sound),
    PCG2(4, R.string.heart_sound_2_diagnose, R.drawable.ic_heart_sound),
    BLOOD_PRESSURE(5, R.string.blood_pressure, R.drawable.ic_blood_pressure),
    BLOOD_SUGAR_PRE(6, R.string.blood_sugar_desc_before, R.drawable.ic_blood_sugar),
    BLOOD_SUGAR_POST(7, R.string.blood_sugar_desc_after, R.drawable.ic_blood_sugar),
    GLYCOSYLATED_HEMOGLOBIN(8, R.string.hba1c, R.drawable.ic_glycosylated_hemoglobin);

    private final int category;
    private final int iconResId;
    private final int titleResId;

    DiagnoseCategory(int category, int titleResId, int iconResId) {
        this.category = category;
        this.titleResId = titleResId;
        this.iconResId = iconResId;
    }

    public final int getCategory() {
        return this.category;
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final int getTitleResId() {
        return this.titleResId;
    }

    /**
     * Returns the localized title from the app's current resources, so the text follows the device
     * language.
     */
    @Override
    public String toString() {
        return WxHealthApp.getAppContext().getString(this.titleResId);
    }
}

/*
 * Maps single readings to HIGH, NORMAL, LOW or UNKNOWN using fixed cut-offs. Every method is
 * static and depends only on its arguments.
 */
package com.evremex.health.core.algorithm;

import com.evremex.health.core.DiagnoseResult;

public class LabResultDiagnoser {

    /**
     * HIGH when systolic reaches 140 or diastolic reaches 90. Otherwise LOW when systolic is under
     * 90, or when the rate is 60 or less and diastolic is under 60. For example, rate 70 at 100/55
     * is NORMAL, but rate 55 at 100/55 is LOW.
     */
    public static DiagnoseResult diagnoseBloodPressure(int heartRate, int systolic, int diastolic) {
        if (systolic < 140 && diastolic < 90) {
            if (heartRate <= 60 || systolic >= 90) {
                if (heartRate <= 60 && (systolic < 90 || diastolic < 60)) {
                    return DiagnoseResult.LOW;
                } else {
                    return DiagnoseResult.NORMAL;
                }
            } else {
                return DiagnoseResult.LOW;
            }
        } else {
            return DiagnoseResult.HIGH;
        }
    }

    public static DiagnoseResult diagnosePostprandialGlucose(float value) {
        // NORMAL covers [3.9, 7.8), LOW covers (0, 3.9) and HIGH starts at 7.8; zero, negatives
        // and NaN fail every comparison and give UNKNOWN.
        if (value >= 7.8F) {
            return DiagnoseResult.HIGH;
        } else if (value > 0.0F && value < 3.9F) {
            return DiagnoseResult.LOW;
        } else {
            return value >= 3.9F && value < 7.8F ? DiagnoseResult.NORMAL : DiagnoseResult.UNKNOWN;
        }
    }

    public static DiagnoseResult diagnoseFastingGlucose(float value) {
        // Same layout as the postprandial check, with 6.1 as the upper bound.
        if (value >= 6.1F) {
            return DiagnoseResult.HIGH;
        } else if (value > 0.0F && value < 3.9F) {
            return DiagnoseResult.LOW;
        } else {
            return value >= 3.9F && value < 6.1F ? DiagnoseResult.NORMAL : DiagnoseResult.UNKNOWN;
        }
    }

    public static DiagnoseResult diagnoseUricAcid(float value) {
        // Only 30 to 300 is classified; anything below 30 or above 300, including NaN, gives
        // UNKNOWN.
        if (value >= 30.0F && value < 55.0F) {
            return DiagnoseResult.LOW;
        } else if (value >= 55.0F && value <= 100.0F) {
            return DiagnoseResult.NORMAL;
        } else {
            return value > 100.0F && value <= 300.0F ? DiagnoseResult.HIGH : DiagnoseResult.UNKNOWN;
        }
    }

    public static DiagnoseResult diagnoseRatio(float value) {
        // Follows the glucose layout with bounds 0.039 and 0.061, so zero, negatives and NaN give
        // UNKNOWN.
        if (value >= 0.061F) {
            return DiagnoseResult.HIGH;
        } else if (value > 0.0F && value < 0.039F) {
            return DiagnoseResult.LOW;
        } else {
            return value >= 0.039F && value < 0.061F ? DiagnoseResult.NORMAL : DiagnoseResult.UNKNOWN;
        }
    }
}

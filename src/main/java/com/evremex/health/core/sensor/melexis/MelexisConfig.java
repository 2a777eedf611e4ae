/*
 * Converts raw readings from an infrared sensor into a temperature. parseCalibrationParams decodes
 * a block of at least 78 bytes into fixed-point calibration constants. parseTempParams decodes 14
 * bytes of live measurement words, and computeTemperature combines both, so both parse calls must
 * come before it. All three share the instance fields and none resets them, so values from earlier
 * calls persist until overwritten.
 */
package com.evremex.health.core.sensor.melexis;

import android.util.Log;

import com.evremex.health.util.AppLogger;

import java.util.Arrays;

public class MelexisConfig {
    /**
     * Signed fixed-point calibration words as read from the device; computeTemperature scales each
     * by a power of two before use.
     */
    private int rawVBase;
    private int rawSlopeX;
    private int rawCurveY;
    private int rawWBase;

    private int rawFieldH;
    private int rawOffsetG;
    private int rawSensitivityZ;
    private int rawCoeffA;
    private int rawCoeffB;
    private short rawScaledM;
    private short rawScaledN;
    private short rawCoeffC;
    private short rawCoeffD;

    /**
     * Live measurement words, all signed 16-bit and refreshed together by parseTempParams.
     */
    private short tempConfig;
    private short ramValue4;
    private short ramValue5;
    private short ramValue6;
    private short ramValue7;
    private short ramValue8;
    private short ramValue9;

    /**
     * Intermediate results of computeTemperature, kept as fields and overwritten on every call.
     */
    private double scaledM;
    private double scaledN;
    private double scaledDenomO;
    private double denomQ;
    private double averageRam;

    private double offsetV;
    private double offsetW;
    private double slopeX;
    private double curveY;
    private double tempRatio;
    private double ambientTemp;

    private double sensitivityZ;
    private double coeffA;
    private double coeffB;
    private double coeffC;
    private double coeffD;
    private double refTempE;
    private double refTempF;
    private double tempSlopeH;
    private double dutAmbientTemp;
    private double ambientKelvin;
    private double emissivity;
    private double dutObjectTemp;

    private double bodyTemp;

    private double rawOffsetI;
    private double irSignal;
    private double irCompensated;

    /**
     * Signal magnitude above which computeTemperature returns the body-temperature mapping instead
     * of the raw object temperature.
     */
    private double ramThreshold = 22d;

    /**
     * Until both parse methods have run, the divisors here are zero and the double arithmetic
     * yields infinities or NaN rather than throwing.
     */
    public double computeTemperature() {
        Log.d("MelexisConfig", "calculateTempValue() called");

        scaledM = Math.pow(2, -10) * rawScaledM;
        denomQ = ramValue9 + (scaledM * ramValue6) / 12;
        // Scales the reading by 2^19 so it can be compared with the offsets rawOffsetG and
        // rawVBase, which are scaled by 2^-8.
        tempRatio = ((ramValue6 / 12d) / denomQ) * Math.pow(2, 19);

        // Bits 2 to 6 of tempConfig choose which RAM pair to average: 0x0004 gives 1 (ramValue4
        // and ramValue5) and 0x0008 gives 2 (ramValue7 and ramValue8). Any other value leaves
        // averageRam from the previous call, or 0 on the first call.
        switch ((tempConfig >> 2) & 0x1F) {
            case 1:
                averageRam = (ramValue4 + ramValue5) / 2d;
                break;
            case 2:
                averageRam = (ramValue7 + ramValue8) / 2d;
                break;
        }

        scaledN = Math.pow(2, -10) * rawScaledN;
        scaledDenomO = ramValue9 + (scaledN * ramValue6) / 12;
        irSignal = (averageRam / 12) / scaledDenomO * Math.pow(2, 19);

        offsetV = rawVBase * Math.pow(2, -8);
        offsetW = rawWBase * Math.pow(2, -8);
        slopeX = rawSlopeX * Math.pow(2, -20);
        curveY = rawCurveY * Math.pow(2, -44);
        // The first ambient estimate, quadratic in the ratio. It drives the bounds and slopes of
        // the body-temperature mapping below.
        ambientTemp = offsetW + (tempRatio - offsetV) / slopeX + curveY * (tempRatio - offsetV) * (tempRatio - offsetV);

        sensitivityZ = rawSensitivityZ * Math.pow(2, -46);
        coeffA = rawCoeffA * Math.pow(2, -36);
        coeffB = rawCoeffB * Math.pow(2, -36);
        coeffC = rawCoeffC * Math.pow(2, -14);
        coeffD = rawCoeffD * Math.pow(2, -14);
        refTempE = 25;
        refTempF = 25;
        tempSlopeH = rawFieldH * Math.pow(2, -16);
        rawOffsetI = rawOffsetG * Math.pow(2, -8);

        // The second, linear ambient estimate. It feeds the object-temperature solution, not the
        // bounds.
        dutAmbientTemp = refTempF + (tempRatio - rawOffsetI) / tempSlopeH;

        ambientKelvin = dutAmbientTemp + 273.15;
        emissivity = 1.;
        dutObjectTemp = refTempF;
        // The object temperature appears on both sides of the equation, so it is solved by three
        // fixed-point passes starting from 25. Each pass recomputes the compensated signal with
        // the latest estimate and takes the fourth root of Ta(K)^4 plus that signal.
        irCompensated = irSignal / (emissivity * sensitivityZ * coeffC * (1 + coeffB * (dutObjectTemp - refTempE) + coeffA * (dutAmbientTemp - refTempF)));
        dutObjectTemp = Math.pow(Math.pow(ambientKelvin, 4) + irCompensated, 0.25) - 273.15 - coeffD;
        irCompensated = irSignal / (emissivity * sensitivityZ * coeffC * (1 + coeffB * (dutObjectTemp - refTempE) + coeffA * (dutAmbientTemp - refTempF)));
        dutObjectTemp = Math.pow(Math.pow(ambientKelvin, 4) + irCompensated, 0.25) - 273.15 - coeffD;
        irCompensated = irSignal / (emissivity * sensitivityZ * coeffC * (1 + coeffB * (dutObjectTemp - refTempE) + coeffA * (dutAmbientTemp - refTempF)));
        dutObjectTemp = Math.pow(Math.pow(ambientKelvin, 4) + irCompensated, 0.25) - 273.15 - coeffD;

        /*
         * Object-temperature bounds:
         *  At Ta<=25
         *      lowerT = 32.66+0.186*(Ta-25)
         *      upperT = 34.84+0.148*(Ta-25)
         *  At Ta>25
         *      lowerT = 32.66+0.086*(Ta-25)
         *      upperT = 34.84+0.1*(Ta-25)
         * Between the bounds the result is mapped linearly onto 36.3..36.8;
         * outside them a slope depending on Ta is applied.
         */
        double lowerT;
        double upperT;
        // The branch is chosen by ambientTemp. For example, Ta = 25 gives lowerT = 32.66 and
        // upperT = 34.84.
        if (ambientTemp <= 25) {
            lowerT = 32.66 + 0.186 * (ambientTemp - 25);
            upperT = 34.84 + 0.148 * (ambientTemp - 25);
        } else {
            lowerT = 32.66 + 0.086 * (ambientTemp - 25);
            upperT = 34.84 + 0.1 * (ambientTemp - 25);
        }
        // With those bounds, an object temperature of 33.75 maps to 36.3 + 0.5/2.18 × 1.09 =
        // 36.55. If dutObjectTemp is NaN, no branch runs and bodyTemp keeps its previous value.
        if (lowerT <= dutObjectTemp && dutObjectTemp <= upperT) {
            bodyTemp = 36.3 + (0.5 / (upperT - lowerT)) * (dutObjectTemp - lowerT);
        } else if (dutObjectTemp > upperT) {
            bodyTemp = 36.8 + (0.829321 + 0.002364 * ambientTemp) * (dutObjectTemp - upperT);
        } else if (dutObjectTemp < lowerT) {
            bodyTemp = 36.3 + (0.551658 + 0.021525 * ambientTemp) * (dutObjectTemp - lowerT);
        }
        AppLogger.debugTag("MelexisConfig", "mS, mTa, mTA_DUT, mTO_DUT, mTbody = " + averageRam + ", " + ambientTemp + ", " + dutAmbientTemp + ", " + dutObjectTemp +", "
                + bodyTemp);
        // The selected average must exceed the threshold in magnitude: averageRam 30 returns
        // bodyTemp, while 10 or -10 returns dutObjectTemp.
        if (Math.abs(averageRam) > ramThreshold) {
            return bodyTemp;
        } else {
            return dutObjectTemp;
        }
    }

    public void parseCalibrationParams(byte[] params) {
        Log.d("MelexisConfig", "fillParams() called with: params = " + Arrays.toString(params));
        // Each 32-bit value is two big-endian 16-bit halves, low half first: bytes 12 34 56 78
        // give 0x56781234. Reading index 77 means a shorter array throws
        // ArrayIndexOutOfBoundsException.
        this.rawVBase = (params[0] & 0xFF) << 8 | params[1] & 0xFF | (params[2] & 0xFF) << 24 | (params[3] & 0xFF) << 16;
        this.rawSlopeX = (params[4] & 0xFF) << 8 | params[5] & 0xFF | (params[6] & 0xFF) << 24 | (params[7] & 0xFF) << 16;
        this.rawCurveY = (params[8] & 0xFF) << 8 | params[9] & 0xFF | (params[10] & 0xFF) << 24 | (params[11] & 0xFF) << 16;
        this.rawWBase = (params[12] & 0xFF) << 8 | params[13] & 0xFF | (params[14] & 0xFF) << 24 | (params[15] & 0xFF) << 16;

        byte buf16 = params[16];
        byte buf17 = params[17];
        byte buf18 = params[18];
        byte buf19 = params[19];
        byte buf20 = params[20];
        byte buf21 = params[21];
        byte buf23 = params[23];
        byte buf24 = params[24];
        byte buf24_1 = params[24];
        byte buf25 = params[25];
        byte buf26 = params[26];
        byte buf27 = params[27];
        byte buf28 = params[28];
        byte buf29 = params[29];
        byte buf30 = params[30];
        byte buf31 = params[31];
        byte buf32 = params[32];
        byte buf33 = params[33];
        byte buf34 = params[34];
        byte buf35 = params[35];
        byte buf36 = params[36];
        byte buf37 = params[37];
        byte buf38 = params[38];
        byte buf39 = params[39];
        byte buf40 = params[40];
        byte buf41 = params[41];
        byte buf42 = params[42];
        byte buf43 = params[43];
        byte buf44 = params[44];
        byte buf45 = params[45];
        byte buf46 = params[46];
        byte buf47 = params[47];

        this.rawFieldH = (params[48] & 0xFF) << 8 | params[49] & 0xFF | (params[50] & 0xFF) << 24 | (params[51] & 0xFF) << 16;
        this.rawOffsetG = (params[52] & 0xFF) << 8 | params[53] & 0xFF | (params[54] & 0xFF) << 24 | (params[55] & 0xFF) << 16;
        this.rawSensitivityZ = (params[56] & 0xFF) << 8 | params[57] & 0xFF | (params[58] & 0xFF) << 24 | (params[59] & 0xFF) << 16;
        this.rawCoeffA = (params[60] & 0xFF) << 8 | params[61] & 0xFF | (params[62] & 0xFF) << 24 | (params[63] & 0xFF) << 16;
        this.rawCoeffB = (params[64] & 0xFF) << 8 | params[65] & 0xFF | (params[66] & 0xFF) << 24 | (params[67] & 0xFF) << 16;
        // The masks clear sign extension before combining, and the cast back to short restores the
        // sign: bytes FF FE give -2.
        this.rawScaledM = (short) (((short) params[68] & 0xFF) << 8 | (short) params[69] & 0xFF);
        this.rawScaledN = (short) (((short) params[70] & 0xFF) << 8 | (short) params[71] & 0xFF);

        byte buf72 = params[72];
        byte buf73 = params[73];
        this.rawCoeffC = (short) (((short) params[74] & 0xFF) << 8 | (short) params[75] & 0xFF);
        this.rawCoeffD = (short) (((short) params[76] & 0xFF) << 8 | (short) params[77] & 0xFF);
        Log.d("MelexisConfig", "Ha:" + Integer.toHexString(this.rawCoeffC));
        Log.d("MelexisConfig", "Hb:" + Integer.toHexString(this.rawCoeffD));
    }

    public void parseTempParams(byte[] tempParams) {
        Log.d("MelexisConfig", "fillTempParams() called with: tempParams = " + Arrays.toString(tempParams));
        // Reads indices 0 to 13 as seven big-endian signed 16-bit words, in field order.
        this.tempConfig = (short) (((short) tempParams[0] & 0xFF) << 8 | (short) tempParams[1] & 0xFF);
        this.ramValue4 = (short) (((short) tempParams[2] & 0xFF) << 8 | (short) tempParams[3] & 0xFF);
        this.ramValue5 = (short) (((short) tempParams[4] & 0xFF) << 8 | (short) tempParams[5] & 0xFF);
        this.ramValue6 = (short) (((short) tempParams[6] & 0xFF) << 8 | (short) tempParams[7] & 0xFF);
        this.ramValue7 = (short) (((short) tempParams[8] & 0xFF) << 8 | (short) tempParams[9] & 0xFF);
        this.ramValue8 = (short) (((short) tempParams[10] & 0xFF) << 8 | (short) tempParams[11] & 0xFF);
        this.ramValue9 = (short) (((short) tempParams[12] & 0xFF) << 8 | (short) tempParams[13] & 0xFF);
        AppLogger.debugTag("MelexisConfig",
                "mRAM_4...mRAM_9 = " + ramValue4 + ", " + ramValue5 + ", " + ramValue6 + ", " + ramValue7 + ", " + ramValue8 + ", " + ramValue9);
    }
}

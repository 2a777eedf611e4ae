/*
 * Estimates one heart rate in beats per minute from a slice of ECG samples. calcHeartRate passes
 * the samples to the shared analysis core and reads back RR intervals with a parallel validity
 * flag array. It then averages two estimates: calcMeanHeartRate drops the single highest and
 * lowest per-beat rate, and calcTrimmedHeartRate drops the lowest and the two highest. Both
 * helpers keep only intervals flagged 1 and use the newest 12, but switch to a four-beat average
 * when the newest three intervals exceed 1200 ms.
 */
package com.evremex.health.core.algorithm;

import android.util.Log;

import com.evremex.health.core.WxCoreInterface;
import com.evremex.health.util.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeartRateCalculator {

    /**
     * One core instance serves every caller, so its input and output state must be handled as a
     * unit.
     */
    private static WxCoreInterface core = WxCoreInterface.getInstance();

    public static int calcHeartRate(float ecgData[], int start, int size) {
        Log.d("HeartRateCalculator", "calcHeartRate() called with: ecgData = [" + ecgData[0] + ", " + ecgData[1] + ", " + ecgData[2] + ", " + ecgData[3] + "...], start = [" + start + "], size = [" + size + "]");

        int rr[];
        int ecgValidArray[];
        // Setting the data, analysing it and reading both arrays happen under one lock, so a
        // concurrent call cannot replace the input between analyzeEx and the getters.
        synchronized (core) {
            core.setEcgData(ecgData, start, size);
            core.analyzeEx();

            rr = core.getRRArray();
            ecgValidArray = core.getEcgValidArray();
        }

        int meanHr = calcMeanHeartRate(rr, ecgValidArray);
        int trimmedHr = calcTrimmedHeartRate(rr, ecgValidArray);

        // Rounds the midpoint of the two estimates half up; for example, 74 and 71 give 72.5 +
        // 0.5, which becomes 73. A -1 from either helper enters this average unchanged.
        int heartRate = (int)(((meanHr + trimmedHr) * 1.0 / 2) + 0.5);
        Log.d("HeartRateCalculator", "calcHeartRate: heartRate = " + heartRate);

        return heartRate;
    }

    // 计算平均心率。如果最后3个有效RR间期都>1200ms，则取最后4个RR间期的平均心率
    // 如果>12个RR，则取最新12个RR
    // 如果≤2个RR，直接取平均；如果>2个RR，先算出心率数组，去掉最大和最小值，其余取平均
    private static int calcMeanHeartRate(int rr[], int ecgValidArray[]) {
        Log.d("HeartRateCalculator", "calcMeanHeartRate: rr = " + Arrays.toString(rr));
        Log.d("HeartRateCalculator", "calcMeanHeartRate: ecgValidArray = " + Arrays.toString(ecgValidArray));

        List<Integer> validRRList = new ArrayList<Integer>();

        // Keeps rr[i] only where ecgValidArray[i] is 1; the scan stops at the shorter of the two
        // arrays, so unmatched trailing intervals are dropped.
        for (int index = 0; index < rr.length; index++) {
            if (index < ecgValidArray.length) {
                if (ecgValidArray[index] == 1) {
                    validRRList.add(rr[index]);
                }
            } else {
                break;
            }
        }
        // Stays -1 when no valid interval exists.
        int heartRate = -1;
        int rrArrSize = validRRList.size();
        // Slow-rhythm branch, which needs at least four valid intervals with the newest three
        // above 1200 ms; each per-beat rate is rounded before averaging. For example, 800, 1250,
        // 1300 and 1500 give 75, 48, 46 and 40, a sum of 209, and 209/4 = 52.25 becomes 52.
        if (rrArrSize >= 4 && validRRList.get(rrArrSize - 1) > 1200
                &&  validRRList.get(rrArrSize - 2) > 1200
                && validRRList.get(rrArrSize - 3) > 1200) {
            heartRate = (int)(60000.0 / validRRList.get(rrArrSize - 1) + 0.5)
                    + (int)(60000.0 / validRRList.get(rrArrSize - 2) + 0.5)
                    + (int)(60000.0 / validRRList.get(rrArrSize - 3) + 0.5)
                    + (int)(60000.0 / validRRList.get(rrArrSize - 4) + 0.5);
            heartRate = (int)((heartRate * 1.0 / 4) + 0.5);
            Log.d("HeartRateCalculator", "calcMeanHeartRate: last 3 period > 1200 ms, heartRate = " + heartRate);

            return heartRate;
        }

        List<Integer> last12RRList = new ArrayList<Integer>();
        if (validRRList.size() > 12) {
            // subList returns a view of validRRList, which is local and not changed afterwards.
            last12RRList = validRRList.subList(validRRList.size() - 12, validRRList.size());
        } else {
            last12RRList.addAll(validRRList);
        }
        Log.d("HeartRateCalculator", "calcMeanHeartRate: last12RRList = " + Arrays.toString(last12RRList.toArray()));

        int hrArr[] = new int[last12RRList.size()];
        for (int index = 0; index < last12RRList.size(); index++) {
            // Turns each interval into a rounded per-beat rate, so 800 ms gives 75.
            hrArr[index] = (int)(60000.0 / last12RRList.get(index) + 0.5);
        }
        Log.d("HeartRateCalculator", "calcMeanHeartRate: last 12 hr array = " + Arrays.toString(hrArr));

        // One or two rates are averaged without trimming; with none, heartRate stays -1.
        if (hrArr.length <= 2 && hrArr.length > 0) {
            heartRate = MathUtils.average(hrArr);
        } else if (hrArr.length > 2) {
            int maxHr = MathUtils.max(hrArr);
            int minHr = MathUtils.min(hrArr);
            // Removes one copy each of the highest and lowest rate, so duplicates of either stay.
            // For example, 70, 72, 75 and 80 leave 72 + 75 = 147, and 147/2 = 73.5 rounds to 74.
            int total = MathUtils.sum(hrArr) - maxHr - minHr;
            heartRate = (int)(total * 1.0 / (hrArr.length - 2) + 0.5);
        }

        Log.d("HeartRateCalculator", "calcMeanHeartRate: last12HrList = " + Arrays.toString(hrArr) + ", heartRate = " + heartRate);
        return heartRate;
    }

    // 计算平均心率。如果最后3个有效RR间期都>1200ms，则取最后4个RR间期的平均心率
    // 如果>12个RR，则取最新12个RR
    // 如果≤4个RR，直接取平均；如果>4个RR，先算出心率数组，去掉最小值和两个最大值，其余取平均
    private static int calcTrimmedHeartRate(int rr[], int ecgValidArray[]) {
        Log.d("HeartRateCalculator", "calcMeanHeartRate2: rr = " + Arrays.toString(rr));
        Log.d("HeartRateCalculator", "calcMeanHeartRate2: ecgValidArray = " + Arrays.toString(ecgValidArray));

        List<Integer> validRRList = new ArrayList<Integer>();

        for (int index = 0; index < rr.length; index++) {
            if (index < ecgValidArray.length) {
                if (ecgValidArray[index] == 1) {
                    validRRList.add(rr[index]);
                }
            } else {
                break;
            }
        }
        int heartRate = -1;
        int rrArrSize = validRRList.size();
        // Same slow-rhythm branch and four-beat average as in calcMeanHeartRate.
        if (rrArrSize >= 4 && validRRList.get(rrArrSize - 1) > 1200
                &&  validRRList.get(rrArrSize - 2) > 1200
                && validRRList.get(rrArrSize - 3) > 1200) {
            heartRate = (int)(60000.0 / validRRList.get(rrArrSize - 1) + 0.5)
                    + (int)(60000.0 / validRRList.get(rrArrSize - 2) + 0.5)
                    + (int)(60000.0 / validRRList.get(rrArrSize - 3) + 0.5)
                    + (int)(60000.0 / validRRList.get(rrArrSize - 4) + 0.5);
            heartRate = (int)((heartRate * 1.0 / 4) + 0.5);
            Log.d("HeartRateCalculator", "calcMeanHeartRate2: last 3 period > 1200 ms, heartRate = " + heartRate);

            return heartRate;
        }

        List<Integer> last12RRList = new ArrayList<Integer>();
        if (validRRList.size() > 12) {
            last12RRList = validRRList.subList(validRRList.size() - 12, validRRList.size());
        } else {
            last12RRList.addAll(validRRList);
        }
        Log.d("HeartRateCalculator", "calcMeanHeartRate2: last12RRList = " + Arrays.toString(last12RRList.toArray()));

        int hrArr[] = new int[last12RRList.size()];
        for (int index = 0; index < last12RRList.size(); index++) {
            hrArr[index] = (int)(60000.0 / last12RRList.get(index) + 0.5);
        }
        // Up to four rates are averaged untrimmed, because dropping three would leave at most one.
        if (hrArr.length <= 4 && hrArr.length > 0) {
            heartRate = MathUtils.average(hrArr);
        } else if (hrArr.length > 4) {
            Arrays.sort(hrArr);
            Log.d("HeartRateCalculator", "calcMeanHeartRate2: sorted hrArray = " + Arrays.toString(hrArr));

            // After the ascending sort, the lowest and the two highest are dropped, leaving at
            // least two values. For example, 60, 70, 72, 75 and 90 leave 70 + 72 = 142, and 142/2
            // = 71.
            int total = MathUtils.sum(hrArr) - hrArr[0] - hrArr[hrArr.length - 2] - hrArr[hrArr.length - 1];
            heartRate = (int)(total * 1.0 / (hrArr.length - 3) + 0.5);
            Log.d("HeartRateCalculator", "calcMeanHeartRate2: heartRate = " + heartRate);
        }

        Log.d("HeartRateCalculator", "calcMeanHeartRate2: last12HrList = " + Arrays.toString(hrArr) + ", heartRate = " + heartRate);
        return heartRate;
    }
}

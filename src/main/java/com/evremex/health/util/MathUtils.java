/*
 * Static array statistics: whole-array integer average, sum, max and min, plus mean, variance and
 * standard deviation over the float range [start, end). Each method returns 0 instead of throwing
 * when the array is null or empty or, for the range methods, when the range is empty or out of
 * bounds, so a 0 result alone does not show the input was valid.
 */
package com.evremex.health.util;

import android.util.Log;

public class MathUtils {
    public static int average(int[] a) {
        int result = 0;

        if (a != null && a.length != 0) {
            int sum = a[0];
            for (int i = 1; i < a.length; i++) {
                sum += a[i];
            }
            // Integer division truncates toward zero, so {1, 2} averages to 1 and {-1, -2} to -1;
            // the int sum can overflow for large values.
            result = sum / a.length;
        }

        return result;
    }

    public static float mean(float[] a, int start, int end) {
        float result = 0.0f;

        if (a != null && a.length != 0 && start < end && start >= 0 && end <= a.length) {
            int n = end - start;
            float sum = 0.0f;
            for (int i = start; i < end; i++) {
                sum += a[i];
            }
            // Example: a = {1, 2, 3, 4}, start 1, end 3 sums 2 + 3 over n = 2, giving 2.5.
            result = sum * 1.0f / n;
        }

        return result;
    }

    public static int sum(int[] a) {
        int result = 0;

        if (a != null && a.length != 0) {
            int sum = a[0];
            for (int i = 1; i < a.length; i++) {
                sum += a[i];
            }
            result = sum;
            Log.d("MathUtils", "sum: sum = " + result);
        }
        return result;
    }

    public static int max(int[] a) {
        int max = 0;

        if (a != null && a.length != 0) {
            max = a[0];
            // Starting at index 0 just compares a[0] with itself; an all-negative array still
            // gives its true maximum because max begins at a[0], not 0.
            for (int i = 0; i < a.length; i++) {
                if (a[i] > max) {
                    max = a[i];
                }
            }
        }

        return max;
    }

    public static int min(int[] a) {
        int min = 0;

        if (a != null && a.length != 0) {
            min = a[0];
            for (int i = 0; i < a.length; i++) {
                if (a[i] < min) {
                    min = a[i];
                }
            }
        }

        return min;
    }

    public static double variance(float[] a, int start, int end) {
        double result = 0.0;

        if (a != null && a.length != 0 && start < end && start >= 0 && end <= a.length) {
            float mean = mean(a, start, end);
            for (int i = start; i < end; i++) {
                result += Math.pow(a[i] - mean, 2);
            }
            // Divides by the count, not count minus one, giving the population variance: {1, 3}
            // has mean 2 and variance (1 + 1) / 2 = 1.
            result = result * 1.0 / (end - start);
        }

        return result;
    }

    public static float standardDeviation(float[] a, int start, int end) {
        float result = 0.0f;

        if (a != null && a.length != 0 && start < end && start >= 0 && end <= a.length) {
            double variance = variance(a, start, end);
            result = (float) Math.sqrt(variance);
        }

        return result;
    }
}

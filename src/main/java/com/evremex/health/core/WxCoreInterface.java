/*
 * Serves as the Java side of the native wxcore library: a lazily created singleton whose methods
 * are all native, with the library loaded by the static block when the class is first initialized.
 */
package com.evremex.health.core;

public class WxCoreInterface {

    private static WxCoreInterface instance;

    public static WxCoreInterface getInstance() {
        if (instance == null) {
            instance = new WxCoreInterface();
        }
        return instance;
    }

    private WxCoreInterface() {
    }

    public native void analyzeEx();

    public native String getCoreAlgorithmVersion();

    public native int getMeanHeartRate();

    public native String getStrArRange();

    public native void setDataFile(String dataFile, boolean flag);

    public native void setEcgData(float[] data, int interval, int length);

    public native float[] filterPCG(float[] data, int interval, int length);

    public native void filter8kInit();

    public native void filterInit();

    public native float[] filter8kPCG(float[] data, int interval, int length);

    public native int[] getEcgValidArray();

    public native float[] filterECG(float[] data, int interval, int length);

    public native int[] getRRArray();

    static {
        // Throws UnsatisfiedLinkError during class initialization if libwxcore cannot be found for
        // the device, before any native method can run.
        System.loadLibrary("wxcore");
    }

}

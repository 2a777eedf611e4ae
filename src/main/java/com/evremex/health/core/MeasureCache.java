/*
 * Lazily creates and caches per-device values in the shared BleConstants maps, so the first lookup
 * for a device name decides what every later lookup returns.
 */
package com.evremex.health.core;

public class MeasureCache {

    /**
     * A cached value wins regardless of the age or gender passed later. For example, age 25 with
     * gender 2 gives 150, age 40 male gives 150, and age 5 gives 50 for any gender.
     */
    public static int thresholdFor(String deviceName, int age, int gender) {
        int ret;
        if (BleConstants.thresholdByDevice.containsKey(deviceName)) {
            return BleConstants.thresholdByDevice.get(deviceName);
        }
        if (age <= 10) {
            ret = 50;
        } else if (age > 10 && age < 40) {
            ret = gender == Gender.MALE.getCode() ? 100 : 150;
        } else {
            ret = gender == Gender.MALE.getCode() ? 150 : 200;
        }
        BleConstants.thresholdByDevice.put(deviceName, ret);
        return ret;

    }

    /**
     * Returns the same CollectStatus object for a name on every call, so changes made through it
     * are seen by all callers.
     */
    public static CollectStatus getCollectStatus(String deviceName) {
        CollectStatus status;
        if (BleConstants.collectStatusByDevice.containsKey(deviceName)) {
            status = BleConstants.collectStatusByDevice.get(deviceName);
        } else {
            status = new CollectStatus();
            BleConstants.collectStatusByDevice.put(deviceName, status);
        }
        return status;
    }
}

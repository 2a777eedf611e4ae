package com.evremex.health;

import stubs.device.ClassicDevice;
import stubs.device.ShadowBleAdapter;
import stubs.device.ShadowRfcommDevice;
import stubs.server.WxServer;

/** The stand-ins the app talks to, started once for the whole run (see the README). */
public final class StandIns {

    private static WxServer server;

    private StandIns() {
    }

    /**
     * Starts the device stand-ins in the running app's Bluetooth: the paired classic device, and in range
     * the Bluetooth LE device and the oximeter (the latter need ShadowBleAdapter among the shadows).
     */
    public static ClassicDevice startDevices() {
        ClassicDevice device = ShadowRfcommDevice.start();
        ShadowBleAdapter.install();
        return device;
    }

    /** Starts the server stand-in on a free local port; the app's base URL setting then points at it. */
    public static synchronized WxServer start() {
        if (server == null) {
            server = WxServer.start(0);
        }
        System.setProperty("wxhealth.server.url", server.baseUrl());
        return server;
    }
}

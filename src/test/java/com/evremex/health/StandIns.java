package com.evremex.health;

import static org.junit.Assert.assertEquals;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.server.ApiService;
import com.evremex.health.server.HttpResponse;
import com.evremex.health.server.RetrofitClient;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Random;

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

    /**
     * Registers and activates an account on the server stand-in and signs in as sign-in does: the
     * session cookie (kept by the app's cookie store) and the account id and name in AccountPrefs.
     */
    public static String signIn() {
        ApiService api = RetrofitClient.getInstance().create(ApiService.class);
        Random random = new Random();
        String phone = "139" + String.format(Locale.US, "%08d", random.nextInt(100_000_000));
        String name = "acc" + random.nextInt(1_000_000);
        assertEquals(10000, api.registerByPhone(1, name, phone, "secret1").blockingGet().getResultCode());
        assertEquals(10000, api.registerVerifyPhone(phone, start().lastCode(phone)).blockingGet().getResultCode());
        HttpResponse<JsonObject> login = api.loginByPhone("token", 1, phone, "secret1").blockingGet();
        String id = login.getData().getAsJsonObject("account").get("account_id").getAsString();
        AccountPrefs.getInstance().setAccountId(id);
        AccountPrefs.getInstance().setAccountName(name);
        return id;
    }
}

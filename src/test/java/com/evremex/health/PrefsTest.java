package com.evremex.health;

import static org.junit.Assert.assertEquals;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.app.info.DevicePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void storedValuesAreReadBackByANewInstanceAndClearEmptiesThem() {
        AccountPrefs.getInstance().setAccountName("alice");
        AccountPrefs.getInstance().setAccountPassword("secret1");
        AccountPrefs.getInstance().setWxCookie("JSESSIONID=1");
        DevicePrefs.getInstance().setFirmwareBluetoothName("WX-100");
        DevicePrefs.getInstance().setHrWarningLower(45);
        AppDriver.forgetPrefs();

        assertEquals("alice", AccountPrefs.getInstance().getAccountName());
        assertEquals("secret1", AccountPrefs.getInstance().getAccountPassword());
        assertEquals("JSESSIONID=1", AccountPrefs.getInstance().getWxCookie());
        assertEquals("WX-100", DevicePrefs.getInstance().getFirmwareBluetoothName());
        assertEquals(45, DevicePrefs.getInstance().getHrWarningLower());

        AccountPrefs.clear();
        assertEquals("", AccountPrefs.getInstance().getAccountName());
        assertEquals("", AccountPrefs.getInstance().getAccountPassword());
        assertEquals("", AccountPrefs.getInstance().getWxCookie());
    }
}

/*
 * Rules checked without the device: the 32-byte record frame that FrameEncoder writes and the
 * replay screens read, the sound-sample order of an 18-byte packet, the mapping from battery
 * voltage to percent, the local-midnight day bounds of DateFormatter, and how WxCookieStore keeps,
 * sends and drops the session cookie. Each test first clears the account preferences, so that no
 * stored session carries over from another test.
 */
package com.evremex.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evremex.health.app.info.AccountPrefs;
import com.evremex.health.core.codec.FrameDecoder;
import com.evremex.health.core.codec.PackedSampleDecoder;
import com.evremex.health.server.cookie.WxCookieStore;
import com.evremex.health.util.DateFormatter;
import com.evremex.health.util.FrameEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

@RunWith(RobolectricTestRunner.class)
public class CodecAndSessionRulesTest {

    /**
     * A sign-in URL on the test host, used both to feed cookies into the store and to read them
     * back.
     */
    private static final HttpUrl SERVER = HttpUrl.get("http://127.0.0.1:8080/v2/account/login");

    @Before
    public void noSession() {
        AccountPrefs.clear();
    }

    /** Reads the float at a byte offset of a record frame the way the replay screens do. */
    private static float readAt(byte[] frame, int offset) {
        // Eight ASCII hex digits from the offset hold one float's bits; for example, "3F800000" is
        // 1f.
        String hex = new String(frame, offset, 8, StandardCharsets.UTF_8);
        // Long.parseLong accepts hex above 7FFFFFFF; the int cast keeps the low 32 bits, which
        // intBitsToFloat turns back into the float.
        return Float.intBitsToFloat((int) (Long.parseLong(hex, 16) & 0xFFFFFFFF));
    }

    @Test
    public void recordFrameHoldsTheFourSamplesWhereTheReplayScreensReadThem() {
        byte[] frame = FrameEncoder.encode(-1500f, 2048f, 12.5f, -0.25f).getBytes(StandardCharsets.UTF_8);
        // Four samples of eight hex digits each make 32 bytes.
        assertEquals(32, frame.length);
        assertTrue(frame[0] != 0);
        assertEquals(-1500f, readAt(frame, 0), 0f);
        assertEquals(2048f, readAt(frame, 8), 0f);
        assertEquals(12.5f, readAt(frame, 16), 0f);
        assertEquals(-0.25f, readAt(frame, 24), 0f);
        // The first sample comes first, written in upper-case hex.
        assertEquals("3F800000", FrameEncoder.encode(1f, 0f, 0f, 0f).substring(0, 8));
    }

    @Test
    public void eightKilohertzPacketGivesItsSoundSamplesInTheOrderTheyWereSent() {
        byte[] packet = new byte[18];
        // Writes i into the byte after each of these offsets, so the decoder must give 0 to 7 in
        // order; offset 2 is not among them.
        int[] pairs = {0, 4, 6, 8, 10, 12, 14, 16};
        for (int i = 0; i < 8; i++) {
            packet[pairs[i] + 1] = (byte) i;
        }
        int[] pcg = new int[8];
        PackedSampleDecoder.unpackEighteenBytes(packet, pcg, new int[8]);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7}, pcg);
    }

    @Test
    public void batteryReportGivesPercentOfTheCellRangeClampedAndTheMillivolts() {
        // Payload bytes 0x0F 0xA0 of a type-8 packet: 4000 mV.
        assertArrayEquals(new int[]{75, 4000}, FrameDecoder.decodeVoltage((0x0F << 8) | 0xA0));
        // 3300 mV gives 0 % and 4350 mV gives 100 %, the two ends of the range.
        assertArrayEquals(new int[]{0, 3300}, FrameDecoder.decodeVoltage(3300));
        assertArrayEquals(new int[]{100, 4350}, FrameDecoder.decodeVoltage(4350));
    }

    @Test
    public void dayBoundsAreLocalMidnightsAndEachDayEndsWhereTheNextStarts() {
        long todayStart = DateFormatter.getTodayStart();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(todayStart);
        // Hour, minute, second and millisecond add up to zero only at midnight.
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY) + day.get(Calendar.MINUTE)
                + day.get(Calendar.SECOND) + day.get(Calendar.MILLISECOND));
        assertTrue(todayStart <= System.currentTimeMillis());

        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(day.getTimeInMillis(), DateFormatter.getYesterdayStart());
        // Yesterday ends at today's start, so each day's end equals the next day's start.
        assertEquals(todayStart, DateFormatter.getYesterdayEnd());
        day.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(day.getTimeInMillis(), DateFormatter.getDayBeforeYesterdayStart());
        assertEquals(DateFormatter.getYesterdayStart(), DateFormatter.getDayBeforeYesterdayEnd());
    }

    private static Cookie session(long expiresAt) {
        return new Cookie.Builder().name("JSESSIONID").value("s1").domain("127.0.0.1").path("/")
                .expiresAt(expiresAt).build();
    }

    @Test
    public void sessionCookieIsSentUntilItExpiresAndAnExpiredOneIsDropped() {
        WxCookieStore store = new WxCookieStore();
        // A cookie with an hour left is stored, and then sent with the next request.
        store.saveFromResponse(SERVER, Collections.singletonList(session(System.currentTimeMillis() + 3_600_000)));
        assertEquals("s1", store.loadForRequest(SERVER).get(0).value());

        // The server ends the session (sign-out) with the same cookie already expired.
        store.saveFromResponse(SERVER, Collections.singletonList(session(System.currentTimeMillis() - 1000)));
        // An expired cookie under the same name clears the stored one to the empty string.
        assertEquals("", AccountPrefs.getInstance().getWxCookie());

        // A stored session whose time has run out is neither sent nor kept.
        AccountPrefs.getInstance().setWxCookie(store.encodeCookie(session(System.currentTimeMillis() - 1)));
        // On load, an expired stored cookie is left out of the request and removed from the
        // preferences.
        assertTrue(store.loadForRequest(SERVER).isEmpty());
        assertEquals("", AccountPrefs.getInstance().getWxCookie());
    }
}

package com.evremex.health.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the collect screens and the account forms.
 *
 * A record frame is 32 ASCII bytes: four floats, each as 8 hex digits of
 * {@link Float#floatToIntBits(float)}, in the order raw PCG, raw ECG, filtered PCG, filtered ECG
 * (the replay screens read offset 0, 8 and 16). A frame never starts with NUL.
 */
public class FrameEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static final Pattern MAINLAND_PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern VERIFY_CODE = Pattern.compile("^\\d{4,6}$");
    private static final Pattern NUMERIC = Pattern.compile("^\\d+$");
    /** A letter first, then letters, digits or underscores: 4 to 20 characters. */
    private static final Pattern ACCOUNT_NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{3,19}$");
    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** 6 to 20 visible characters, no spaces. */
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,20}$");

    public static String encode(float rawPcg, float rawEcg, float filteredPcg, float filteredEcg) {
        char[] out = new char[32];
        putHex(out, 0, Float.floatToIntBits(rawPcg));
        putHex(out, 8, Float.floatToIntBits(rawEcg));
        putHex(out, 16, Float.floatToIntBits(filteredPcg));
        putHex(out, 24, Float.floatToIntBits(filteredEcg));
        return new String(out);
    }

    private static void putHex(char[] out, int offset, int bits) {
        for (int i = 7; i >= 0; i--) {
            out[offset + i] = HEX[bits & 0xF];
            bits >>>= 4;
        }
    }

    /** Seconds as mm:ss, e.g. 75 gives "01:15". */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static boolean matches(Pattern pattern, String text) {
        return text != null && pattern.matcher(text).matches();
    }

    /** A mainland mobile number: 11 digits starting with 13..19. */
    public static boolean isPhoneNumber(String text) {
        return matches(MAINLAND_PHONE, text);
    }

    public static boolean isPhoneValid(String text) {
        return isPhoneNumber(text);
    }

    public static boolean isValidPhone(String text) {
        return isPhoneNumber(text);
    }

    /** A verification code from SMS: 4 to 6 digits. */
    public static boolean isVerifyCode(String text) {
        return matches(VERIFY_CODE, text);
    }

    public static boolean isValidVerifyCode(String text) {
        return isVerifyCode(text);
    }

    public static boolean isNumeric(String text) {
        return matches(NUMERIC, text);
    }

    public static boolean isAccountName(String text) {
        return matches(ACCOUNT_NAME, text);
    }

    public static boolean isAccountNameValid(String text) {
        return isAccountName(text);
    }

    public static boolean isEmail(String text) {
        return matches(EMAIL, text);
    }

    public static boolean isEmailValid(String text) {
        return isEmail(text);
    }

    public static boolean isValidEmail(String text) {
        return isEmail(text);
    }

    public static boolean isValidPassword(String text) {
        return matches(PASSWORD, text);
    }

    public static boolean isPasswordValid(String text) {
        return isValidPassword(text);
    }

}

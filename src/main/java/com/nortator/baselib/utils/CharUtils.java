/*
 * Small string and unit helpers: converting dp to pixels, checking phone, email and URL text,
 * shortening large counts and making names usable as file names.
 */
package com.nortator.baselib.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Locale;

public class CharUtils {

    public static int dipToPx(Context context, float dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // which gives 28 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 11 位手机号，以 1 开头
     */
    public static boolean isMobileNumber(String text) {
        return text.matches("1\\d{10}");
    }

    public static boolean isEmail(String text) {
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isUrl(String text) {
        return Patterns.WEB_URL.matcher(text).matches();
    }

    /**
     * 一万及以上以“万”为单位，保留一位小数：例如 "12345" 得到 "1.2万"
     */
    public static String formatNumber(String number) {
        // Text that is not a whole number makes parseLong throw. Values below 10000, negatives
        // included, come back unchanged.
        long value = Long.parseLong(number);
        if (value < 10000) {
            return number;
        }
        return String.format(Locale.CHINA, "%.1f万", value / 10000f);
    }

    /**
     * 把文件名中不允许的字符换成 "_"
     */
    public static String toFileName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}

/*
 * Shows toasts through ToastUtils with a shared look: background from R.color.transparentitemcolor
 * and white text, both resolved against the application context on each call. The resource-id
 * overload formats its string with the varargs and shows it long, while the string overloads show
 * the given text either long or short.
 */
package com.evremex.health.util;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ToastUtils;
import com.evremex.health.R;
import com.evremex.health.WxHealthApp;

public class ToastHelper {

    public static void showLong(@StringRes int resId, Object... args) {
        ToastUtils.make().setBgColor(ContextCompat.getColor(WxHealthApp.getAppContext(), R.color.transparentitemcolor)) //背景颜色
                .setTextColor(ContextCompat.getColor(WxHealthApp.getAppContext(), R.color.white)) //字体颜色
                .setDurationIsLong(true)
                .show(resId, args);

    }

    public static void showLong(String text) {
        ToastUtils.make().setBgColor(ContextCompat.getColor(WxHealthApp.getAppContext(), R.color.transparentitemcolor))
                .setTextColor(ContextCompat.getColor(WxHealthApp.getAppContext(), R.color.white))
                .setDurationIsLong(true)
                .show(text);
    }

    public static void showShort(String text) {
        ToastUtils.make().setBgColor(ContextCompat.getColor(WxHealthApp.getAppContext(), R.color.transparentitemcolor))
                .setTextColor(ContextCompat.getColor(WxHealthApp.getAppContext(), R.color.white))
                .setDurationIsLong(false)
                .show(text);
    }

}

package com.netease.nimlib.rts.util;

import android.os.Build;

public final class ApiLevelCompat {
    private ApiLevelCompat() {
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}

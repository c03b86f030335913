package com.mivaro.live.magic_live_ui.utils;

import android.content.res.Resources;

public class PixelUtils {

    /**
     * Converts dp to pixels with the system display density, rounded to the nearest pixel
     * (negative values too).
     */
    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}

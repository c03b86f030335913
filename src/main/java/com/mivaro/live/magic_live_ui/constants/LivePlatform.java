/*
 * Enumerates the two streaming platforms and pairs each with a numeric code and a short string
 * code.
 */
package com.mivaro.live.magic_live_ui.constants;

public enum LivePlatform {

    DOUYIN(1,"dy"),
    KUAISHOU(2,"ks");

    public final int platformInt;
    public final String platformStr;

    LivePlatform(int platformInt, String platformStr) {
        this.platformInt = platformInt;
        this.platformStr = platformStr;
    }
}

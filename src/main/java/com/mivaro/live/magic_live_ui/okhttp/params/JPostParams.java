/*
 * Parameter base that fixes the HTTP method as POST, overriding AbsParams.
 */
package com.mivaro.live.magic_live_ui.okhttp.params;

public abstract class JPostParams extends AbsParams {
    @Override
    public String getMethod() {
        return "POST";
    }
}

/*
 * Parameter base that fixes the HTTP method as GET.
 */
package com.mivaro.live.magic_live_ui.okhttp.params;

public abstract class JGetParams extends AbsParams {
    @Override
    public String getMethod() {
        return "GET";
    }
}

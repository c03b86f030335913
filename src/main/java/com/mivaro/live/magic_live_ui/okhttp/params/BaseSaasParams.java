/*
 * Parameters whose host is read from GlobalConfig on every getHost call.
 */
package com.mivaro.live.magic_live_ui.okhttp.params;

import com.mivaro.live.magic_live_ui.GlobalConfig;

public abstract class BaseSaasParams extends AbsParams {

    @Override
    public String getHost() {
        return GlobalConfig.getHost();
    }

}

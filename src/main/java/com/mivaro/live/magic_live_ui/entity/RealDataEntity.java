/*
 * Request body for polling a room's live comments and ranks: userCode and roomId become JSON keys
 * posted to the getRealDatas path, and RealDataBean models the answer.
 */
package com.mivaro.live.magic_live_ui.entity;

import com.mivaro.live.magic_live_ui.UrlManage;
import com.mivaro.live.magic_live_ui.okhttp.params.BaseSaasParams;

/**
 * Real-time data (comments, ranks) request parameters, posted as JSON to the getRealDatas path.
 */
public class RealDataEntity extends BaseSaasParams {
    private String userCode;
    private String roomId;

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    public String getAction() {
        return UrlManage.getRealData();
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public boolean isJson() {
        return true;
    }
}

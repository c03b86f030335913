/*
 * Request body for opening a room: userCode and roomId become JSON keys, and the overrides choose
 * the openLiveRoom path, POST and a JSON body.
 */
package com.mivaro.live.magic_live_ui.entity;

import com.mivaro.live.magic_live_ui.UrlManage;
import com.mivaro.live.magic_live_ui.okhttp.params.BaseSaasParams;

/**
 * Open-room request parameters, posted as JSON to the openLiveRoom path.
 */
public class OpenLiveRoomEntity extends BaseSaasParams {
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
        return UrlManage.openLiveRoom();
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

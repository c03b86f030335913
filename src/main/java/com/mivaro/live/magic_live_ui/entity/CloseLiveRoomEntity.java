/*
 * Request parameters for closing a live room. The fields form the request body, and the three
 * overrides give BaseSaasParams the closeLiveRoom path, the POST method and true for JSON
 * encoding.
 */
package com.mivaro.live.magic_live_ui.entity;

import com.mivaro.live.magic_live_ui.UrlManage;
import com.mivaro.live.magic_live_ui.okhttp.params.BaseSaasParams;

import java.util.Map;

public class CloseLiveRoomEntity extends BaseSaasParams {
    private String userCode;
    private String livePlatformType;
    /**
     * The setter stores the caller's map itself rather than a copy, so later changes the caller
     * makes to that map show through here.
     */
    private Map<String,String> streamIdMap;

    private String liveRoomId;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getLivePlatformType() {
        return livePlatformType;
    }

    public void setLivePlatformType(String livePlatformType) {
        this.livePlatformType = livePlatformType;
    }

    public Map<String, String> getStreamIdMap() {
        return streamIdMap;
    }

    public void setStreamIdMap(Map<String, String> streamIdMap) {
        this.streamIdMap = streamIdMap;
    }

    public String getLiveRoomId() {
        return liveRoomId;
    }

    public void setLiveRoomId(String liveRoomId) {
        this.liveRoomId = liveRoomId;
    }

    /**
     * Returns only the relative path; the host prefix from GlobalConfig is not added here.
     */
    @Override
    public String getAction() {
        return UrlManage.closeLiveRoom();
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

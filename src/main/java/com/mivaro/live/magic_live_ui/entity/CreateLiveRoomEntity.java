/*
 * Request body for creating a room. The private fields are serialized into the body, so their
 * names are the keys the server sees. The three overrides choose the createLiveRoom path, POST and
 * a JSON body.
 */
package com.mivaro.live.magic_live_ui.entity;

import com.mivaro.live.magic_live_ui.UrlManage;
import com.mivaro.live.magic_live_ui.okhttp.params.BaseSaasParams;

/**
 * Create-room request parameters, posted as JSON to the createLiveRoom path. coverStr is the cover
 * image as Base64.
 */
public class CreateLiveRoomEntity extends BaseSaasParams {
    private String userCode;
    private String platform;
    private String title;
    /**
     * Because the whole cover image travels inside the JSON body, this value can be large.
     */
    private String coverStr;

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCoverStr(String coverStr) {
        this.coverStr = coverStr;
    }

    @Override
    public String getAction() {
        return UrlManage.createLiveRoom();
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

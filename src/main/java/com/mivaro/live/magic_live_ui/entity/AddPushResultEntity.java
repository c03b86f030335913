package com.mivaro.live.magic_live_ui.entity;

import com.mivaro.live.magic_live_ui.UrlManage;
import com.mivaro.live.magic_live_ui.okhttp.params.BaseSaasParams;

/**
 * Reports one platform's push result (pushStatus "1" ok, "0" failed) for the row the room was
 * created with; posted as JSON to the addPushResult path.
 */
public class AddPushResultEntity extends BaseSaasParams {
    private String userCode;
    private String rowid;
    private String pushStatus;

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setRowid(String rowid) {
        this.rowid = rowid;
    }

    public void setPushStatus(String pushStatus) {
        this.pushStatus = pushStatus;
    }

    @Override
    public String getAction() {
        return UrlManage.addPushResult();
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

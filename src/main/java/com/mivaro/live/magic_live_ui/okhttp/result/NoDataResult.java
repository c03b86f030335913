/*
 * Response body holding only status and error fields. toCommonResult copies just errorMessage, as
 * the message.
 */
package com.mivaro.live.magic_live_ui.okhttp.result;

import java.io.Serializable;

public class NoDataResult implements Serializable {

    public String retFlag;
    public String errorCode;
    public String errorMessage;

    public CommonResult toCommonResult() {
        CommonResult result = new CommonResult();
        result.setMsg(errorMessage);
        return result;
    }
}

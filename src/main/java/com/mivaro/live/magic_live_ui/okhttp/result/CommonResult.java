package com.mivaro.live.magic_live_ui.okhttp.result;

import java.io.Serializable;

/**
 * The usual answer {"code":"200","msg":"...","data":...}; code is compared as a string.
 */
public class CommonResult<T> implements IResult, Serializable {

    private String code;
    private String msg;
    private T data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }
}

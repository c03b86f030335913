/*
 * Shared string flags for results: "1" means yes, "0" means no.
 */
package com.mivaro.live.magic_live_ui.okhttp.result;

/**
 * 对应http请求的返回
 */
public interface IResult {
    String YES = "1";
    String NO = "0";
}

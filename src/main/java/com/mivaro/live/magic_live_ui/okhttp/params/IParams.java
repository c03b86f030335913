package com.mivaro.live.magic_live_ui.okhttp.params;

/**
 * 对应http请求的参数
 */
public interface IParams {
    /**
     * 获取该参数的host
     *
     * @return host
     */
    String getHost();

    /**
     * 获取http请求的路径
     *
     * @return 路径
     */
    String getAction();

    /**
     * The tag is an opaque label kept with the request.
     */
    void setTag(Object tag);

    Object getTag();

    /**
     * Holds the request body text returned by getContent.
     */
    void setContent(String content);

    /**
     * 获取协议转义指定
     *
     * @return true：代表 协议转义;
     */
    boolean isJson();

    /**
     * 获取该请求的http方法
     *
     * @return "POST" 或 "GET"
     */
    String getMethod();

    /**
     * 获取http请求的内容
     *
     * @return 请求内容
     */
    String getContent();
}

/*
 * Supplies the relative paths of the live-room backend endpoints. Each method returns a fixed
 * string starting with a slash, ready to be appended to the slash-free host from GlobalConfig.
 */
package com.mivaro.live.magic_live_ui;

public class UrlManage {
    public static String getRealData(){
        return "/liveMgmt/getRealDatas";
    }

    /**
     * 创建直播房间
     */
    public static String createLiveRoom(){
        return "/liveMgmt/createLiveRoom";
    }

    /**
     * 打开直播房间
     */
    public static String openLiveRoom(){
        return "/liveMgmt/openLiveRoom";
    }

    /**
     * 关闭直播房间
     */
    public static String closeLiveRoom(){
        return "/liveMgmt/closeLiveRoom";
    }

    /**
     * 推送结果给业务后台用于数据展示
     */
    public static String addPushResult(){
        return "/liveMgmt/addPushResult";
    }
}

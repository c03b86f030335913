package com.mivaro.live.magic_live_ui;

/**
 * Relative endpoint paths. Entities such as CloseLiveRoomEntity return one of them from
 * getAction().
 */
public class UrlManage {
    public static String getRealData(){
        String aopsUrl="/liveMgmt/getRealDatas";
        return aopsUrl;
    }

    /**
     * 创建直播房间
     */
    public static String createLiveRoom(){
        String url="/liveMgmt/createLiveRoom";
        return url;
    }

    /**
     * 打开直播房间
     */
    public static String openLiveRoom(){
        String url="/liveMgmt/openLiveRoom";
        return url;
    }

    /**
     * 关闭直播房间
     */
    public static String closeLiveRoom(){
        String url="/liveMgmt/closeLiveRoom";
        return url;
    }

    /**
     * 推送结果给业务后台用于数据展示
     */
    public static String addPushResult(){
        String url="/liveMgmt/addPushResult";
        return url;
    }
}

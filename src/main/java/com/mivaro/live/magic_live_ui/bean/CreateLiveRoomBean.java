/*
 * Plain data holder for a created live room: a shared roomId plus, for each of the two platforms,
 * the ids and stream addresses that platform handed back. Every field is a String that stays null
 * until its setter runs. No setter checks or converts its value.
 */
package com.mivaro.live.magic_live_ui.bean;

public class CreateLiveRoomBean {
    /**
     * roomId is the room's own id, separate from the platform-issued ids in the dy and ks groups
     * below.
     */
    private String roomId;//直播间id
    private String dyRowid;//抖音生成的rowid
    private String dyStreamId;//抖音生成的streamId
    private String dyRoomId;//抖音创建的房间号
    private String dyPushUrl;//抖音推流地址
    private String dyPullUrl;//抖音播放地址

    /**
     * The ks group mirrors the dy group, except that it has no room-number field like dyRoomId.
     */
    private String ksRowid;//快手生成的rowid
    private String ksStreamId;//快手生成的streamId
    private String ksPushUrl;//快手推流地址
    private String ksPullUrl;//快手拉流地址

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getDyRowid() {
        return dyRowid;
    }

    public void setDyRowid(String dyRowid) {
        this.dyRowid = dyRowid;
    }

    public String getDyStreamId() {
        return dyStreamId;
    }

    public void setDyStreamId(String dyStreamId) {
        this.dyStreamId = dyStreamId;
    }

    public String getDyRoomId() {
        return dyRoomId;
    }

    public void setDyRoomId(String dyRoomId) {
        this.dyRoomId = dyRoomId;
    }

    public String getDyPushUrl() {
        return dyPushUrl;
    }

    public void setDyPushUrl(String dyPushUrl) {
        this.dyPushUrl = dyPushUrl;
    }

    public String getDyPullUrl() {
        return dyPullUrl;
    }

    public void setDyPullUrl(String dyPullUrl) {
        this.dyPullUrl = dyPullUrl;
    }

    public String getKsRowid() {
        return ksRowid;
    }

    public void setKsRowid(String ksRowid) {
        this.ksRowid = ksRowid;
    }

    public String getKsStreamId() {
        return ksStreamId;
    }

    public void setKsStreamId(String ksStreamId) {
        this.ksStreamId = ksStreamId;
    }

    public String getKsPushUrl() {
        return ksPushUrl;
    }

    public void setKsPushUrl(String ksPushUrl) {
        this.ksPushUrl = ksPushUrl;
    }

    public String getKsPullUrl() {
        return ksPullUrl;
    }

    public void setKsPullUrl(String ksPullUrl) {
        this.ksPullUrl = ksPullUrl;
    }
}

/*
 * Carries the room's launch data between components by value. Every field is written to and read
 * from a Parcel in one fixed order, and the Creator rebuilds a bean from that stream.
 * writeToParcel and the Parcel constructor therefore have to change together.
 */
package com.mivaro.live.magic_live_ui.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What enterLive hands to the live room: the anchor, the room's title and cover, the platform
 * ("1" dy, "2" ks, "3" both) and the video quality type. Travels in the Intent as a Parcelable.
 */
public class EnterInfoBean implements Parcelable {
    private String userCode;
    private String userName;
    private String title;
    private String avatarUrl;
    private String coverUrl;
    private String platform;
    private int videoQualityType;

    public EnterInfoBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field on one side only shifts every later value.
     */
    protected EnterInfoBean(Parcel in) {
        userCode = in.readString();
        userName = in.readString();
        title = in.readString();
        avatarUrl = in.readString();
        coverUrl = in.readString();
        platform = in.readString();
        videoQualityType = in.readInt();
    }

    /**
     * Parcelable needs this static field named CREATOR; without it the bean cannot be read back
     * out of an Intent.
     */
    public static final Creator<EnterInfoBean> CREATOR = new Creator<EnterInfoBean>() {
        @Override
        public EnterInfoBean createFromParcel(Parcel in) {
            return new EnterInfoBean(in);
        }

        @Override
        public EnterInfoBean[] newArray(int size) {
            return new EnterInfoBean[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userCode);
        dest.writeString(userName);
        dest.writeString(title);
        dest.writeString(avatarUrl);
        dest.writeString(coverUrl);
        dest.writeString(platform);
        // The int comes last, after the six strings; null strings are written and read back as
        // null.
        dest.writeInt(videoQualityType);
    }

    /**
     * 0 because none of the fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public int getVideoQualityType() {
        return videoQualityType;
    }

    public void setVideoQualityType(int videoQualityType) {
        this.videoQualityType = videoQualityType;
    }
}

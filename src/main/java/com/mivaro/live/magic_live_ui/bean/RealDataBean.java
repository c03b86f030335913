/*
 * Holds the getRealDatas answer as Gson fills it from JSON. The field names must match the JSON
 * keys exactly, and most types have no setters. A list whose key is absent stays null.
 */
package com.mivaro.live.magic_live_ui.bean;

import java.util.List;

/**
 * Answer of getRealDatas: the comments since the last poll and each platform's viewer rank. Dy rank
 * entries carry a user record, Ks entries an audience record.
 */
public class RealDataBean {
    private List<LiveMsg> liveMsgs;
    private List<RankBean> dyRank;
    private List<RankBean> ksRank;

    public List<LiveMsg> getLiveMsgs() {
        return liveMsgs;
    }

    public List<RankBean> getDyRank() {
        return dyRank;
    }

    public List<RankBean> getKsRank() {
        return ksRank;
    }

    public static class LiveMsg {
        private String platform;//"1" 抖音, "2" 快手
        private String userName;
        private String message;

        public String getPlatform() {
            return platform;
        }

        public String getUserName() {
            return userName;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * An entry whose rank list fills only one of the two records leaves the other null, so readers
     * pick the getter by list.
     */
    public static class RankBean {
        private User user;
        private Audience audience;

        /**
         * No-arg constructor that Gson can use to create entries.
         */
        public RankBean() {
        }

        public User getUser() {
            return user;
        }

        public Audience getAudience() {
            return audience;
        }
    }

    public static class User {
        private int gender;//0 男, 1 女
        private String nickname;

        public int getGender() {
            return gender;
        }

        public void setGender(int gender) {
            this.gender = gender;
        }

        public String getNickname() {
            return nickname;
        }
    }

    /**
     * avatar_url keeps the JSON key's underscore spelling, since the shared Gson maps names as
     * they are.
     */
    public static class Audience {
        private String avatar_url;
        private String nickname;

        public String getAvatar_url() {
            return avatar_url;
        }

        public String getNickname() {
            return nickname;
        }
    }
}

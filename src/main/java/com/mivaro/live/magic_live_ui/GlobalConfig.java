package com.mivaro.live.magic_live_ui;

/**
 * The host has no trailing slash, while every UrlManage path starts with one.
 */
public class GlobalConfig {
    public static String getHost(){
        return "http://service.example/aops-web";
    }
}

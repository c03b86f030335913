package com.mivaro.live.magic_live_ui;

/**
 * The host has no trailing slash, while every UrlManage path starts with one. The system property
 * "magiclive.host" replaces it, e.g. to point the app at a backend on this machine.
 */
public class GlobalConfig {
    public static String getHost(){
        return System.getProperty("magiclive.host", "http://service.example/aops-web");
    }
}

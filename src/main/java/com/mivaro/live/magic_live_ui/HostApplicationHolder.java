/*
 * Keeps one process-wide Application reference in a lazily built singleton; double-checked locking
 * on the volatile instance field ensures only one holder is created. attachApplication must run
 * before getHostApplication, which otherwise returns null.
 */
package com.mivaro.live.magic_live_ui;

import android.app.Application;

public class HostApplicationHolder {
    private static volatile HostApplicationHolder instance;
    private Application hostApplication;

    public static HostApplicationHolder getInstance() {
        if (instance == null) {
            synchronized (HostApplicationHolder.class) {
                if (instance == null) {
                    instance = new HostApplicationHolder();
                }
            }
        }
        return instance;
    }

    public void attachApplication(Application hostApplication) {
        this.hostApplication = hostApplication;
    }

    public Application getHostApplication() {
        return hostApplication;
    }
}

/*
 * Reports whether the device has a usable network. It asks the host application's
 * ConnectivityManager for every network it knows and returns true as soon as one is both available
 * and connected.
 */
package com.mivaro.live.magic_live_ui.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivaro.live.magic_live_ui.HostApplicationHolder;

public class NetworkManager {

    /**
     * Private, so the class is used only through its static method.
     */
    private NetworkManager(){}

    // any failure while querying is treated as "network available"
    public static boolean isNetworkAvailable(){
        try {
            ConnectivityManager cm = (ConnectivityManager) HostApplicationHolder.getInstance().getHostApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null manager or a null network list returns false.
            if (cm != null) {
                NetworkInfo[] netInfos = cm.getAllNetworkInfo();
                if (netInfos != null) {
                    for (NetworkInfo netInfo : netInfos) {
                        if (netInfo.isAvailable()) {
                            if (netInfo.isConnected()) {
                                return true;
                            }
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

            // Reached when the list is empty or no entry is both available and connected.
            return false;
        } catch (Exception e) {
            return true;
        }
    }

}

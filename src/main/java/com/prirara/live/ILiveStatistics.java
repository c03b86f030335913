package com.prirara.live;

public interface ILiveStatistics {
    void onStatistics(String statistics);
}

package com.prirara.utils;

public interface ITrafficStatsTask {
    /**
     * @param timestamp 统计时刻（毫秒）
     * @param txBitRate 上一周期内每秒发送的比特数
     */
    void trafficStats(long timestamp, long txBitRate);
}

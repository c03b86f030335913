package com.prirara.utils;

import android.net.TrafficStats;
import android.os.Process;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports, once per period, how many bits per second this app sent over the network during that
 * period. The byte count comes from the system's per-app counter, or from the device total where
 * the per-app counter is not supported. stop() ends the reports; start() begins them again.
 */
public class TrafficStatistic {
    private final ITrafficStatsTask mTask;
    private final long mPeriodMs;
    private Timer mTimer;
    private long mLastTxBytes;
    private long mLastTimeNs;

    public TrafficStatistic(ITrafficStatsTask task, long periodMs) {
        mTask = task;
        mPeriodMs = periodMs;
    }

    public synchronized void start() {
        if (mTimer != null) {
            return;
        }
        mLastTxBytes = getTxBytes();
        mLastTimeNs = System.nanoTime();
        final Timer timer = new Timer("traffic-statistic", true);
        mTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                report(timer);
            }
        }, mPeriodMs, mPeriodMs);
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void report(Timer timer) {
        long txBitRate;
        synchronized (this) {
            // A tick of a timer that has been stopped (or replaced by a restart) reports nothing.
            if (timer != mTimer) {
                return;
            }
            long txBytes = getTxBytes();
            long now = System.nanoTime();
            long intervalMs = (now - mLastTimeNs) / 1000000L;
            long sentBytes = txBytes - mLastTxBytes;
            mLastTxBytes = txBytes;
            mLastTimeNs = now;
            if (intervalMs <= 0) {
                return;
            }
            txBitRate = sentBytes > 0 ? sentBytes * 8L * 1000L / intervalMs : 0;
        }
        if (mTask != null) {
            mTask.trafficStats(System.currentTimeMillis(), txBitRate);
        }
    }

    private static long getTxBytes() {
        long bytes = TrafficStats.getUidTxBytes(Process.myUid());
        if (bytes == TrafficStats.UNSUPPORTED) {
            bytes = TrafficStats.getTotalTxBytes();
        }
        return bytes;
    }
}

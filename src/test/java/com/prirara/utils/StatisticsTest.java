package com.prirara.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 23: the sink's bandwidth figure comes from TrafficStatistic. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Test(timeout = 10000)
    public void reportsBitsPerSecondAndRestarts() throws Exception {
        final LinkedBlockingQueue<Long> rates = new LinkedBlockingQueue<>();
        TrafficStatistic stat = new TrafficStatistic((ts, txBitRate) -> rates.add(txBitRate), 200L);
        ShadowTrafficStats.setTotalTxBytes(0);
        stat.start();
        ShadowTrafficStats.setTotalTxBytes(25000);
        // 25000 bytes in one 200 ms period is 1,000,000 bits per second.
        long rate = rates.take();
        assertTrue("rate " + rate, rate > 500000 && rate <= 1000000);

        stat.stop();
        Thread.sleep(300);
        rates.clear();
        Thread.sleep(300);
        assertNull(rates.poll());

        stat.start();
        ShadowTrafficStats.setTotalTxBytes(50000);
        rate = rates.take();
        assertTrue("rate " + rate, rate > 500000 && rate <= 1000000);
        stat.stop();
    }

    @Test(timeout = 5000)
    public void conditionKeepsANotifyGivenBeforeTheWait() {
        Condition condition = new Condition();
        condition.notifyX();
        condition.waitX();
    }
}

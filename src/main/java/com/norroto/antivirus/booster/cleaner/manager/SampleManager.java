/*
 * Shares one TrafficSampler among callers through a start count and forwards each sample it
 * produces to EventBus as a TrafficSampleEvent. Calls to start and stop must be paired: the first
 * start starts the sampler and attaches the listener, and the matching last stop stops it and
 * detaches the listener. Because the manager is registered on the bus at construction, it
 * stretches the sample period on SlowSampleEvent and puts it back on RecoverSampleEvent, which
 * BatteryChangeManager posts on screen off and screen on.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.TrafficSampleEvent;
import com.norroto.antivirus.booster.cleaner.model.event.RecoverSampleEvent;
import com.norroto.antivirus.booster.cleaner.model.event.SlowSampleEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.TrafficSummary;
import com.norroto.antivirus.booster.cleaner.traffic.TrafficListener;
import com.norroto.antivirus.booster.cleaner.util.TrafficSampler;

import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;

/**
 * 这个类提供了对流量采集的控制接口
 * */
 
public class SampleManager {
    /**
     * Forwards every sampler update to EventBus wrapped in a TrafficSampleEvent.
     */
    class SampleListener implements TrafficListener {
        @Override
        public void updateData(TrafficSummary summary) {
            postSample(summary);
        }
    }

    private static SampleManager instance = null;

    private SampleListener listener = null;
    /**
     * Number of start calls not yet matched by stop; the sampler runs while this count is above
     * zero.
     */
    private AtomicInteger startCount = new AtomicInteger(0);
    private TrafficSampler sampler = null;

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
     */
    private static final long SLOW_SAMPLE_PERIOD = 30 * 60 * 1000;
    /**
     * The period that restoreSampling applies. It starts at 3,000 ms, so a recover that arrives
     * before any slow-down sets the period to 3 s.
     */
    private long savedSamplePeriod = 3 * 1000;

    private void logMessage(String msg) {
        Logger.d("sample-manager", msg);
    }

    private SampleManager() {
        listener = new SampleListener();
        sampler = new TrafficSampler("single-sampler");
        startCount.set(0);
        // NetworkSpeed turns the posted samples into speeds, so it must be on the bus first.
        NetworkSpeed.instance();

        // Registering makes the onEventAsync handlers below receive their events on an EventBus
        // background thread.
        EventBus.getDefault().register(this);
    }

    public static SampleManager instance() {
        if (instance == null) {
            synchronized (SampleManager.class) {
                if (instance == null) {
                    instance = new SampleManager();
                }
            }
        }

        return instance;
    }

    private void postSample(TrafficSummary summary) {
        EventBus.getDefault().post(new TrafficSampleEvent(summary));
    }

    private void startSampling() {
        sampler.start();
        sampler.addListener(listener);
    }

    private void stopSampling() {
        sampler.stop();
        sampler.removeListener(listener);
    }

    /**
     * 开始采集
     * */
    public void start() {
        // For example, the sequence start, start, stop, stop runs the sampler from the first start
        // until the second stop, and the two middle calls only log.
        if (startCount.get() == 0) {
            startSampling();
            logMessage("start sampler!");
        } else {
            logMessage("already started!");
        }

        startCount.getAndIncrement();
    }

    /**
     * 停止采集
     * */
    public void stop() {
        if (startCount.decrementAndGet() == 0) {
            stopSampling();
            logMessage("stop sampler");
        } else {
            logMessage("already stopped!");
        }
    }

    /**
     * 减低采集频率
     * */
    private void slowDownSampling() {
        // Saves the current period first so restoreSampling can put it back; a repeated slow-down
        // keeps the period saved before the first.
        if (sampler.getSamplePeriod() != SLOW_SAMPLE_PERIOD) {
            savedSamplePeriod = sampler.getSamplePeriod();
        }
        sampler.setSamplePeriod(SLOW_SAMPLE_PERIOD);
        logMessage("slow frequency!");
    }

    /**
     * 恢复采集频率
     * */
    private void restoreSampling() {
        // The saved period is cleared after use, so a repeated restore without a new slow-down changes
        // nothing.
        if (savedSamplePeriod > 0) {
            sampler.setSamplePeriod(savedSamplePeriod);
            savedSamplePeriod = 0;
        }

        logMessage("recover frequency!");
    }

    /**
     * 收到此事件时降低采集频率
     * */
    public void onEventAsync(SlowSampleEvent marker) {
        // Runs on the bus's background thread, not on the thread that posted the event.
        slowDownSampling();
    }

    /**
     * 收到此事件时恢复采集频率
     * */
    public void onEventAsync(RecoverSampleEvent marker) {
        restoreSampling();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Unregisters from the bus when the object is finalized.
        EventBus.getDefault().unregister(this);
    }
}

package com.norroto.antivirus.booster.cleaner.battery;

import com.norroto.antivirus.booster.cleaner.manager.SampleManager;
import com.norroto.antivirus.booster.cleaner.model.event.RecoverSampleEvent;
import com.norroto.antivirus.booster.cleaner.model.event.SlowSampleEvent;
import com.norroto.antivirus.booster.cleaner.util.TrafficSampler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

/** The traffic sampling behind the network speeds slows down while the screen is off. */
@RunWith(RobolectricTestRunner.class)
public class TrafficSamplingTest {

    /** Screen on brings the normal period back, after two screen-offs too. */
    @Test
    public void samplingRecoversItsPeriodAfterTwoSlowDowns() {
        SampleManager manager = SampleManager.instance();
        TrafficSampler sampler = ReflectionHelpers.getField(manager, "sampler");
        long normal = sampler.getSamplePeriod();
        manager.onEventAsync(new SlowSampleEvent());
        manager.onEventAsync(new SlowSampleEvent());
        assertEquals(30 * 60 * 1000L, sampler.getSamplePeriod());
        manager.onEventAsync(new RecoverSampleEvent());
        assertEquals(normal, sampler.getSamplePeriod());
    }
}

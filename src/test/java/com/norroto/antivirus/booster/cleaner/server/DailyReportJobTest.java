package com.norroto.antivirus.booster.cleaner.server;

import android.app.Application;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DailyReportJobTest {
    private static final String REFERRER = "utm_source=ads&channel=server_test&sub_ch=s1";

    @BeforeClass
    public static void startServer() throws Exception {
        FakeServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        FakeServer.stop();
    }

    /**
     * The app's start reports retention; Play's install referrer arrives; the first screen reports
     * activity with the referrer, whose success records the day and clears it; launching again the
     * same day reports neither again. (Requests are told apart from other builds' by the referrer's
     * channel, which every later report of this app carries.)
     */
    @Test
    public void reportsRetentionAndActivityOncePerDay() throws Exception {
        int today = DateUtil.getTodayDayInYear();
        FakeServer.await("retention_day", () -> Prefs.getInt("retention_day", 0) == today);
        assertFalse(FakeServer.bodies("/report/retention").isEmpty());

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", REFERRER));
        FakeServer.await("the referrer", () -> REFERRER.equals(Prefs.getString("referrer", "")));

        Robolectric.buildActivity(MainActivity.class).setup();
        FakeServer.await("activity_day", () -> Prefs.getInt("activity_day", 0) == today);
        assertEquals("", Prefs.getString("referrer", null));

        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(1000);
        List<String> activity = ours("/report/activity");
        assertEquals(1, activity.size());
        assertTrue(activity.get(0), activity.get(0).contains("\"referrer\":\"" + REFERRER + "\""));
        assertEquals(0, ours("/report/retention").size());
    }

    private static List<String> ours(String path) {
        return FakeServer.bodies(path).stream().filter(b -> b.contains("server_test")).collect(Collectors.toList());
    }
}

package com.norroto.antivirus.booster.cleaner.boost;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BoostResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.CoolerActivity;
import com.norroto.antivirus.booster.cleaner.activity.CoolerResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.CpuMenuActivity;
import com.norroto.antivirus.booster.cleaner.activity.CpuUsageListActivity;
import com.norroto.antivirus.booster.cleaner.activity.ShortcutActivity;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.pojo.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Memory boost, one-tap boost, CPU list and sort, cooler (issue 9), with a process table of three
 * installed user apps that the device stand-in (stubs/bin/ps, stubs/bin/top) prints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceActivityManagerShadow.class)
public class BoostCpuTest {
    private static final String[] APPS = {"com.example.one", "com.example.two", "com.example.three"};

    @Before
    public void setUp() throws Exception {
        for (String pkg : APPS) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        DeviceActivityManagerShadow.writeProcessTable(
                "root 1 0 800 0 /init",
                "u0_a60 3001 300 40960 7 com.example.one",
                "u0_a61 3002 300 20480 15 com.example.two:remote",
                "u0_a62 3003 300 81920 2 com.example.three");
        DeviceActivityManagerShadow.killed.clear();
        Prefs.setLong("last_boost_time", 0);
        Prefs.setLong("last_cooler_time", 0);
        Prefs.setInt("cpu_sort_type", 0);
        Prefs.scanResultBackupCache.clear();
        Prefs.scanResultTempCache.clear();
    }

    /** Advances the main looper's clock while the app's worker threads run. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void boostStopsTheAppsAndShowsTheirMemory() throws Exception {
        final BoostResultActivity activity = Robolectric.buildActivity(BoostResultActivity.class).setup().get();
        waitFor(() -> Prefs.getLong("last_boost_time", 0) > 0);
        assertTrue(DeviceActivityManagerShadow.killed.containsAll(Arrays.asList(APPS)));
        // 40960 + 20480 + 81920 KiB
        assertEquals("Freed 140MB", ((TextView) activity.findViewById(R.id.tv_boost_memory)).getText().toString()
                .replace(" MB", "MB").replace(".0", ""));

        // a second boost within 30 minutes shows the result at once
        DeviceActivityManagerShadow.killed.clear();
        final BoostResultActivity again = Robolectric.buildActivity(BoostResultActivity.class).setup().get();
        waitFor(() -> "Boosted".contentEquals(((TextView) again.findViewById(R.id.tv_title)).getText()));
        assertTrue(DeviceActivityManagerShadow.killed.isEmpty());
    }

    @Test
    public void shortcutBoostRunsAndFinishes() throws Exception {
        final ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertTrue(Prefs.getLong("last_boost_time", 0) > 0);
        assertTrue(DeviceActivityManagerShadow.killed.containsAll(Arrays.asList(APPS)));
    }

    @Test
    public void shortcutBoostFinishesWithASingleIcon() throws Exception {
        // nothing running and only this app installed: one icon to fly (F4)
        DeviceActivityManagerShadow.writeProcessTable("root 1 0 800 0 /init");
        for (String pkg : APPS) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(pkg);
        }
        final ShortcutActivity activity = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertTrue(Prefs.getLong("last_boost_time", 0) > 0);
    }

    @Test
    public void cpuListShowsTheRowsSortedAsTheMenuChooses() throws Exception {
        ActivityController<CpuUsageListActivity> controller = Robolectric.buildActivity(CpuUsageListActivity.class).setup();
        final CpuUsageListActivity activity = controller.get();
        final ListView list = activity.findViewById(R.id.lv_cpu_usage_list);
        // the three apps and /init (top lists system processes too)
        waitFor(() -> list.getAdapter().getCount() == 4);
        // top's order: by CPU
        assertEquals(3002, ((AppInfo) list.getAdapter().getItem(0)).versionCode);
        assertEquals(15, ((AppInfo) list.getAdapter().getItem(0)).uid);
        assertEquals(20480L * 1024, ((AppInfo) list.getAdapter().getItem(0)).installTime);

        // the title bar's menu picks the memory order
        activity.findViewById(R.id.img_right_titile).performClick();
        Intent menuIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CpuMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        CpuMenuActivity menu = Robolectric.buildActivity(CpuMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.menu_memory).performClick();
        assertTrue(menu.isFinishing());
        controller.pause().resume();
        final AtomicInteger firstPid = new AtomicInteger();
        waitFor(() -> {
            firstPid.set(((AppInfo) list.getAdapter().getItem(0)).versionCode);
            return firstPid.get() == 3003;
        });
        assertEquals(3001, ((AppInfo) list.getAdapter().getItem(1)).versionCode);
    }

    @Test
    public void coolerCoolsAndShowsTheDrop() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoolerActivity.class)
                .putExtra("org_temperature", new AtomicInteger(45))
                .putExtra("parent_type", "test");
        final CoolerActivity activity = Robolectric.buildActivity(CoolerActivity.class, intent).setup().get();
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoolerResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(3, result.getLongExtra("intent_data", -1)); // 3 apps stopped, 45℃
        assertTrue(Prefs.getLong("last_cooler_time", 0) > 0);
        assertEquals(42, Prefs.getKeepTemperature());
        assertTrue(DeviceActivityManagerShadow.killed.containsAll(Arrays.asList(APPS)));

        // within 30 minutes: the result at once, nothing stopped
        DeviceActivityManagerShadow.killed.clear();
        final CoolerActivity again = Robolectric.buildActivity(CoolerActivity.class, intent).setup().get();
        waitFor(again::isFinishing);
        assertEquals(0, shadowOf(again).getNextStartedActivity().getLongExtra("intent_data", -1));
        assertFalse(DeviceActivityManagerShadow.killed.contains(APPS[0]));
    }
}

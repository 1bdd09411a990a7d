/*
 * Drives memory boost, shortcut boost, the CPU list and its sort, the cooler, and process-table
 * parsing. It uses three installed packages and a process table written through
 * DeviceActivityManagerShadow. setUp installs the packages, writes the table, clears the shadow's
 * killed list, and resets the Prefs keys that make repeat boosts and coolings show a stored
 * result. Each test therefore starts as if nothing had run. Screens opened through open() are
 * recorded, so tearDown can destroy any still alive. waitFor moves the main looper's clock forward
 * between polls, so the app's timers fire while its worker threads run in real time.
 */
package com.norroto.antivirus.booster.cleaner.boost;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BoostResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.CoolerActivity;
import com.norroto.antivirus.booster.cleaner.activity.CoolerResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.CpuMenuActivity;
import com.norroto.antivirus.booster.cleaner.activity.CpuUsageListActivity;
import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.activity.ShortcutActivity;
import com.norroto.antivirus.booster.cleaner.junk.JunkFixture;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.pojo.AppInfo;
import com.norroto.antivirus.booster.cleaner.util.ProcessUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Memory boost, one-tap boost, CPU list and sort, cooler, with a process table of three
 * installed user apps that the device stand-in (stubs/bin/ps, stubs/bin/top) prints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceActivityManagerShadow.class)
public class BoostCpuTest {
    /**
     * The package names are also the process names in the table; killed is compared against this
     * array.
     */
    private static final String[] APPS = {"com.example.one", "com.example.two", "com.example.three"};
    /**
     * Every activity controller the tests create, kept so tearDown can destroy the ones still
     * alive.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

    @Before
    public void setUp() throws Exception {
        for (String pkg : APPS) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // The label is the part after the last dot: "com.example.two" becomes "two".
            info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // The fourth column is memory in KiB and the fifth is CPU percent: the CPU test reads back
        // pid 3002 with 15 and 20480 * 1024 bytes. The boost tests expect two's ":remote" process
        // to still count as its package.
        DeviceActivityManagerShadow.writeProcessTable(
                "root 1 0 800 0 /init",
                "u0_a60 3001 300 40960 7 com.example.one",
                "u0_a61 3002 300 20480 15 com.example.two:remote",
                "u0_a62 3003 300 81920 2 com.example.three");
        // killed is static on the shadow, so it is emptied here; otherwise earlier tests' entries
        // could satisfy containsAll.
        DeviceActivityManagerShadow.killed.clear();
        // Zero times make the next boost and cooling count as not recent, so they do the full work
        // instead of showing a stored result.
        Prefs.setLong("last_boost_time", 0);
        Prefs.setLong("last_cooler_time", 0);
        // The kept temperature, sort choice, shortcut flag and scan caches are reset, so values
        // from earlier runs cannot change the results.
        Prefs.setKeepTemperature(0);
        Prefs.setInt("cpu_sort_type", 0);
        Prefs.setBoolean("shortcut_create", false);
        Prefs.scanResultBackupCache.clear();
        Prefs.scanResultTempCache.clear();
    }

    /** Screens (the home screen above all) stay on the bus and keep their timers until destroyed. */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : started) {
            // Only live screens are destroyed; ones the test already destroyed are left alone.
            if (!controller.get().isDestroyed()) {
                // pause and stop come before destroy, so the screen goes through its lifecycle in
                // order.
                controller.pause().stop().destroy();
            }
        }
    }

    /** Advances the main looper's clock while the app's worker threads run; a minute at least. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // There are up to 3000 rounds of 50 ms looper time plus 20 ms real sleep: 150 s of looper
        // time and at least 60 s of real time before timing out.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked right after idling, so timers that just fired are already
            // counted.
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible, so the returned
        // screen is fully shown.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private MainActivity startHome() {
        return open(MainActivity.class, new Intent());
    }

    /** Clicks a view of the home screen and answers the intent of the screen it starts. */
    private Intent clickOnHome(int viewId, Class<? extends Activity> screen) throws Exception {
        // Each click uses a new MainActivity.
        startHome().findViewById(viewId).performClick();
        return JunkFixture.waitForStarted(screen);
    }

    @Test
    public void boostStopsTheAppsAndShowsTheirMemory() throws Exception {
        // the boost page's wave
        final BoostResultActivity activity = open(BoostResultActivity.class,
                clickOnHome(R.id.view_wave, BoostResultActivity.class));
        // The test waits for the boost to finish; setUp cleared last_boost_time, so a non-zero
        // value marks the end of the boost.
        waitFor(() -> Prefs.getLong("last_boost_time", 0) > 0);
        // All three packages must be stopped, two through its ":remote" process. The text checked
        // next must read 140 MB (143360 KiB / 1024), whether it is printed as "140 MB" or "140.0
        // MB".
        assertTrue(DeviceActivityManagerShadow.killed.containsAll(Arrays.asList(APPS)));
        // 40960 + 20480 + 81920 KiB
        assertEquals("Freed 140MB", ((TextView) activity.findViewById(R.id.tv_boost_memory)).getText().toString()
                .replace(" MB", "MB").replace(".0", ""));

        // a second boost within 30 minutes shows the result at once
        DeviceActivityManagerShadow.killed.clear();
        // The second boost opens with a plain Intent while last_boost_time is still set, so it
        // must show "Boosted" without stopping anything.
        final BoostResultActivity again = open(BoostResultActivity.class, new Intent());
        waitFor(() -> "Boosted".contentEquals(((TextView) again.findViewById(R.id.tv_title)).getText()));
        assertTrue(DeviceActivityManagerShadow.killed.isEmpty());
    }

    @Test
    public void shortcutBoostRunsAndFinishes() throws Exception {
        // the launcher shortcut that the home screen asks for
        startHome();
        // The loop scans every sent broadcast for a shortcut payload whose launch Intent targets
        // ShortcutActivity; the last match is kept.
        Intent launch = null;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            Intent target = broadcast.getParcelableExtra("android.intent.extra.shortcut.INTENT");
            if (target != null && ShortcutActivity.class.getName().equals(target.getComponent().getClassName())) {
                launch = target;
            }
        }
        final ShortcutActivity activity = open(ShortcutActivity.class, launch);
        waitFor(activity::isFinishing);
        assertTrue(Prefs.getLong("last_boost_time", 0) > 0);
        assertTrue(DeviceActivityManagerShadow.killed.containsAll(Arrays.asList(APPS)));
    }

    @Test
    public void shortcutBoostFinishesWithASingleIcon() throws Exception {
        // nothing running and only this app installed: one icon to fly
        DeviceActivityManagerShadow.writeProcessTable("root 1 0 800 0 /init");
        for (String pkg : APPS) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(pkg);
        }
        // The page is opened with an empty Intent, so this run does not depend on the shortcut's
        // extras.
        final ShortcutActivity activity = open(ShortcutActivity.class, new Intent());
        waitFor(activity::isFinishing);
        // The boost is recorded even though nothing was stopped.
        assertTrue(Prefs.getLong("last_boost_time", 0) > 0);
    }

    @Test
    public void cpuListShowsTheRowsSortedAsTheMenuChooses() throws Exception {
        // the junk page's CPU card
        ActivityController<CpuUsageListActivity> controller = Robolectric.buildActivity(CpuUsageListActivity.class,
                clickOnHome(R.id.ll_card_cpu_info, CpuUsageListActivity.class)).setup();
        started.add(controller);
        final CpuUsageListActivity activity = controller.get();
        final ListView list = activity.findViewById(R.id.lv_cpu_usage_list);
        // the three apps and /init (top lists system processes too)
        waitFor(() -> list.getAdapter().getCount() == 4);
        // top's order: by CPU
        assertEquals(3002, ((AppInfo) list.getAdapter().getItem(0)).pid);
        assertEquals(15, ((AppInfo) list.getAdapter().getItem(0)).cpuPercent);
        assertEquals(20480L * 1024, ((AppInfo) list.getAdapter().getItem(0)).memorySize);

        // the title bar's menu picks the memory order
        activity.findViewById(R.id.img_right_titile).performClick();
        // The menu is opened from the Intent that the title-bar button started.
        CpuMenuActivity menu = open(CpuMenuActivity.class, JunkFixture.waitForStarted(CpuMenuActivity.class));
        menu.findViewById(R.id.menu_memory).performClick();
        // Choosing an entry finishes the menu at once.
        assertTrue(menu.isFinishing());
        // The list is expected to re-sort once the screen resumes after the menu.
        controller.pause().resume();
        final AtomicInteger firstPid = new AtomicInteger();
        // In memory order, three (81920 KiB) comes first and one (40960 KiB) second.
        waitFor(() -> {
            firstPid.set(((AppInfo) list.getAdapter().getItem(0)).pid);
            return firstPid.get() == 3003;
        });
        assertEquals(3001, ((AppInfo) list.getAdapter().getItem(1)).pid);
    }

    @Test
    public void coolerCoolsAndShowsTheDrop() throws Exception {
        // The sticky broadcast stays readable later, so the page reads 450 tenths of a degree,
        // which is 45 ℃.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 450));
        // the boost page's cooler button, which passes its temperature (an AtomicInteger)
        Intent intent = clickOnHome(R.id.layout_cpu_cooler, CoolerActivity.class);
        assertTrue(intent.getSerializableExtra("org_temperature") instanceof AtomicInteger);
        final CoolerActivity activity = open(CoolerActivity.class, intent);
        // The cooler page finishes by itself and starts the result screen.
        waitFor(activity::isFinishing);
        // 3 apps stopped, 45℃
        CoolerResultActivity result = open(CoolerResultActivity.class, JunkFixture.waitForStarted(CoolerResultActivity.class));
        // The result title must show a 3 ℃ drop.
        assertEquals("3℃", ((TextView) result.findViewById(R.id.tv_result_title)).getText().toString());
        assertTrue(Prefs.getLong("last_cooler_time", 0) > 0);
        // The kept temperature must be 42, which is 45 minus the shown 3.
        assertEquals(42, Prefs.getKeepTemperature());
        assertTrue(DeviceActivityManagerShadow.killed.containsAll(Arrays.asList(APPS)));

        // within 30 minutes: the result at once, nothing stopped
        DeviceActivityManagerShadow.killed.clear();
        // Reopening with the same Intent inside the cooling window must finish without stopping
        // apps.
        final CoolerActivity again = open(CoolerActivity.class, intent);
        waitFor(again::isFinishing);
        // The default of -1 makes a missing extra fail this check; a stored result sends 0.
        assertEquals(0, JunkFixture.waitForStarted(CoolerResultActivity.class).getLongExtra("intent_data", -1));
        assertFalse(DeviceActivityManagerShadow.killed.contains(APPS[0]));
    }

    /** A ps list longer than the pipe holds (2,000 system processes) is read while ps writes it. */
    @Test
    public void longProcessListIsListed() throws Exception {
        // The table has 2001 rows: 2000 system daemons with pids 5000 to 6999, then the user app
        // last, so it is reached only after the whole list has been read.
        String[] rows = new String[2001];
        for (int i = 0; i < 2000; i++) {
            rows[i] = "root " + (5000 + i) + " 1 800 0 /system/bin/daemon_" + i;
        }
        rows[2000] = "u0_a60 3001 300 40960 7 com.example.one";
        DeviceActivityManagerShadow.writeProcessTable(rows);
        // The call runs on its own thread with a 30 s limit, so a read that stalls fails the test
        // instead of hanging it; the user app must be the first entry returned.
        assertEquals("com.example.one", Executors.newSingleThreadExecutor().submit(
                () -> ProcessUtils.getRunningAppList(true)).get(30, TimeUnit.SECONDS).get(0).processName);
    }

    /** Under a Turkish locale top's "PID" lower-cases to "pıd"; the header must still be found. */
    @Test
    public void cpuInfoForANameUnderATurkishLocale() {
        // The default locale is shared by the whole JVM, so it is restored in finally even when
        // the assertion fails.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // 3001 is one's pid in setUp's table.
            assertEquals(3001, ProcessUtils.getRealTimeCpuInfoForName("com.example.one").pid);
        } finally {
            Locale.setDefault(locale);
        }
    }
}

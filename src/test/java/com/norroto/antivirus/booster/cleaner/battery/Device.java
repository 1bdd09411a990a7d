package com.norroto.antivirus.booster.cleaner.battery;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;
import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.activity.NetworkStatusActivity;
import com.norroto.antivirus.booster.cleaner.activity.QuickChargingActivity;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the battery, network and charging tests fake: installed apps, their usage statistics,
 * their traffic, the running processes (stubs/bin/ps reads the table), the battery broadcast; and the
 * screens the tests open, closed again after each test.
 */
final class Device {
    static final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a user app with a label (its last name part) and its own uid. */
    static void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Installs an app whose activity answers the filter and puts it in front (the newest usage-stats entry). */
    static void inFront(String pkg, IntentFilter filter) throws Exception {
        install(pkg, 10090);
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(pkg).setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** Three user apps, alpha, beta, gamma; the battery 4000 mAh, 50 % left, drawing 200 mA (5 %/h). */
    static void threeApps() {
        install("com.example.alpha", 10061);
        install("com.example.beta", 10062);
        install("com.example.gamma", 10063);
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 2000, 200);
    }

    /** In the last hour alpha was in front 16 minutes, beta 14, gamma 10 (shares 40, 35, 25 %). */
    static void lastHour() {
        inForeground("com.example.alpha", 50, 34);
        inForeground("com.example.beta", 34, 20);
        inForeground("com.example.gamma", 20, 10);
    }

    /**
     * Installs and runs count apps (app0, app1, ...); app i was used (i + 1) x 10 minutes today. The
     * battery: 4000 mAh, 50 % left, drawing 200 mA, so one percent lasts 12 minutes.
     */
    static List<String> runningApps(int count) throws Exception {
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 2000, 200);
        List<String> apps = new ArrayList<String>();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            String pkg = "com.example.app" + i;
            apps.add(pkg);
            install(pkg, 10060 + i);
            usedToday(pkg, (i + 1) * 10);
            rows.add("u0_a" + (60 + i) + " " + (3000 + i) + " 300 20480 1 " + pkg);
        }
        running(rows.toArray(new String[0]));
        return apps;
    }

    /** The battery saver, from the boost page's button, once it lists its rows. */
    static BatterySaveActivity saver(final int rows) throws Exception {
        final BatterySaveActivity saver = fromHome(R.id.layout_battery_save, BatterySaveActivity.class);
        final ListView list = saver.findViewById(R.id.battery_list);
        waitFor(() -> list.getAdapter().getCount() == rows && saver.findViewById(R.id.stop_btn).isEnabled());
        return saver;
    }

    /**
     * Network traffic: alpha receives 150000 B/s and sends 20000, beta 60000 and 5000, gamma is idle
     * (the runtime's sampler measures them every 3 seconds).
     */
    static void traffic() {
        install("com.example.alpha", 10071);
        install("com.example.beta", 10072);
        install("com.example.gamma", 10073);
        UidTraffic.rate(10071, 150000, 20000);
        UidTraffic.rate(10072, 60000, 5000);
        UidTraffic.rate(10073, 0, 0);
    }

    /** The network page, from the boost page's button, once it lists alpha and beta. */
    static NetworkStatusActivity networkPage() throws Exception {
        NetworkStatusActivity page = fromHome(R.id.layout_network_security, NetworkStatusActivity.class);
        final ListView list = page.findViewById(R.id.block_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        return page;
    }

    /** Today's foreground minutes of each package (the daily usage buckets). */
    static void usedToday(String pkg, long minutes) {
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(pkg).setFirstTimeStamp(now - 60 * 60 * 1000L).setLastTimeStamp(now)
                        .setTotalTimeInForeground(minutes * 60 * 1000L).build());
    }

    /** The package was in the foreground from fromMinutesAgo to toMinutesAgo (live usage events). */
    static void inForeground(String pkg, long fromMinutesAgo, long toMinutesAgo) {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(pkg, now - fromMinutesAgo * 60 * 1000L, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent(pkg, now - toMinutesAgo * 60 * 1000L, UsageEvents.Event.MOVE_TO_BACKGROUND);
    }

    /** Level 0..100, charge counter and current draw as the battery reports them. */
    static void battery(int level, int status, int chargeCounterMah, int currentMa) {
        BatteryManager bm = (BatteryManager) app().getSystemService(Context.BATTERY_SERVICE);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, chargeCounterMah * 1000);
        shadowOf(bm).setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, chargeCounterMah * 1000L);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -currentMa * 1000);
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra("status", status).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC));
        idle(10);
    }

    /**
     * The battery at that level, charging at 2 A: with the 1000 mAh of Robolectric's power profile one
     * percent takes 18 seconds.
     */
    static void charging(int level) {
        battery(level, BatteryManager.BATTERY_STATUS_CHARGING, 40 * level, -2000);
    }

    static void unplugged(int level) {
        battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 40 * level, 200);
    }

    /** Waits for the runtime's charge watchers (the worker starts them) and turns the charging screen on. */
    static void quickChargingOn() throws Exception {
        waitFor(() -> !shadowOf(app()).getReceiversForIntent(
                new Intent("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")).isEmpty());
        Prefs.setBoolean("quick_charging_enable", true);
        ShadowView.setUseRealViewAnimations(true);
    }

    /** The charger is plugged in at that level while the screen is locked: the charging screen opens. */
    static QuickChargingActivity chargingScreen(int level) throws Exception {
        quickChargingOn();
        screen(Intent.ACTION_SCREEN_OFF);
        charging(level);
        return open(QuickChargingActivity.class, started(QuickChargingActivity.class));
    }

    /** Plays the view's animation to its end, as the display's frames would (Robolectric draws none). */
    static void playAnimation(View view) {
        Animation animation = view.getAnimation();
        long start = AnimationUtils.currentAnimationTimeMillis();
        Transformation frame = new Transformation();
        for (long ms = 0; animation.getTransformation(start + ms, frame); ms += 16) {
            idle(16);
        }
    }

    static void screen(String action) {
        app().sendBroadcast(new Intent(action));
        idle(10);
    }

    /** The process table that stubs/bin/ps prints: $DEVICE_PROCESS_TABLE, else target/device/processes.txt. */
    static void running(String... rows) throws Exception {
        String path = System.getenv("DEVICE_PROCESS_TABLE");
        File table = new File(path != null && !path.isEmpty() ? path : "target/device/processes.txt");
        table.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(table.toPath(), String.join("\n", rows).concat("\n").getBytes("UTF-8"));
    }

    /** The text of a TextView inside view. */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row a list shows at that position. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A shown speed ("146KB/s", " 205 KB/s") in bytes per second. */
    static double speed(CharSequence text) {
        Matcher m = Pattern.compile("([0-9.]+)\\s*(B|KB|MB)/s").matcher(text);
        if (!m.find()) {
            throw new AssertionError("no speed in \"" + text + "\"");
        }
        return Double.parseDouble(m.group(1)) * Math.pow(1024, Arrays.asList("B", "KB", "MB").indexOf(m.group(2)));
    }

    /** The shown speed is the expected one, give or take the rounding of the text and of the sampling time. */
    static void assertSpeed(double expected, CharSequence shown) {
        double actual = speed(shown);
        if (Math.abs(actual - expected) > expected * 0.05) {
            throw new AssertionError("expected about " + expected + " B/s, shown " + shown);
        }
    }

    /** Advances the main looper's clock while the app's worker threads run, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            idle(50);
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next started activity of that class (others are skipped). */
    static Intent started(final Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether the app was asked to start that screen since the last look (takes all started screens). */
    static boolean wasStarted(Class<?> screen) {
        boolean found = false;
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            found |= next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName());
        }
        return found;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    static MainActivity home() {
        return open(MainActivity.class, new Intent().putExtra(MainActivity.EXTRA_JUMP_TARGET, MainActivity.PAGE_BOOST));
    }

    /** Clicks a button of the boost page and opens the screen it starts. */
    static <T extends Activity> T fromHome(int buttonId, Class<T> screen) throws Exception {
        home().findViewById(buttonId).performClick();
        return open(screen, started(screen));
    }

    static void closeAll() {
        for (ActivityController<? extends Activity> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
    }

    /** Records every package the app stops (Robolectric keeps only the last one). */
    @Implements(ActivityManager.class)
    public static class StoppedApps extends ShadowActivityManager {
        static final List<String> stopped = Collections.synchronizedList(new ArrayList<String>());

        @Override
        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            stopped.add(packageName);
            super.killBackgroundProcesses(packageName);
        }
    }

    /** Per-uid traffic: each uid moves its bytes at a steady rate (B/s) from when it is set. */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        static final Map<Integer, long[]> rates = new ConcurrentHashMap<Integer, long[]>();

        /** {received B/s, sent B/s} from now on. */
        static void rate(int uid, long rx, long tx) {
            rates.put(uid, new long[]{rx, tx, System.currentTimeMillis()});
        }

        private static long bytes(int uid, int which) {
            long[] r = rates.get(uid);
            return r == null ? -1 : r[which] * (System.currentTimeMillis() - r[2]) / 1000;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return bytes(uid, 0);
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return bytes(uid, 1);
        }
    }
}

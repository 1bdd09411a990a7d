/*
 * The tests share two helpers. install writes the given text as a package's whole APK file in the
 * cache directory, registers the package with Robolectric's package manager, and calls
 * PackageChangeReceiver directly with ACTION_PACKAGE_ADDED. runScan builds SecurityScanActivity
 * and pumps the main looper until the scan starts its next page, mixing looper time with short
 * real sleeps so that work outside the main looper can advance. Results are read back from the
 * scan_result extra as ScanResult rows whose payloads are lists of SecurityProblemInfo.
 */
package com.norroto.antivirus.booster.cleaner.security;

import com.norroto.antivirus.booster.cleaner.R;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Looper;

import com.norroto.antivirus.booster.cleaner.activity.SecurityResultAdActivity;
import com.norroto.antivirus.booster.cleaner.activity.SecurityScanActivity;
import com.norroto.antivirus.booster.cleaner.activity.SecurityScanResultActivity;
import com.norroto.antivirus.booster.cleaner.broadcast.PackageChangeReceiver;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The security jobs end to end: the full scan finds an app whose APK is the EICAR test file (and a
 * sham app listed by the test signature rows), the package's removal clears it and leads to the
 * secure page; a clean scan goes to the secure page; an open Wi-Fi is reported unsafe; a new app
 * posts the notice whose tap scans just that app; a Wi-Fi join posts its notice; the shortcut
 * scan runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    /**
     * install writes this as an APK's entire content; fullScanFindsEicar expects the scan to
     * report a package holding it as EICAR-Test-File, and the other tests use it as their one
     * dangerous app.
     */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /**
     * The app's bus singletons unregister when the test application closes, but stay in the
     * sandbox's statics for the next test: register them again and reload the package list, as a
     * fresh process would.
     */
    @org.junit.Before
    public void registerSingletons() {
        com.norroto.antivirus.booster.cleaner.manager.AppListManager.getInstance().getPackageInfoList(true);
        Object[] singletons = {com.norroto.antivirus.booster.cleaner.manager.ScanDataCache.getInstance(),
                com.norroto.antivirus.booster.cleaner.manager.ActiveNotificationScheduler.getInstance()};
        for (Object o : singletons) {
            // EventBus throws when the same subscriber is registered twice, so only singletons not
            // registered now are registered.
            if (!de.greenrobot.event.EventBus.getDefault().isRegistered(o)) {
                de.greenrobot.event.EventBus.getDefault().register(o);
            }
        }
    }

    private void install(String pkg, String content) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file is named after the package, so a test can find it and delete it again, as
        // unreadableNewAppIsNotSafe does.
        File f = new File(app.getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(content.getBytes("US-ASCII")); }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // Both source paths point at the same file, so the scan reads the written content
        // whichever of the two it uses.
        pi.applicationInfo.sourceDir = f.getAbsolutePath();
        pi.applicationInfo.publicSourceDir = f.getAbsolutePath();
        pi.applicationInfo.name = pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The receiver is called directly with the package: URI that an ACTION_PACKAGE_ADDED
        // broadcast carries, and the idle below runs the main-thread work it posts.
        new PackageChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent runScan(Intent intent) throws Exception {
        Robolectric.buildActivity(SecurityScanActivity.class, intent).setup();
        Application app = RuntimeEnvironment.getApplication();
        // At most 400 rounds of 250 ms looper time (100 s in all) are run, each with a 10 ms real
        // sleep for background threads. The first started activity ends the loop.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
        }
        // fail throws AssertionError, so the null return is never reached; Java still needs a
        // return to end the method.
        fail("no result page");
        return null;
    }

    @Test
    public void fullScanFindsEicar() throws Exception {
        install("com.test.eicar", EICAR);
        install("com.test.clean", "just a clean app");
        Intent next = runScan(new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class));
        assertEquals(SecurityScanResultActivity.class.getName(), next.getComponent().getClassName());
        List<com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult> results =
                (List) next.getSerializableExtra("scan_result");
        List<String> found = new ArrayList<>();
        for (com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult r : results) {
            // Each problem becomes a package/virusName key, so one contains check tests both the
            // package and the name the engine gave it.
            if (r.payload != null) for (Object o : (List) r.payload) found.add(((SecurityProblemInfo) o).packageName + "/" + ((SecurityProblemInfo) o).virusName);
        }
        assertTrue(found.toString(), found.contains("com.test.eicar/EICAR-Test-File"));
        assertFalse(found.toString(), found.contains("com.test.clean/"));

        // result page, then the package removed -> secure page
        org.robolectric.android.controller.ActivityController<SecurityScanResultActivity> c =
                Robolectric.buildActivity(SecurityScanResultActivity.class, next).setup();
        // The package is removed from the package manager before the removal broadcast is
        // simulated, matching the order a real uninstall has.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.test.eicar");
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.test.eicar"));
        new PackageChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), removed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent after = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(after);
        assertEquals(SecurityResultAdActivity.class.getName(), after.getComponent().getClassName());
        Robolectric.buildActivity(SecurityResultAdActivity.class, after).setup();
        // Two seconds of looper time let the secure page's delayed work run, so a crash there
        // fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    @Test
    public void fullScanFindsShamApp() throws Exception {
        install("com.test.sham", "sham banking app");
        Intent next = runScan(new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class));
        assertEquals(SecurityScanResultActivity.class.getName(), next.getComponent().getClassName());
        List<String> found = new ArrayList<>();
        for (Object r : (List) next.getSerializableExtra("scan_result")) {
            Object payload = ((com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult) r).payload;
            if (payload != null) for (Object o : (List) payload) found.add(((SecurityProblemInfo) o).packageName + "/" + ((SecurityProblemInfo) o).subType);
        }
        // 5 is the malware subtype, as the comment on resultPageShowsOtherSubtype numbers it; the
        // key pairs it with the package.
        assertTrue(found.toString(), found.contains("com.test.sham/5"));
    }

    @Test
    public void cleanScanGoesToSecurePage() throws Exception {
        install("com.test.clean", "just a clean app");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class);
        // Unlike the full scan's intent, this one carries scan_type 4; with only a clean package
        // installed it must lead straight to the secure page, not to the result list.
        i.putExtra("scan_type", 4);
        Intent next = runScan(i);
        assertEquals(SecurityResultAdActivity.class.getName(), next.getComponent().getClassName());
        // The default of true makes the check fail unless the scan set the extra to false.
        assertFalse(next.getBooleanExtra("network_not_safe", true));
    }

    @Test
    public void newAppNoticeScansThatApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install("com.test.eicar", EICAR);
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.app.NotificationManager.class);
        android.app.Notification n = null;
        // Up to 100 rounds, each a 100 ms real sleep plus an idle (about 10 s), are run. The
        // wanted notice is the one whose tap intent carries scan_type 16.
        for (int i = 0; i < 100 && n == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            for (android.app.Notification x : shadowOf(nm).getAllNotifications()) {
                Intent in = shadowOf(x.contentIntent).getSavedIntent();
                if (in != null && in.getIntExtra("scan_type", 0) == 16) n = x;
            }
        }
        assertNotNull("installed-app notice", n);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.test.eicar", tap.getStringExtra("package_name"));
        // Replaying the tap intent through runScan scans the package it names, which holds the
        // EICAR content, so the result list is expected rather than the secure page.
        Intent next = runScan(tap);
        assertEquals(SecurityScanResultActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void shortcutScanRuns() throws Exception {
        install("com.test.eicar", EICAR);
        org.robolectric.android.controller.ActivityController<com.norroto.antivirus.booster.cleaner.activity.ShortcutSecurityActivity> c =
                Robolectric.buildActivity(com.norroto.antivirus.booster.cleaner.activity.ShortcutSecurityActivity.class).setup();
        // Up to 200 rounds of 250 ms looper time (50 s in all) are run, each with a short real
        // sleep, stopping once the danger layout is visible.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
            if (c.get().findViewById(R.id.layout_result_danger).getVisibility() == android.view.View.VISIBLE) break;
        }
        assertEquals(android.view.View.VISIBLE, c.get().findViewById(R.id.layout_result_danger).getVisibility());
        assertEquals(1, ((android.widget.GridView) c.get().findViewById(R.id.grid_danger_apps)).getAdapter().getCount());
    }

    /** A problem of a subtype other than virus (0) or malware (5) still gets a row on the result page. */
    @Test
    public void resultPageShowsOtherSubtype() throws Exception {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = "com.test.other";
        info.subType = 1;
        com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult r = new com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult();
        // The row is built by hand with ACTION_VIRUS and a one-item payload of subtype 1, so the
        // page is tested without running a scan.
        r.actionType = com.norroto.antivirus.booster.cleaner.request.ScanTask.ScanTaskType.ACTION_VIRUS;
        r.payload = new ArrayList<>(Arrays.asList(info));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SecurityScanResultActivity.class);
        i.putExtra("scan_result", new ArrayList<>(Arrays.asList(r)));
        SecurityScanResultActivity page = Robolectric.buildActivity(SecurityScanResultActivity.class, i).setup().get();
        android.widget.ListView list = page.findViewById(R.id.lv_virus);
        // Asking the adapter for position 0 directly fails the test if building that row throws or
        // yields null.
        assertNotNull(list.getAdapter().getView(0, null, list));
    }

    /** Each virus scan's batch keeps its own items when a later scan posts another. */
    @Test
    public void batchesKeepTheirItems() {
        List<com.c.a.b.f> first = new ArrayList<>();
        // The first batch gets its own list. Creating a second batch with a fresh list afterwards
        // must leave the first batch's items pointing at that same list, and assertSame checks
        // identity, not contents.
        com.norroto.antivirus.booster.cleaner.model.event.PendingBatch batch =
                new com.norroto.antivirus.booster.cleaner.model.event.PendingBatch(4, first, null);
        new com.norroto.antivirus.booster.cleaner.model.event.PendingBatch(32, new ArrayList<com.c.a.b.f>(), null);
        assertSame(first, batch.items);
    }

    /** A new app whose APK cannot be read is not reported clean. */
    @Test
    public void unreadableNewAppIsNotSafe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install("com.test.unreadable", "an app whose file goes away");
        // Deleting the file after install keeps the package registered while its APK path points
        // at nothing.
        new File(app.getCacheDir(), "com.test.unreadable.apk").delete();
        // scan_type 16 with package_name is the pair the new-app notice carries in
        // newAppNoticeScansThatApp, so this runs the single-app scan directly.
        Intent i = new Intent(app, SecurityScanActivity.class).putExtra("scan_type", 16).putExtra("package_name", "com.test.unreadable");
        Intent next = runScan(i);
        boolean virusRowSafe = true;
        for (Object o : (List) next.getSerializableExtra("scan_result")) {
            com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult r = (com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult) o;
            // Rows other than ACTION_VIRUS contribute true, so any virus row with safe false turns
            // the result false; for example, rows {wifi safe, virus unsafe} give true & false =
            // false.
            virusRowSafe &= r.actionType != com.norroto.antivirus.booster.cleaner.request.ScanTask.ScanTaskType.ACTION_VIRUS || r.safe;
        }
        assertFalse(virusRowSafe);
        // and the end page does not say the phone is secure
        assertTrue(next.getBooleanExtra("network_not_safe", false));
    }

    /**
     * Offline, the cloud check of a new app fails; a scan cancelled before that error reaches the
     * main thread does not crash it.
     */
    @Test
    public void scanCancelledBeforeErrorShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install("com.test.fresh", "an app the scan engine has not seen");
        // A null active network makes the device look offline, which is what makes the engine's
        // cloud check fail.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The listener does nothing, so only an exception on the main thread can fail this test.
        com.norroto.antivirus.booster.cleaner.request.ScanTask.ScanTaskListener screen = new com.norroto.antivirus.booster.cleaner.request.ScanTask.ScanTaskListener() {
            public void onScanActionStart(com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult r) { }
            public void onScanActionUpdated(com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult r) { }
            public void onScanActionFinish(com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult r) { }
            public void onError(com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult r) { }
        };
        // Type 16 is the one the new-app notice carries, and the package is set before init and
        // start.
        com.norroto.antivirus.booster.cleaner.request.ScanSequence scan = new com.norroto.antivirus.booster.cleaner.request.ScanSequence(screen, 16);
        scan.setSingleAppInfo("com.test.fresh");
        scan.init();
        scan.start();
        // the engine logs its cloud call; the step posts its error right after
        for (int n = 0; n < 200 && org.robolectric.shadows.ShadowLog.getLogsForTag("VirusEngine").stream().noneMatch(l -> l.msg.startsWith("cloud scan")); n++) {
            Thread.sleep(50);
        }
        // The half-second real sleep gives the step time to post its error; the main looper only
        // runs posted work when idled, so that error waits until after cancel.
        Thread.sleep(500);
        scan.cancel();
        // Idling now runs the error posted before cancel; the test passes if that raises nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device is on the Wi-Fi network with that BSSID and SSID. */
    private static NetworkInfo connectWifi(String bssid, String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // A connected, available Wi-Fi NetworkInfo with subtype 0 becomes the active network; it
        // is returned so a caller can put it into a broadcast.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(ni);
        WifiInfo wi = ShadowWifiInfo.newInstance();
        shadowOf(wi).setBSSID(bssid);
        // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so the name is quoted the same
        // way here.
        shadowOf(wi).setSSID("\"" + ssid + "\"");
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wi);
        return ni;
    }

    @Test
    public void wifiJoinPostsNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo ni = connectWifi("11:22:33:44:55:66", "HomeNet");
        Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        i.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
        new com.norroto.antivirus.booster.cleaner.broadcast.WifiConnectionReceiver().onReceive(app, i);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.app.NotificationManager.class);
        // 8 is the notification id the Wi-Fi notice is expected under; its tap intent must carry
        // scan_type 1, the type openWifiIsUnsafe scans with.
        android.app.Notification n = shadowOf(nm).getNotification(8);
        assertNotNull(n);
        assertEquals(1, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("scan_type", 0));
    }

    @Test
    public void openWifiIsUnsafe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connectWifi("aa:bb:cc:dd:ee:ff", "OpenCafe");
        WifiManager wm = (WifiManager) app.getSystemService(WifiManager.class);
        ScanResult sr = new ScanResult();
        sr.SSID = "OpenCafe";
        sr.BSSID = "aa:bb:cc:dd:ee:ff";
        // Capabilities of just [ESS] list no WEP, WPA or other security token, so the network
        // reads as open.
        sr.capabilities = "[ESS]";
        shadowOf(wm).setScanResults(Arrays.asList(sr));
        Intent i = new Intent(app, SecurityScanActivity.class);
        i.putExtra("scan_type", 1);
        Intent next = runScan(i);
        assertEquals(SecurityResultAdActivity.class.getName(), next.getComponent().getClassName());
        boolean wifiRowUnsafe = false;
        for (Object o : (List) next.getSerializableExtra("scan_result")) {
            com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult r = (com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult) o;
            // The rows are combined with OR: one ACTION_WIFI_ENCRYPT row with safe false is
            // enough, whatever the other rows say.
            wifiRowUnsafe |= r.actionType == com.norroto.antivirus.booster.cleaner.request.ScanTask.ScanTaskType.ACTION_WIFI_ENCRYPT && !r.safe;
        }
        assertTrue(wifiRowUnsafe);
        // The default of false means only an explicit true from the scan passes; unlike the clean
        // scan, the secure page is told the network is unsafe.
        assertTrue(next.getBooleanExtra("network_not_safe", false));
    }
}

/*
 * Drives a scan through SecurityScanActivity against the FakeServer. Two fake packages are
 * installed, one whose APK holds the EICAR string and one holding plain text, and the activity
 * starts with scan_type 4. The test then waits for an /upload body that names the EICAR MD5 and
 * not the clean package, and finally for RiskAppHashDao to list that MD5 as uploaded. install must
 * run before the activity starts, because the scan can only see packages that are already
 * registered.
 */
package com.norroto.antivirus.booster.cleaner.server;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.norroto.antivirus.booster.cleaner.activity.SecurityScanActivity;
import com.norroto.antivirus.booster.cleaner.model.dao.RiskAppHashDao;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {
    /** The EICAR anti-virus test file, which the scan engine knows as a virus, and its MD5. */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /**
     * This must stay the MD5 of EICAR's bytes exactly as install writes them (US-ASCII, no
     * newline). Changing either string breaks the md5 assertion.
     */
    private static final String EICAR_MD5 = "44d88612fea8a8f36de82e1278abb02f";

    @BeforeClass
    public static void startServer() throws Exception {
        FakeServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        FakeServer.stop();
    }

    /**
     * A virus scan's batch goes up to the server with the risky app only, and its hash is stored
     * as uploaded.
     */
    @Test
    public void virusScanUploadsRiskyAppHashes() throws Exception {
        install("com.test.server.eicar", EICAR);
        install("com.test.server.clean", "a clean app");
        Intent scan = new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class);
        Robolectric.buildActivity(SecurityScanActivity.class, scan.putExtra("scan_type", 4)).setup();

        // Waits for the first matching upload. The count check that follows runs at once, so it
        // only catches duplicates that have arrived by then.
        FakeServer.await("the upload", () -> !ours().isEmpty());
        assertEquals(1, ours().size());
        assertTrue(ours().get(0), ours().get(0).contains("\"md5\":\"" + EICAR_MD5 + "\""));
        // The clean package must not appear in the batch at all, not even as an entry without a
        // hash.
        assertFalse(ours().get(0), ours().get(0).contains("com.test.server.clean"));
        // Polled because the uploaded hash may be stored after the request has already reached the
        // server.
        FakeServer.await("the stored hash",
                () -> RiskAppHashDao.getRiskAppHashcodeUploadedList().contains(EICAR_MD5));
    }

    /** Uploads of this app, told apart from other builds' by the package name. */
    private static List<String> ours() {
        return FakeServer.bodies("/upload").stream().filter(b -> b.contains("com.test.server.eicar"))
                .collect(Collectors.toList());
    }

    private static void install(String pkg, String content) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file stands in for the APK. Its path goes into sourceDir, so whatever reads the
        // package's file gets exactly these bytes.
        File apk = new File(app.getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(content.getBytes(StandardCharsets.US_ASCII));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        // Registers the package with Robolectric's package manager, so queries for installed
        // packages return it.
        shadowOf(app.getPackageManager()).installPackage(info);
        // Mirrors the system broadcast, with a package: URI naming the added app.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        // Runs the main looper so the broadcast is delivered before the next install or the scan.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

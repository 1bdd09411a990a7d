/*
 * Checks that an installed app whose APK the scan engine flags is reported to the server when the
 * alarm broadcast with alarm_type 256 arrives. The test writes the EICAR bytes into a file in the
 * cache directory and registers a package whose source points at it. It announces the package with
 * a PACKAGE_ADDED broadcast, then sends the alarm intent and waits for a request body at /upload.
 * The shared uploads list carries what the server's dispatcher records over to the test thread.
 */
package com.norroto.antivirus.booster.cleaner.home;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.app;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The nightly alarm 256 sends the scan results of risky apps to the server. */
@RunWith(RobolectricTestRunner.class)
public class UploadAlarmTest {
    /** The EICAR anti-virus test file, which the scan engine knows as a virus. */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /**
     * A CopyOnWriteArrayList, because the dispatcher adds on MockWebServer's thread while the test
     * reads it on its own.
     */
    private static final List<String> uploads = new CopyOnWriteArrayList<String>();
    private static MockWebServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HomeTestSupport.startServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Exact path match, so only bodies sent to /upload are recorded.
                if (request.getPath().equals("/upload")) {
                    // readUtf8 consumes the body buffer, so it is read once here and kept as a
                    // string.
                    uploads.add(request.getBody().readUtf8());
                    return new MockResponse().setBody("{\"code\":0}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void uploadAlarmSendsTheRiskyAppsToTheServer() throws Exception {
        File apk = new File(app().getCacheDir(), "eicar.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The file holds only the signature bytes, written as US-ASCII exactly as the string
            // spells them.
            out.write(EICAR.getBytes(StandardCharsets.US_ASCII));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.eicar";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // sourceDir and publicSourceDir both point at the file, so whichever one the scan reads
        // leads to the signature.
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(app().getPackageManager()).installPackage(info);
        // Sent after installPackage, so the package is already known to the package manager when
        // receivers react; idle(100) gives them time to run.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.eicar")));
        HomeTestSupport.idle(100);

        app().sendBroadcast(new Intent("com.norroto.antivirus.booster.cleaner.action.alarm").putExtra("alarm_type", 256));
        waitFor(() -> !uploads.isEmpty());
        // The upload body doubles as the failure message, so a missing package name shows what was
        // actually sent.
        assertTrue(uploads.get(0), uploads.get(0).contains("com.example.eicar"));
    }
}

package com.norroto.antivirus.booster.cleaner.junk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the junk tests: in Robolectric's external storage, a cache folder of an installed
 * package (1000 B), an APK (2000 B), a leftover folder of an uninstalled package (3000 B) and an
 * ad-cache folder (500 B); the home screen; waiting while the SDK stand-in works on its threads.
 */
public final class JunkFixture {
    final File root = Environment.getExternalStorageDirectory();
    final File cacheFile;
    final File apkFile;
    final File residualFile;
    final File adFile;

    JunkFixture() throws Exception {
        // Each test has its own application: the SDK singletons must not keep the last one's.
        for (Class<?> c : new Class<?>[]{JunkScanManager.class, JunkCleanManager.class, JunkCleanApi.class}) {
            java.lang.reflect.Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Prefs.setLong("last_junk_clean", 0);
        Prefs.setLong("last_half_junk_clean", 0);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.cached";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        cacheFile = write("Android/data/com.example.cached/cache/img.bin", 1000);
        apkFile = write("Download/old.apk", 2000);
        residualFile = write("Android/data/com.gone.app/files/data.bin", 3000);
        adFile = write(".adcache/banner.bin", 500);
    }

    private File write(String path, int size) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Runs the main looper (50 ms of its clock a step) until the condition holds; a minute at least. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The next started activity of that class (others, e.g. from the home screen, are skipped). */
    public static Intent waitForStarted(final Class<? extends Activity> screen) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static ActivityController<MainActivity> startHome() {
        return Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    }
}

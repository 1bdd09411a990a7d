package com.norroto.antivirus.booster.cleaner.junk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garbage.api.JunkCleanApi;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.JunkCleanActivity;
import com.norroto.antivirus.booster.cleaner.activity.JunkCleanResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.view.TriCheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static com.norroto.antivirus.booster.cleaner.junk.JunkFixture.waitFor;
import static com.norroto.antivirus.booster.cleaner.junk.JunkFixture.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Junk clean against real files: scan, select, clean, result; and stopping a scan. */
@RunWith(RobolectricTestRunner.class)
public class JunkCleanTest {
    private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();
    private JunkFixture files;

    @Before
    public void setUp() throws Exception {
        files = new JunkFixture();
    }

    /** Destroyed screens leave the bus and clear JunkCleanActivity.active for the next test. */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static String headerSize(Activity activity, int list) {
        return ((TextView) activity.findViewById(list).findViewById(R.id.tv_junk_size)).getText().toString();
    }

    /** Unticks the APK section (a header box that starts unticked first ticks the whole section). */
    private static void untickApks(Activity activity) {
        TriCheckBox apkBox = activity.findViewById(R.id.lv_apk_junk).findViewById(R.id.check_junk_section);
        do {
            apkBox.performClick();
        } while (apkBox.getCheckStatus() != TriCheckBox.STATUS_UNCHECKED);
    }

    /**
     * Opens the junk screen and holds its scan after the APK section, before any leftover folder
     * is taken, while the given action runs; then lets the scan go on.
     */
    private JunkCleanActivity openWithScanHeldAfterApks(Consumer<JunkCleanActivity> whileHeld) throws Exception {
        // without the installed app's cache folder, the scan's first white-list check is the leftover folder's
        assertTrue(files.cacheFile.delete() && files.cacheFile.getParentFile().delete()
                && files.cacheFile.getParentFile().getParentFile().delete());
        // JunkCleanApi.getInstance locks its class: holding that lock holds the scan at that check
        synchronized (JunkCleanApi.class) {
            JunkCleanActivity activity = open(JunkCleanActivity.class, new Intent());
            final View apkSpinner = activity.findViewById(R.id.lv_apk_junk).findViewById(R.id.pb_scanning);
            waitFor(() -> apkSpinner.getVisibility() != View.VISIBLE);
            assertEquals("Stop", ((Button) activity.findViewById(R.id.btn_action)).getText().toString());
            whileHeld.accept(activity);
            return activity;
        }
    }

    @Test
    public void homeJunkButtonListsCleansTheTickedAndShowsTheSize() throws Exception {
        ActivityController<MainActivity> home = JunkFixture.startHome();
        started.add(home);
        home.get().findViewById(R.id.tv_junk_clean_button).performClick();
        final JunkCleanActivity activity = open(JunkCleanActivity.class, waitForStarted(JunkCleanActivity.class));
        final Button action = activity.findViewById(R.id.btn_action);
        waitFor(() -> action.isEnabled() && action.getText().toString().startsWith("Clean"));
        assertEquals("1KB", headerSize(activity, R.id.lv_cache_junk));
        assertEquals("2KB", headerSize(activity, R.id.lv_apk_junk));
        assertEquals("2.9KB", headerSize(activity, R.id.lv_residual_junk));
        assertEquals("500B", headerSize(activity, R.id.lv_ad_junk));

        untickApks(activity);
        assertEquals("Clean 4.4KB", action.getText().toString());
        action.performClick();
        Intent result = waitForStarted(JunkCleanResultActivity.class);
        assertFalse(files.cacheFile.exists());
        assertFalse(files.residualFile.getParentFile().getParentFile().exists());
        assertFalse(files.adFile.exists());
        assertTrue(files.apkFile.exists());
        TextView status = open(JunkCleanResultActivity.class, result).findViewById(R.id.tv_clean_result_status);
        assertEquals("Cleaned: 4.4KB", status.getText().toString());
    }

    /** After "stop" the scan's wrap-up runs (onScanInterrupted) and the button cleans what was found. */
    @Test
    public void stopEndsTheScanAndLeavesTheButtonWorking() throws Exception {
        JunkCleanActivity activity = openWithScanHeldAfterApks(a -> a.findViewById(R.id.btn_action).performClick());
        final Button action = activity.findViewById(R.id.btn_action);
        waitFor(() -> action.getText().toString().startsWith("Clean"));
        assertEquals("Clean 2KB", action.getText().toString());
        assertEquals("0B", headerSize(activity, R.id.lv_residual_junk)); // the walk stopped before it
        action.performClick();
        assertEquals(2000, waitForStarted(JunkCleanResultActivity.class).getLongExtra("intent_data", -1));
        assertFalse(files.apkFile.exists());
        assertTrue(files.residualFile.exists());
    }

    /** A section unticked while later sections still scan stays out of the clean. */
    @Test
    public void sectionUntickedDuringTheScanIsNotCleaned() throws Exception {
        JunkCleanActivity activity = openWithScanHeldAfterApks(JunkCleanTest::untickApks);
        final Button action = activity.findViewById(R.id.btn_action);
        waitFor(() -> action.getText().toString().startsWith("Clean"));
        assertEquals("Clean 3.4KB", action.getText().toString());
        action.performClick();
        assertEquals(3500, waitForStarted(JunkCleanResultActivity.class).getLongExtra("intent_data", -1));
        assertTrue(files.apkFile.exists());
        assertFalse(files.residualFile.exists());
    }
}

package com.norroto.antivirus.booster.cleaner.locker;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.manager.AppListManager;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;
import com.norroto.antivirus.booster.cleaner.task.worker.BackgroundWorker;
import com.norroto.antivirus.booster.cleaner.view.dialog.EmailSetDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device state and user steps shared by the locker tests: installed launchable apps, usage access
 * and the app in front (AppOps mode and usage stats, as the monitor reads them), the way in from
 * the security page's locker card, keypad and pattern input, and the lock cover window.
 */
final class Locker {
    static final String WHATSAPP = "com.whatsapp";
    static final String INSTAGRAM = "com.instagram.android";
    static final String NOTES = "com.example.notes";
    static final String PIN = "2580";
    static final String PATTERN = "14789";

    private static long lastUsed = System.currentTimeMillis();

    private Locker() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Two suggested apps (recommended section) and one other, each with a launcher activity. */
    static void installApps() {
        install(WHATSAPP, "WhatsApp", false);
        install(INSTAGRAM, "Instagram", false);
        install(NOTES, "Notes", false);
        AppListManager.getInstance().getPackageInfoList(true);
    }

    static void install(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Usage access granted in settings, with the launcher in front. */
    static void grantUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Application.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app().getApplicationInfo().uid,
                app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        bringToFront("com.android.launcher3");
    }

    /** The newest usage-stats entry names pkg, so the monitor sees it in front. */
    static void bringToFront(String pkg) {
        long now = System.currentTimeMillis();
        lastUsed = Math.max(lastUsed + 1, now);
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Application.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed).build());
    }

    /** Advances the main looper's clock while the app's worker threads run, for up to 30 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Lets at least ms of real time pass (the monitor polls in real time), idling the main looper. */
    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Starts the app on its launcher screen, with the background runtime started. */
    static MainActivity startApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(BackgroundWorker::isStarted);
        main.findViewById(R.id.tv_main_tab_security).performClick();
        idle(500);
        return main;
    }

    /** Taps the security page's locker card. */
    static ChildLockerActivity openLocker(MainActivity main) throws Exception {
        main.findViewById(R.id.layout_card_locker).performClick();
        Intent started = nextStarted(main);
        assertEquals(ChildLockerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ChildLockerActivity.class, started).setup().get();
    }

    /** The next activity the given one starts (waiting for delayed starts). */
    static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * From the app's start with usage access: the locker card, the import guide closed, the PIN
     * entered twice, then the rows labelled are locked.
     */
    static ChildLockerActivity setPinAndLock(String... labels) throws Exception {
        installApps();
        grantUsageAccess();
        ChildLockerActivity locker = openLocker(startApp());
        closeGuide();
        View panel = locker.findViewById(R.id.layout_password_panel);
        pressPin(panel, PIN);
        pressPin(panel, PIN);
        for (String label : labels) {
            lockRow(locker, label);
        }
        waitFor(() -> LockerAppDao.getLockerAppList().size() == labels.length);
        return locker;
    }

    /** Taps the lock button on the row labelled, once the lists show it. */
    static void lockRow(ChildLockerActivity locker, String label) throws Exception {
        final int[] lists = {R.id.recomendgamelist, R.id.otherappsList, R.id.system_app_list};
        final View[] found = new View[1];
        waitFor(() -> {
            for (int id : lists) {
                found[0] = found[0] != null ? found[0] : row((ListView) locker.findViewById(id), label);
            }
            return found[0] != null;
        });
        found[0].findViewById(R.id.addBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the recovery address in the dialog that asks for it. */
    static void giveRecoveryAddress() {
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof EmailSetDialog && ask.isShowing());
        ((EditText) ask.findViewById(R.id.email_set_1st)).setText("owner@example.com");
        ((EditText) ask.findViewById(R.id.email_set_2nd)).setText("owner@example.com");
        ask.findViewById(R.id.set_security_email_Confirm).performClick();
    }

    /** Brings pkg to the front and waits for the cover window. */
    static View coverFor(String pkg) throws Exception {
        bringToFront(pkg);
        waitFor(() -> cover() != null);
        return cover();
    }

    /** Closes the first-run import guide without importing. */
    static void closeGuide() {
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the digits on the visible keypad under root. */
    static void pressPin(View root, String pin) {
        PasswordView keypad = (PasswordView) visible(root, PasswordView.class);
        assertNotNull("no keypad shown", keypad);
        for (char c : pin.toCharArray()) {
            for (Button b : buttons(keypad)) {
                if (String.valueOf(c).equals(b.getTag())) {
                    b.performClick();
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Draws cells ('1'..'9', row by row) on the visible pattern grid under root. */
    static void drawPattern(View root, String cells) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PatternView grid = (PatternView) visible(root, PatternView.class);
        assertNotNull("no pattern grid shown", grid);
        float w = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / 3f;
        float h = (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '1';
            float x = grid.getPaddingLeft() + w * (cell % 3 + 0.5f);
            float y = grid.getPaddingTop() + h * (cell / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
            if (i == cells.length() - 1) {
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lock cover window if it is attached now, else null. */
    static View cover() {
        WindowManager wm = (WindowManager) app().getSystemService(Application.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(wm);
        for (View v : shadow.getViews()) {
            if (v.findViewById(R.id.lock_lionlockview) != null && v.isAttachedToWindow()) {
                return v;
            }
        }
        return null;
    }

    /** The row of the list that shows label, or null. */
    static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.contentEquals(((TextView) row.findViewById(R.id.tv_processname)).getText())) {
                return row;
            }
        }
        return null;
    }

    private static View visible(View root, Class<?> type) {
        if (type.isInstance(root) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visible(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<Button> buttons(View root) {
        List<Button> list = new ArrayList<>();
        if (root instanceof Button) {
            list.add((Button) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                list.addAll(buttons(((ViewGroup) root).getChildAt(i)));
            }
        }
        return list;
    }
}

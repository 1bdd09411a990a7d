/*
 * Drives MainActivity and SettingActivity through Robolectric to check the three-page home pager,
 * how its first page is chosen, the card buttons and the activities they start, the settings for
 * default tab, quick charging and language, and the launcher shortcut broadcasts. The first page
 * comes from the jump_target extra, else from the last hot-dot preference, else from the default
 * tab. setUp resets the preferences these tests read and drains activities left queued by earlier
 * tests. startMain records each controller so tearDown can destroy any home screen still alive.
 * idle and waitFor let posted UI work and background threads finish before each check.
 */
package com.norroto.antivirus.booster.cleaner.home;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BoostResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.JunkCleanActivity;
import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.activity.SecurityScanActivity;
import com.norroto.antivirus.booster.cleaner.activity.SettingActivity;
import com.norroto.antivirus.booster.cleaner.activity.ShortcutActivity;
import com.norroto.antivirus.booster.cleaner.activity.ShortcutSecurityActivity;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.LanguageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.app;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.className;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.idle;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.nextStartedActivity;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: pages, page choice, card buttons, settings, launcher shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Every home-screen controller built through startMain, including ones a test destroys itself;
     * tearDown skips those already destroyed.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

    @Before
    public void setUp() {
        // Page 1 is the default tab; the settings test stores 2, so every test sets it back before
        // starting a home screen.
        Prefs.setInt("default_show_page", 1);
        // With 0 the default tab decides the page, as homeShowsThreePagesFilledFromTheDevice
        // expects page 1; the page test sets 1 to see the hot dot win.
        Prefs.setInt("last_hot_dot_feature", 0);
        // Starts each test with shortcut_create false and no recorded broadcasts, so the shortcut
        // test counts only broadcasts from its own two home starts.
        Prefs.setBoolean("shortcut_create", false);
        // Off at start, so the toggle test's first click is expected to turn it on.
        Prefs.setBoolean("quick_charging_enable", false);
        Prefs.setLong("last_boost_time", 0);
        shadowOf(app()).clearBroadcastIntents();
        // Emptying the application's queue of started activities makes nextStartedActivity return
        // only starts caused by the current test.
        while (nextStartedActivity() != null) {
            // drop what earlier tests started
        }
    }

    /** Home screens stay on the (process-wide) bus until destroyed, so each test destroys its own. */
    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : started) {
            // A controller whose activity the test already destroyed is skipped rather than driven
            // through pause, stop and destroy a second time.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private ActivityController<MainActivity> startMain(Intent intent) {
        // setup() drives create, start, postCreate, resume and visible; the following idle(500)
        // then runs UI posts due within half a second.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        idle(500);
        return controller;
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.vp_main_pages);
    }

    @Test
    public void homeShowsThreePagesFilledFromTheDevice() throws Exception {
        final MainActivity activity = startMain(new Intent()).get();
        assertTrue(MainActivity.isActive);
        // Three pages; with no jump_target, a hot dot of 0 and default tab 1, the middle page is
        // current.
        assertEquals(3, pager(activity).getAdapter().getCount());
        assertEquals(1, pager(activity).getCurrentItem());
        // each page holds its card
        assertNotNull(activity.findViewById(R.id.ll_card_storage_space));
        assertNotNull(activity.findViewById(R.id.layout_cpu_cooler));
        assertNotNull(activity.findViewById(R.id.layout_virus_scan));
        // the junk page shows the storage use of the device
        waitFor(() -> ((TextView) activity.findViewById(R.id.tv_storage_percent)).getText().toString().matches(".*\\d.*"));
    }

    @Test
    public void jumpTargetOrHotDotSelectsThePage() throws Exception {
        // jump_target 2 selects the last page when the activity is created.
        ActivityController<MainActivity> controller = startMain(new Intent().putExtra("jump_target", 2));
        assertEquals(2, pager(controller.get()).getCurrentItem());
        // A new intent to a running home screen moves the pager as well, and getCurrentPage
        // reports the same index.
        controller.newIntent(new Intent().putExtra("jump_target", 0));
        assertEquals(0, pager(controller.get()).getCurrentItem());
        assertEquals(0, controller.get().getCurrentPage());
        // Destroyed here so only the second home screen is alive for the hot-dot check; tearDown
        // skips it afterwards.
        controller.pause().stop().destroy();

        // without the extra, the page of the last hot dot (junk clean) wins over the default tab
        Prefs.setInt("last_hot_dot_feature", 1);
        // last_hot_dot_feature 1 yields page 0 even though default_show_page is still 1.
        assertEquals(0, pager(startMain(new Intent()).get()).getCurrentItem());
    }

    @Test
    public void cardButtonsStartTheirScreens() throws Exception {
        MainActivity activity = startMain(new Intent()).get();

        activity.findViewById(R.id.tv_junk_clean_button).performClick();
        // Each click is followed by idle(300) so the start posted by the click has run before the
        // queue is read; starts come out in click order, one per button.
        idle(300);
        Intent junk = nextStartedActivity();
        assertEquals(JunkCleanActivity.class.getName(), className(junk));
        assertEquals("垃圾清理-首页-清理按钮", junk.getStringExtra("parent_type"));

        activity.findViewById(R.id.view_wave).performClick();
        idle(300);
        Intent boost = nextStartedActivity();
        assertEquals(BoostResultActivity.class.getName(), className(boost));
        assertEquals("加速页面-主页", boost.getStringExtra("parent_type"));
        // Only the presence of intent_data is checked, not its content.
        assertTrue(boost.hasExtra("intent_data"));

        activity.findViewById(R.id.layout_virus_scan).performClick();
        idle(300);
        Intent scan = nextStartedActivity();
        assertEquals(SecurityScanActivity.class.getName(), className(scan));
        // A missing scan_type would read as 0 and fail; the virus card must send 4.
        assertEquals(4, scan.getIntExtra("scan_type", 0));
    }

    @Test
    public void settingsChangeTabChargingAndLanguageAndHomeFollows() throws Exception {
        ActivityController<MainActivity> main = startMain(new Intent());
        main.get().findViewById(R.id.iv_main_setting).performClick();
        // The click only records the start; the test then builds SettingActivity from that same
        // intent because Robolectric does not launch it.
        Intent open = nextStartedActivity();
        assertEquals(SettingActivity.class.getName(), className(open));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();

        // default tab: security
        settings.findViewById(R.id.layout_selectTab).performClick();
        ListView tabs = ShadowDialog.getLatestDialog().findViewById(R.id.list_selectTab);
        // Picking position 2 in the tab dialog must store default_show_page 2, and a home screen
        // started afterwards opens on page 2.
        tabs.performItemClick(null, 2, 2);
        assertEquals(2, Prefs.getInt("default_show_page", 1));
        assertEquals(2, pager(startMain(new Intent()).get()).getCurrentItem());

        // quick charging switch
        settings.findViewById(R.id.layout_charging_switch).performClick();
        // Each click flips the flag; the second read uses true as its default, so only a stored
        // false passes.
        assertTrue(Prefs.getBoolean("quick_charging_enable", false));
        settings.findViewById(R.id.layout_charging_switch).performClick();
        assertFalse(Prefs.getBoolean("quick_charging_enable", true));

        // language: Deutsch; the open home screen rebuilds itself
        MainActivity before = main.get();
        // The old MainActivity was kept just above to prove the open home screen is recreated
        // rather than updated in place.
        settings.findViewById(R.id.layout_language).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView languages = dialog.findViewById(R.id.list);
        // The language dialog lists 16 entries; position 3 picks German, checked through the
        // stored language and the home screen's locale.
        assertEquals(16, languages.getAdapter().getCount());
        languages.performItemClick(null, 3, 3);
        // Lets the posted recreation of the home screen and the finish of the settings screen run.
        idle(100);
        assertEquals("de", LanguageManager.get().getLanguage());
        assertTrue(settings.isFinishing());
        // main.get() now returns the recreated activity, which differs from the kept one and
        // carries the German locale.
        assertNotSame(before, main.get());
        assertEquals("de", main.get().getResources().getConfiguration().locale.getLanguage());
        Intent restarted = nextStartedActivity();
        assertEquals(SettingActivity.class.getName(), className(restarted));
        // After finishing, settings starts itself again with langchanged true.
        assertTrue(restarted.getBooleanExtra("langchanged", false));
    }

    @Test
    public void launcherShortcutsAreBroadcastOnce() throws Exception {
        // Two home starts together must produce exactly two INSTALL_SHORTCUT broadcasts, one per
        // shortcut activity, so the second start adds none.
        startMain(new Intent());
        startMain(new Intent());
        List<String> targets = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                Intent launch = broadcast.getParcelableExtra("android.intent.extra.shortcut.INTENT");
                targets.add(launch.getComponent().getClassName());
                // Each shortcut broadcast must also carry an icon.
                assertNotNull(broadcast.getParcelableExtra("android.intent.extra.shortcut.ICON"));
            }
        }
        assertEquals(2, targets.size());
        assertTrue(targets.contains(ShortcutActivity.class.getName()));
        assertTrue(targets.contains(ShortcutSecurityActivity.class.getName()));
    }
}

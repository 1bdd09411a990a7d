package com.norroto.antivirus.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.home.boost.BoostHomeCard;
import com.norroto.antivirus.booster.cleaner.home.boost.JunkCleanCard;
import com.norroto.antivirus.booster.cleaner.home.boost.SecurityCard;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.ServerConfigManager;
import com.norroto.antivirus.booster.cleaner.model.event.ServerConfigUpdatedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.StartTime;
import com.norroto.antivirus.booster.cleaner.task.worker.BackgroundWorker;
import com.norroto.antivirus.booster.cleaner.ui.page.BasePage;
import com.norroto.antivirus.booster.cleaner.ui.page.PageAdapter;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.LanguageManager;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ShortcutHelper;
import com.norroto.antivirus.booster.cleaner.view.dialog.CallbackDialog;
import com.norroto.antivirus.booster.cleaner.view.dialog.GuideGradeDialog;
import com.norroto.antivirus.booster.cleaner.view.dialog.UpdateDialog;
import com.updater.lib.core.Updater;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The launcher screen: the junk (0), boost (1) and security (2) pages in a ViewPager, a settings
 * button and tab labels. The start page is the "jump_target" extra, else the hot-dot feature's
 * page, else the "default_show_page" setting. The activity drives the pages' lifecycle: the shown
 * page is visible only while this screen is resumed.
 */
public class MainActivity extends LocaleBaseActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    public static final String EXTRA_JUMP_TARGET = "jump_target";
    public static final int PAGE_CLEAN = 0;
    public static final int PAGE_BOOST = 1;
    public static final int PAGE_SECURITY = 2;
    private static final int PAGE_COUNT = 3;

    /**
     * True from onCreate to onDestroy, so result screens return to this instance instead of
     * starting another one, and the daily notices skip the junk notice and hot dot meanwhile.
     */
    public static volatile boolean isActive = false;

    private final BasePage[] pages = new BasePage[PAGE_COUNT];
    /**
     * Pages built lazily get initLazy() before they are first shown. All are built eagerly:
     * BasePage registers a page on the bus when its view is attached, which a lazy page set up
     * after the ViewPager attached it would miss.
     */
    private final boolean[] lazyPages = new boolean[]{false, false, false};
    private final int[] tabIds = new int[]{R.id.tv_main_tab_clean, R.id.tv_main_tab_boost, R.id.tv_main_tab_security};

    private ViewPager viewPager;
    private int currentPage = -1;
    private boolean pagesReady;
    private boolean resumed;

    private final Runnable pagesReadyTask = new Runnable() {
        @Override
        public void run() {
            // Posted after the pages' own doInit posts, so the pages are initialised now.
            pagesReady = true;
            if (resumed && currentPage >= 0) {
                pages[currentPage].becomeVisible();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_main);

        pages[PAGE_CLEAN] = new JunkCleanCard(this, R.layout.layout_page_clean, lazyPages[PAGE_CLEAN]);
        pages[PAGE_BOOST] = new BoostHomeCard(this, R.layout.layout_page_boost, lazyPages[PAGE_BOOST]);
        pages[PAGE_SECURITY] = new SecurityCard(this, R.layout.layout_page_security, lazyPages[PAGE_SECURITY]);

        viewPager = findViewById(ViewPager.class, R.id.vp_main_pages);
        viewPager.setOffscreenPageLimit(PAGE_COUNT - 1);
        viewPager.setAdapter(new PageAdapter(PAGE_COUNT, new PageAdapter.PageProvider() {
            @Override
            public View getViewPage(int position) {
                return pages[position].getView();
            }
        }));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });

        findViewById(R.id.iv_main_setting).setOnClickListener(this);
        for (int tabId : tabIds) {
            findViewById(tabId).setOnClickListener(this);
        }

        int startPage = getJumpTarget(getIntent());
        viewPager.setCurrentItem(startPage, false);
        selectPage(startPage);
        TaskScheduler.scheduleTaskOnUiThread(0, pagesReadyTask);

        EventBus.getDefault().register(this);
        createShortcutsIfNeed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(EXTRA_JUMP_TARGET)) {
            viewPager.setCurrentItem(getJumpTarget(intent), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        for (BasePage page : pages) {
            page.pageOnResume();
        }
        if (pagesReady && currentPage >= 0) {
            pages[currentPage].becomeVisible();
        }
        showRatePromptIfNeed();
        showUpdateDialogIfNeed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (pagesReady && currentPage >= 0) {
            pages[currentPage].becomeInVisible();
        }
        for (BasePage page : pages) {
            page.pageOnPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        TaskScheduler.removeScheduledTask(pagesReadyTask);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        for (BasePage page : pages) {
            if (page != null) {
                page.onDestroy();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (currentPage >= 0 && pages[currentPage].onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_main_setting:
                startActivity(IntentUtil.createActivityStartIntent(this, SettingActivity.class));
                break;
            case R.id.tv_main_tab_clean:
                viewPager.setCurrentItem(PAGE_CLEAN);
                break;
            case R.id.tv_main_tab_boost:
                viewPager.setCurrentItem(PAGE_BOOST);
                break;
            case R.id.tv_main_tab_security:
                viewPager.setCurrentItem(PAGE_SECURITY);
                break;
            default:
                break;
        }
    }

    /**
     * The language was switched in the settings: rebuild this screen in the new language.
     */
    public void onEventMainThread(StartTime event) {
        if (!isFinishing()) {
            recreate();
        }
    }

    public void onEventMainThread(ServerConfigUpdatedEvent event) {
        if (resumed) {
            showRatePromptIfNeed();
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private int getJumpTarget(Intent intent) {
        int target = intent != null && intent.hasExtra(EXTRA_JUMP_TARGET)
                ? intent.getIntExtra(EXTRA_JUMP_TARGET, PAGE_BOOST)
                : HotDotHelper.getHotDotFeaturePageInfo();
        return target >= 0 && target < PAGE_COUNT ? target : PAGE_BOOST;
    }

    private void selectPage(int position) {
        if (position == currentPage) {
            return;
        }
        BasePage newPage = pages[position];
        if (lazyPages[position] && !newPage.didInit()) {
            newPage.initLazy();
        }
        if (pagesReady && resumed) {
            if (currentPage >= 0) {
                pages[currentPage].becomeInVisible();
            }
            newPage.becomeVisible();
        }
        currentPage = position;
        for (int i = 0; i < tabIds.length; i++) {
            findViewById(tabIds[i]).setAlpha(i == position ? 1f : 0.6f);
        }
    }

    /**
     * On the first start, adds the one-tap boost and quick virus scan shortcuts to the launcher;
     * ShortcutHelper sets the "shortcut_create" flag.
     */
    private void createShortcutsIfNeed() {
        if (Prefs.getBoolean("shortcut_create", false)) {
            return;
        }
        ShortcutHelper.createShortcut(ResourceUtil.getString(R.string.shortcut_one_tap_boost),
                ShortcutActivity.class.getName(), R.drawable.ic_shortcut_boost, "桌面快捷方式-一键加速");
        ShortcutHelper.createShortcut(ResourceUtil.getString(R.string.shortcut_quick_scan),
                ShortcutSecurityActivity.class.getName(), R.drawable.ic_shortcut_scan, "桌面快捷方式-快速扫描");
    }

    /**
     * Offers a newer version found by the background worker's daily check, once per find.
     */
    private void showUpdateDialogIfNeed() {
        Updater updater = BackgroundWorker.takePendingUpdater();
        if (updater != null && updater.getUpdateInfo() != null && !isFinishing()) {
            new UpdateDialog(this, updater).show();
        }
    }

    /**
     * Asks once for a store rating, where the server config switches it on for the current
     * language; OK opens this app's store page.
     */
    private void showRatePromptIfNeed() {
        if (isFinishing() || Prefs.getBoolean("google_rate_prompt_shown", false)) {
            return;
        }
        ServerConfigManager configManager = ServerConfigManager.getInstance();
        List<String> languages = configManager.getGoogleRateLanguageList();
        if (!configManager.isGoogleRateEnable() || !languages.contains(LanguageManager.get().getLanguage())) {
            return;
        }
        Prefs.setBoolean("google_rate_prompt_shown", true);
        new GuideGradeDialog(this, new CallbackDialog.ConfirmListener() {
            @Override
            public void onOk() {
                ApplicationEx.getInstance().goToMarket(MainActivity.this, getPackageName());
            }

            @Override
            public void onCancel() {
                Logger.d(TAG, "rate prompt cancelled");
            }
        }).show();
    }
}

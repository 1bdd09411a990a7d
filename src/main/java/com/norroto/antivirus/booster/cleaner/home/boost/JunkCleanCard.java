/*
 * Drives a home-screen page that shows storage use as a circle and ROM and SD-card bars, a
 * junk-clean button, a CPU card listing the busiest processes, and a native ad. doInit builds the
 * views, the ad and the click listeners in that order. refreshStatus then chooses the yellow
 * "junk" look or the green "optimal" look from isOptimal and a stored flag, animating the change
 * the first time the page turns optimal. Visibility, resume and scroll callbacks start and stop a
 * CPU poll every five seconds, whose results are posted back to the UI thread. State shared across
 * these calls lives in scrolledDown, adShown, cpuTaskRunning, the static animated flag and several
 * Prefs keys.
 */
package com.norroto.antivirus.booster.cleaner.home.boost;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.activity.CpuUsageListActivity;
import com.norroto.antivirus.booster.cleaner.activity.JunkCleanActivity;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.filter.config.AppConfig;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.ui.page.BasePage;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.JunkPreScanManager;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.ServerConfigManager;
import com.norroto.antivirus.booster.cleaner.model.event.JunkSizeHolder;
import com.norroto.antivirus.booster.cleaner.model.pojo.AppInfo;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.LayoutSizes;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ProcessUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.view.CircleProgressBar;
import com.norroto.antivirus.booster.cleaner.view.MainPageScrollView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own click listener for the clean and CPU entry points, and as the scroll listener of
 * the card scroll view.
 */
public class JunkCleanCard extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollListener
{
    /**
     * Created in initAd; refreshed when the page becomes visible after a scroll, and on scroll
     * until an ad has been shown.
     */
    private NativeAdManager adManager;
    /**
     * True while the scroll view sits in its scrolled state; becomeVisible reads it to decide
     * whether to resume the ad and the CPU poll.
     */
    private boolean scrolledDown;
    /**
     * Set only by BigBoostAdView.onAdShow; once true, scrolling no longer asks the ad manager to
     * refresh.
     */
    private boolean adShown;

    /**
     * Guards startCpuRefresh and stopCpuRefresh so the CPU task is scheduled at most once and
     * removed only if it was scheduled.
     */
    private AtomicBoolean cpuTaskRunning;

    public JunkCleanCard(Activity activity, int layoutId, boolean lazy)
    {
        super(activity, layoutId, lazy);
        // Starts false because nothing is scheduled until the page is visible or scrolled.
        this.cpuTaskRunning = new AtomicBoolean(false);
    }

    @Override
    protected void doInit()
    {
        // The order matters: initAd needs getView, and bindClickListeners reaches into cardRoot,
        // which initViews creates.
        initViews();
        initAd();
        bindClickListeners();
        // Animation and CPU polling start only if the page is already visible at init; otherwise
        // becomeVisible handles them later.
        if (visible)
        {
            if (shouldPlayAnimation())
            {
                playStorageAnimation();
            }
            startCpuRefresh();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Each path opens its screen after a short delay and passes a source label that identifies
        // which view was tapped.
        switch (v.getId())
        {
            case R.id.layout_storage_circle:
                startJunkCleanActivity("垃圾清理-首页-圆形进度条");
                break;
            case R.id.tv_junk_clean_button:
                startJunkCleanActivity("垃圾清理-首页-清理按钮");
                break;
            case R.id.ll_card_storage_space:
                startJunkCleanActivity("垃圾清理-首页-柱状进度条");
                break;
            case R.id.tv_cpu_usage_view:
            case R.id.ll_card_cpu_info:
                startCpuUsageActivity("实时cpu-从主页卡片进入");
                break;
        }
    }

    @Override
    public void pageOnResume()
    {
        super.pageOnResume();
        // Views exist only after doInit, so a resume before lazy init has nothing to refresh.
        if (didInit())
        {
            refreshStatus();
        }
    }

    @Override
    public void becomeVisible()
    {
        super.becomeVisible();
        if (didInit())
        {
            // CPU polling and the ad are resumed only when the user had scrolled down, because the
            // CPU card is reached by scrolling and becomeInVisible stopped the poll.
            if (scrolledDown)
            {
                adManager.refreshAD();
                startCpuRefresh();
            }
            if (shouldPlayAnimation())
            {
                playStorageAnimation();
            }
        }
    }

    @Override
    public void becomeInVisible()
    {
        super.becomeInVisible();
        // Stopping here keeps the five-second CPU task from running while the page is hidden;
        // stopCpuRefresh does nothing if it was not running.
        stopCpuRefresh();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the task directly without checking cpuTaskRunning, so a scheduled poll is
        // dropped however the page left its visible state.
        TaskScheduler.removeScheduledTask(cpuUsageTask);
    }

    /**
     * Any JunkSizeHolder event re-evaluates the junk status and redraws the card.
     */
    public void onEventMainThread(JunkSizeHolder holder)
    {
        refreshStatus();
    }

    /**
     * Applies the custom font to the circle texts in the page view and to the texts of the two
     * cards inside cardRoot.
     */
    private void setupView()
    {
        FontUtils.setFontTypes(getView(), new int[]{
                R.id.tv_storage_percent, R.id.tv_circle_storage_title,
                R.id.tv_circle_storage_value, R.id.tv_junk_clean_button});

        if (cardRoot != null)
        {
            // tv_card_title exists in both the storage and the CPU card, so each lookup is scoped
            // to its own card container.
            FontUtils.setFontTypes(cardRoot.findViewById(R.id.ll_card_storage_space),
                    new int[]{R.id.tv_card_title, R.id.tv_rom_value,
                            R.id.tv_rom_action, R.id.tv_sdcard_action});

            FontUtils.setFontTypes(cardRoot.findViewById(R.id.ll_card_cpu_info),
                    new int[]{R.id.tv_card_title,
                            R.id.tv_line_high, R.id.tv_line_low,
                            R.id.tv_usage_first, R.id.tv_usage_second, R.id.tv_usage_third,
                            R.id.tv_cpu_usage, R.id.tv_cpu_usage_view});
        }
    }

    private void initViews()
    {
        // The scroll view reports scroll state back through onScroll.
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);

        // The card root is inflated with no parent and handed to the scroll view below; it holds
        // the storage and CPU cards and the stub copies of the circle and button.
        cardRoot = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_clean_card_root, null);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardRoot.findViewById(R.id.layout_stub).getLayoutParams();
        // Stub and wrapper sizes come from precomputed LayoutSizes values so the scrolled content
        // lines up with the fixed header.
        params.height = LayoutSizes.stubHeight;
        cardRoot.findViewById(R.id.layout_stub).setLayoutParams(params);
        ((LinearLayout) cardRoot.findViewById(R.id.layout_card_wrapper)).setMinimumHeight(LayoutSizes.cardMinHeight);

        scrollView.prepareContent(activityRef.get(), cardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));

        // Maps each stub view in the scrolled content to the real view it stands for, so the
        // scroll view can act on the pair; the anonymous HashMap subclass fills the map in its
        // initializer.
        scrollView.bindStubAction(new HashMap<Integer, View>()
        {
            {
                put(R.id.layout_storage_circle_stub, findViewById(R.id.layout_storage_circle));
                put(R.id.tv_junk_clean_button_stub, findViewById(R.id.tv_junk_clean_button));
            }
        });

        junkCleanButton = (TextView) findViewById(R.id.tv_junk_clean_button);
        // The stub button mirrors the real button, and every place that sets the button text also
        // sets it here.
        junkCleanStubButton = (TextView) cardRoot.findViewById(R.id.tv_junk_clean_button_stub);

        storagePercentText = (TextView) findViewById(R.id.tv_storage_percent);
        circleStorageValue = (TextView) findViewById(R.id.tv_circle_storage_value);
        storageCircle = (CircleProgressBar) findViewById(R.id.pb_storage_circle_bar);
        // Starts the circle at twelve o'clock (-90 degrees) and fills it clockwise.
        storageCircle.setStartAngle(-90);
        storageCircle.setClockwise(true);

        romValue = (TextView) cardRoot.findViewById(R.id.tv_rom_value);
        romProgress = (ProgressBar) cardRoot.findViewById(R.id.pb_storage_rom);

        sdcardValue = (TextView) cardRoot.findViewById(R.id.tv_sdcard_value);
        sdcardProgress = (ProgressBar) cardRoot.findViewById(R.id.pb_storage_sdcard);

        // The SD-card row is shown only when an external card reports a total size above zero.
        if (ScreenUtils.getExternalSDCardTotalSize() > 0)
        {
            cardRoot.findViewById(R.id.layout_storage_sdcard).setVisibility(View.VISIBLE);
        } else
        {
            cardRoot.findViewById(R.id.layout_storage_sdcard).setVisibility(View.GONE);
        }

        setCpuLabels();

        setupView();
        // refreshStatus runs last because it writes into every view assigned above.
        refreshStatus();
    }

    /**
     * Fills the CPU card with placeholders: the 70 and 30 percent reference lines, zero for the
     * three slots and a total of zero until the first poll returns.
     */
    private void setCpuLabels()
    {
        ((TextView)cardRoot.findViewById(R.id.tv_line_high)).setText(String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(70))); //70
        ((TextView)cardRoot.findViewById(R.id.tv_line_low)).setText(String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(30))); //30
        ((TextView)cardRoot.findViewById(R.id.tv_usage_first)).setText(String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(0)));
        ((TextView)cardRoot.findViewById(R.id.tv_usage_second)).setText(String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(0)));
        ((TextView)cardRoot.findViewById(R.id.tv_usage_third)).setText(String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(0)));
        ((TextView)cardRoot.findViewById(R.id.tv_cpu_usage)).setText(getCpuUsageText(0));
    }

    /**
     * Runs on the UI thread with the filtered list from cpuUsageTask; the list is expected in
     * display order, since its first three entries fill the three slots.
     */
    private void updateCpuCard(List<AppInfo> appList)
    {
        Logger.debug("cpu-card", "update card view!");
        int cpuTotal = 0;
        for (AppInfo app: appList)
        {
            // The card total of the CPU percentages is the sum
            // over every remaining entry, not only the three shown.
            cpuTotal += app.cpuPercent;
        }

        ((TextView)cardRoot.findViewById(R.id.tv_cpu_usage)).setText(getCpuUsageText(cpuTotal)); //cpu
        // Slots are filled only as far as the list reaches; with two apps at 20 and 10 the total
        // reads 30, the first two slots update and the third keeps whatever it showed before.
        if (appList.size() > 0)
        {
            AppInfo app = appList.get(0);
            ImageView iconView = (ImageView)cardRoot.findViewById(R.id.iv_icon_first);
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setImageBitmap(PackageUtils.getPackageBitmapIcon(app.processName));
            ((TextView)cardRoot.findViewById(R.id.tv_usage_first)).setText(String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(app.cpuPercent))); //topapp
        }
        if (appList.size() > 1)
        {
            AppInfo app = appList.get(1);
            ImageView iconView = (ImageView)cardRoot.findViewById(R.id.iv_icon_second);
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setImageBitmap(PackageUtils.getPackageBitmapIcon(app.processName));
            ((TextView)cardRoot.findViewById(R.id.tv_usage_second)).setText(String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(app.cpuPercent))); //topapp
        }
        if (appList.size() > 2)
        {
            AppInfo app = appList.get(2);
            ImageView iconView = (ImageView)cardRoot.findViewById(R.id.iv_icon_third);
            iconView.setImageBitmap(PackageUtils.getPackageBitmapIcon(app.processName));
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            ((TextView)cardRoot.findViewById(R.id.tv_usage_third)).setText(String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(app.cpuPercent))); //topapp
        }
    }

    /**
     * Writes current storage figures without animation; the circle and bars take the integer part
     * of each percent, so 63.7 becomes 63.
     */
    private void refreshStorageViews()
    {
        storagePercentText.setText(getStoragePercentText());
        circleStorageValue.setText(getTotalStorageText());
        storageCircle.setProgress((int) ScreenUtils.storagePercent());

        romValue.setText(getRomSizeText());
        romProgress.setProgress((int) ScreenUtils.romPercent());
        sdcardValue.setText(getSdcardSizeText());
        sdcardProgress.setProgress((int) ScreenUtils.sdcardPercent());
    }

    /**
     * Yellow bars, circle and button mark storage that still has junk or was not cleaned recently.
     */
    private void showJunkState()
    {
        romProgress.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.drawable_storage_size_bar_yellow));
        sdcardProgress.setProgressDrawable(activityRef.get().getResources().getDrawable(R.drawable.drawable_storage_size_bar_yellow));
        storageCircle.setCirclePaintColor(ResourceUtil.getColor(R.color.color_FFFFB446));
        junkCleanButton.setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);

        // With a pre-scan size the button shows that size plus "+" in the pre-clean text; with
        // zero or less it falls back to the plain clean label.
        if (JunkPreScanManager.getInstance().getLastPreScanJunkSize() > 0)
        {
            String formatSize = NumberFormatUtil.formatFileSize(activityRef.get(), JunkPreScanManager.getInstance().getLastPreScanJunkSize(), true) + "+";
            junkCleanButton.setText(String.format(ResourceUtil.getString(R.string.pre_clean_desc), formatSize));
            junkCleanStubButton.setText(String.format(ResourceUtil.getString(R.string.pre_clean_desc), formatSize));
        } else
        {
            junkCleanButton.setText(R.string.junk_clean);
            junkCleanStubButton.setText(R.string.junk_clean);
        }
        refreshStorageViews();
    }


    /**
     * Green look without animation, used when the page was already optimal the last time the
     * status was checked.
     */
    private void showOptimalState()
    {
        romProgress.setProgressDrawable(ResourceUtil.getDrawable(R.drawable.drawable_storage_size_bar_green));
        sdcardProgress.setProgressDrawable(ResourceUtil.getDrawable(R.drawable.drawable_storage_size_bar_green));
        storageCircle.setCirclePaintColor(ResourceUtil.getColor(R.color.color_FF17E269));
        junkCleanButton.setBackgroundResource(R.drawable.btn_green_selector_round100dp);
        junkCleanButton.setText(R.string.optimal);
        junkCleanStubButton.setText(R.string.optimal);

        refreshStorageViews();
    }

    /**
     * The hot dot shows only when the stored feature value equals 1.
     */
    private void refreshStatus()
    {
        findViewById(R.id.tv_hotDot_clean).setVisibility(Prefs.getInt("last_hot_dot_feature", 0) == 1 ? View.VISIBLE : View.GONE);
        // The animated transition plays only when the page turns optimal now and the stored flag
        // says it was not optimal at the last check; an optimal-to-optimal refresh just sets the
        // green look.
        if (isOptimal())
        {
            if (!Prefs.getBoolean("last_junk_clean_status", false))
            {
                playOptimalTransition();
            } else
            {
                showOptimalState();
            }
        } else
        {
            showJunkState();
        }
        // The flag is saved after every check, so a card that goes optimal animates once, and
        // again only after a later check finds it not optimal.
        Prefs.setBoolean("last_junk_clean_status", isOptimal());
    }

    private void initAd()
    {
        adManager = new NativeAdManager(new BigBoostAdView(getView(), "",
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
        // Asks the ad manager to load a fresh ad after the current one is clicked.
        adManager.setRefreshWhenClicked(true);
    }

    private void bindClickListeners()
    {
        // The first two views live in the page layout; the rest live inside cardRoot, so they are
        // looked up there.
        findViewById(R.id.tv_junk_clean_button).setOnClickListener(this);
        findViewById(R.id.layout_storage_circle).setOnClickListener(this);
        cardRoot.findViewById(R.id.ll_card_storage_space).setOnClickListener(this);
        cardRoot.findViewById(R.id.ll_card_cpu_info).setOnClickListener(this);
        cardRoot.findViewById(R.id.tv_cpu_usage_view).setOnClickListener(this);
    }

    /**
     * The launch runs 200 ms later on the UI thread; parentType travels as the "parent_type" extra
     * so the clean screen knows the entry point.
     */
    private void startJunkCleanActivity(final String parentType)
    {
        TaskScheduler.scheduleTaskOnUiThread(200, new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = IntentUtil.createActivityStartIntent(activityRef.get(), JunkCleanActivity.class);
                intent.putExtra("parent_type", parentType);
                activityRef.get().startActivity(intent);
            }
        });
    }

    private void startCpuUsageActivity(final String parentType)
    {
        TaskScheduler.scheduleTaskOnUiThread(200, new Runnable()
        {
            @Override
            public void run()
            {
                // Besides the source label, "back_to_main" is set true for the CPU list screen.
                Intent intent = IntentUtil.createActivityStartIntent(activityRef.get(), CpuUsageListActivity.class);
                intent.putExtra("parent_type", parentType);
                intent.putExtra("back_to_main", true);
                activityRef.get().startActivity(intent);
            }
        });
    }

    private String getStoragePercentText()
    {
        // "%.0f" rounds to a whole number, so 63.7 is shown as 64 while the circle, which casts to
        // int, draws 63.
        String formatPercent = String.format("%.0f", ScreenUtils.storagePercent());
        return String.format(ResourceUtil.getString(R.string.format_percent), formatPercent);
    }

    /**
     * Adds used internal and used SD-card space and both totals; with 44 GB used of 64 internal
     * and 20 GB used of 32 on the card it reads about "64 GB / 96 GB", in the formatter's units.
     */
    private String getTotalStorageText()
    {
        long rom = ScreenUtils.getTotalRomSize();
        long usedRom = rom - ScreenUtils.getAvailableRomSize();

        long sdcard = ScreenUtils.getExternalSDCardTotalSize();
        long usedSdcard = sdcard - ScreenUtils.getExternalSDCardFreeSize();

        String formatUsed = NumberFormatUtil.formatFileSize(activityRef.get(), usedRom + usedSdcard, true, "0B");
        String formatTotal = NumberFormatUtil.formatFileSize(activityRef.get(), rom + sdcard, true, "0B");

        return formatUsed + " / " + formatTotal;
    }

    /**
     * Builds "used / total" for internal storage and colors only the used part.
     */
    private SpannableString getRomSizeText()
    {
        long rom = ScreenUtils.getTotalRomSize();
        long usedRom = rom - ScreenUtils.getAvailableRomSize();

        String formatUsed = NumberFormatUtil.formatFileSize(activityRef.get(), usedRom, true, "0B");
        String formatTotal = NumberFormatUtil.formatFileSize(activityRef.get(), rom, true, "0B");

        String textString = formatUsed + " / " + formatTotal;

        final int color = getStorageColor(ScreenUtils.storagePercent());
        SpannableString spanString = new SpannableString(textString);
        // The span is a ClickableSpan with an empty onClick; only updateDrawState is used, to set
        // the color and remove the underline.
        ClickableSpan span = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {

            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };

        // The span covers index 0 up to the end of the used text, so the " / total" part keeps the
        // view's own color.
        spanString.setSpan(span, 0, formatUsed.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spanString;
    }

    /**
     * Same layout as getRomSizeText, but for the external card; with no card the sizes come
     * straight from whatever ScreenUtils returns.
     */
    private SpannableString getSdcardSizeText()
    {
        long sdcardSize = ScreenUtils.getExternalSDCardTotalSize();
        long usedSdcardSize = sdcardSize - ScreenUtils.getExternalSDCardFreeSize();
        String formatUsed = NumberFormatUtil.formatFileSize(activityRef.get(), usedSdcardSize, true, "0B");
        String formatTotal = NumberFormatUtil.formatFileSize(activityRef.get(), sdcardSize, true, "0B");

        String textString = formatUsed + " / " + formatTotal;

        final int color = getStorageColor(ScreenUtils.storagePercent());

        SpannableString spanString = new SpannableString(textString);
        ClickableSpan span = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {

            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };

        spanString.setSpan(span, 0, formatUsed.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spanString;
    }

    /**
     * Gives "CPU: " followed by the formatted percent, with only the percent tinted green.
     */
    private SpannableString getCpuUsageText(int cpuUsage)
    {
        String text = "CPU: ";
        String usage = String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(cpuUsage));
        StringBuilder sb = new StringBuilder();
        sb.append(text);
        sb.append(usage);
        String spannableText = sb.toString();

        final int color = ResourceUtil.getColor(R.color.color_FF00C858);

        SpannableString spanString = new SpannableString(spannableText);
        ClickableSpan span = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {

            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        };

        // The span starts at 5, the length of "CPU: ", and runs to the end of the text, so the
        // label keeps the default color.
        spanString.setSpan(span, text.length(), spannableText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return spanString;
    }

    /**
     * The color follows isOptimal alone: green when optimal, yellow otherwise; the percent
     * argument does not change the result.
     */
    private int getStorageColor(double percent)
    {
        return isOptimal() ? activityRef.get().getResources().getColor(R.color.color_FF17E269) :
                activityRef.get().getResources().getColor(R.color.color_FFFFB446);
    }

    /**
     * Static so other code can ask without an instance. Optimal needs a pre-scan junk size of zero
     * or less and a full or half clean within 2 hours (60*60*1000*2 = 7,200,000 ms). A clean 90
     * minutes ago with no pre-scan junk gives true; one 3 hours ago gives false.
     */
    public static boolean isOptimal()
    {
        if (JunkPreScanManager.getInstance().getLastPreScanJunkSize() <= 0
                && ((System.currentTimeMillis() - Prefs.getLong("last_junk_clean", 0) < 60 * 60 * 1000 * 2)
                || (System.currentTimeMillis() - Prefs.getLong("last_half_junk_clean", 0) < 60 * 60 * 1000 * 2)))
        {
            return true;
        }
        return false;
    }

    private boolean shouldPlayAnimation()
    {
        // Plays when the last recorded animation was not today, or when the static flag shows no
        // animation yet in this process; on the same day after one run both parts are false.
        return !DateUtil.isToday(Prefs.getLong("last_junk_clean_page_animation_time", 0)) || !animated;
    }

    private void playStorageAnimation()
    {
        // Resets the circle to 0, sets the target to the current percent and runs a one-second
        // custom animation.
        int value = (int) ScreenUtils.storagePercent();
        storageCircle.setProgressAnim(0);
        storageCircle.setProgressAnim(value);
        storageCircle.setAnimationDuration(1000);
        storageCircle.startCustomAnimation();

        int romValue = (int) ScreenUtils.romPercent();
        // Each bar grows from 0 to its percent over one second, at the same pace as the circle.
        ObjectAnimator romAnimator = ObjectAnimator.ofInt(romProgress, "progress", 0, romValue);
        romAnimator.setDuration(1000);
        romAnimator.start();

        int sdValue = (int) ScreenUtils.sdcardPercent();
        ObjectAnimator sdcardAnimator = ObjectAnimator.ofInt(sdcardProgress, "progress", 0, sdValue);
        sdcardAnimator.setDuration(1000);
        sdcardAnimator.start();

        // Records the time and the static flag, which shouldPlayAnimation reads to limit the
        // animation to once a day per process.
        Prefs.setLong("last_junk_clean_page_animation_time", System.currentTimeMillis());
        animated = true;
    }

    /**
     * All three parts run for 3000 ms in total, so the circle color, the button background and the
     * bars finish together.
     */
    private void playOptimalTransition()
    {
        animateCircleColor();
        animateJunkButtonToOptimal();
        playProgressTransition();
    }

    private void animateJunkButtonToOptimal()
    {
        // TransitionDrawable crossfades between its two layers; setBackgroundDrawable is used
        // below API 16, where setBackground is not available.
        TransitionDrawable transitionDrawable = (TransitionDrawable) ResourceUtil.getDrawable(R.transition.clean_btn_bg_transition);
        if (Build.VERSION.SDK_INT < 16)
        {
            junkCleanButton.setBackgroundDrawable(transitionDrawable);
        } else
        {
            junkCleanButton.setBackground(transitionDrawable);
        }
        transitionDrawable.startTransition(3000);
        // The alpha goes from 1 to 1, so nothing visibly fades; the animator runs three seconds
        // and its start listener switches both buttons to the optimal label.
        ObjectAnimator animator = ObjectAnimator.ofFloat(junkCleanButton, "alpha", 1.f, 1.f);
        animator.setDuration(3000);
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                junkCleanButton.setText(R.string.optimal);
                junkCleanStubButton.setText(R.string.optimal);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        animator.start();
    }

    /**
     * Fades the circle from yellow to green over 3000 ms while the progress drains to 0 in 1000 ms
     * and refills to the current percent in 2000 ms.
     */
    private void animateCircleColor()
    {
        int junkColor = ResourceUtil.getColor(R.color.color_FFFFB446);
        int optimalColor = ResourceUtil.getColor(R.color.color_FF17E269);
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), junkColor, optimalColor);
        colorAnimator.setDuration(3000);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int color = (Integer) animation.getAnimatedValue();
                storageCircle.setCirclePaintColor(color);
            }
        });
        storageCircle.setProgressAnim(0);
        storageCircle.setAnimationDuration(1000);
        // The first listener chains the refill; the second, set inside it, replaces it so the
        // refill end updates the percent and total texts instead of starting another refill.
        storageCircle.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                int value = (int) ScreenUtils.storagePercent();
                storageCircle.setProgressAnim(value);
                storageCircle.setAnimationDuration(2000);
                storageCircle.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        storagePercentText.setText(getStoragePercentText());
                        circleStorageValue.setText(getTotalStorageText());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
                storageCircle.startCustomAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        // The listener must be set before startCustomAnimation, or the first run would end without
        // the chained refill.
        colorAnimator.start();
        storageCircle.startCustomAnimation();
    }

    /**
     * Builds one bar's two-step animation: shrink from its current progress to 0 in 1000 ms, then
     * grow to the live percent in 2000 ms.
     */
    private AnimatorSet createProgressAnimator(final boolean rom)
    {
        final ProgressBar progressBar = rom ? romProgress : sdcardProgress;
        // The text is built before the animation starts, while the page is already optimal, so the
        // used part is colored green.
        final SpannableString text = rom ? getRomSizeText() : getSdcardSizeText();

        int endValue = rom ? (int) ScreenUtils.romPercent() : (int) ScreenUtils.sdcardPercent();

        ObjectAnimator shrinkAnimator = ObjectAnimator.ofInt(progressBar, "progress",
                progressBar.getProgress(), 0);
        shrinkAnimator.setDuration(1000);

        ObjectAnimator growAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, endValue);
        growAnimator.setDuration(2000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(shrinkAnimator).before(growAnimator);
        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {

                // The size text is written only at the end, so the number changes when the bar
                // lands on its new value.
                if (rom)
                {
                    romValue.setText(text);
                } else
                {
                    sdcardValue.setText(text);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        return animatorSet;
    }

    /**
     * Each bar gets its own transition drawable from the resource, and each one runs 3000 ms to
     * match the 1000 + 2000 ms of its progress animation.
     */
    private void playProgressTransition()
    {
        TransitionDrawable progressBarTransition = (TransitionDrawable) ResourceUtil.getDrawable(R.transition.clean_progress_bg_transition);
        romProgress.setProgressDrawable(progressBarTransition);
        progressBarTransition.startTransition(3000);

        // A second drawable is fetched for the SD-card bar and started the same way.
        progressBarTransition = (TransitionDrawable) ResourceUtil.getDrawable(R.transition.clean_progress_bg_transition);
        sdcardProgress.setProgressDrawable(progressBarTransition);
        progressBarTransition.startTransition(3000);

        AnimatorSet romAnimator = createProgressAnimator(true);
        romAnimator.start();

        AnimatorSet sdcardAnimator = createProgressAnimator(false);
        sdcardAnimator.start();
    }

    /**
     * Synchronizes on the task itself and checks the flag, so repeated calls from doInit,
     * becomeVisible and onScroll schedule the poll only once.
     */
    private void startCpuRefresh()
    {
        synchronized (cpuUsageTask)
        {
            if (!cpuTaskRunning.get())
            {
                cpuTaskRunning.set(true);
                // Runs at once and then every 5000 ms at a fixed rate.
                TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 5000, cpuUsageTask);
            }
        }
    }

    /**
     * Removes the task only if the flag shows it was scheduled, then clears the flag so a later
     * start can schedule it again.
     */
    private void stopCpuRefresh()
    {
        synchronized (cpuUsageTask)
        {
            if (cpuTaskRunning.get())
            {
                cpuTaskRunning.set(false);
                TaskScheduler.removeScheduledTask(cpuUsageTask);
            }
        }
    }

    /**
     * Also the lock object for start and stop. Each run reads the CPU list, drops excluded
     * packages and the "top" process, then posts the update to the UI thread.
     */
    Runnable cpuUsageTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Called with a count of 15 and true; the result is filtered in place below.
            final List<AppInfo> apps = ProcessUtils.getRealTimeCpuUsageList(15, true);
            List<String> exclude = AppConfig.excludedPackages;
            // Walks backwards so removing an entry does not shift the entries still to be checked.
            for (int i = apps.size() - 1;i >= 0;i--)
            {
                AppInfo app = apps.get(i);
                if (exclude.contains(app.processName) || app.processName.equals("top"))
                {
                    apps.remove(app);
                }
            }

            // The card views are touched only on the UI thread, through this posted Runnable.
            TaskScheduler.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateCpuCard(apps);
                }
            });
        }
    };

    @Override
    public void onScroll(int scrollY, int state, boolean changed)
    {
        // Asks for an ad on every scroll event past 5 dp while none has been shown and the server
        // config enables it; adShown stops the requests once an ad appears.
        if (state == MainPageScrollView.STATE_SCROLLED && scrollY > ScreenUtils.dp2Px(5) && !adShown
                && ServerConfigManager.getInstance().isMainCleanAdEnable())
        {
            adManager.refreshAD();
        }

        // A change to STATE_SCROLLED marks the card as scrolled down and starts CPU polling. A
        // change to STATE_TOP reverses both.
        if (state == MainPageScrollView.STATE_SCROLLED && changed)
        {
            // The analytics event fires only on the change from not scrolled to scrolled, not on
            // every scroll event.
            if (!scrolledDown)
                Analytics.logEvent("清理主页上滑");
            this.scrolledDown = true;
            startCpuRefresh();
        } else if (state == MainPageScrollView.STATE_TOP && changed)
        {
            this.scrolledDown = false;
            stopCpuRefresh();
        }
    }

    /**
     * Ad view settings for this page: the ad layout, 8 dp side margins and 24 dp media padding,
     * with onAdShow setting adShown so scrolling stops asking for new ads.
     */
    private class BigBoostAdView extends AdViewConfig
    {
        public BigBoostAdView(View rootView, String key, String admobKey, int adType, String fbKey, boolean enableAdIcon)
        {
            super(rootView, key, admobKey, adType, fbKey, enableAdIcon);
        }

        @Override
        public int getFbViewRes()
        {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft()
        {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getAdViewMarginRight()
        {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingLeft()
        {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getMediaViewPaddingRight()
        {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public void onAdShow()
        {
            super.onAdShow();
            // Setting the flag here is what ends the scroll-driven refresh in onScroll.
            adShown = true;
        }
    }

    /**
     * Circle texts in the page layout, set by refreshStorageViews and at the end of the circle
     * transition.
     */
    TextView storagePercentText, circleStorageValue;
    CircleProgressBar storageCircle;
    TextView romValue;
    TextView sdcardValue;

    /**
     * The internal and SD-card bars in cardRoot, whose drawables are swapped between yellow, green
     * and the transition drawable.
     */
    ProgressBar romProgress;
    ProgressBar sdcardProgress;

    private MainPageScrollView scrollView;
    /**
     * Created in initViews and handed to the scroll view; every card lookup goes through it.
     */
    private ViewGroup cardRoot;
    /**
     * The real clean button and its stub copy in the scrolled content, always given the same text.
     */
    TextView junkCleanButton, junkCleanStubButton;

    /**
     * Static, so it is shared by every instance and resets only when the process restarts; it
     * works with the stored animation time in shouldPlayAnimation.
     */
    static boolean animated = false;

}

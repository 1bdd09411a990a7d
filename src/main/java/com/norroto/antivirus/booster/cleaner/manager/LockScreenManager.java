/*
 * Shows a full-screen lock overlay while a foreground app on the locked list is open, and removes
 * it once the stored number password or pattern is entered. EventBus events drive it: a foreground
 * change refreshes the locked list, builds the cover view once, picks the pad from LockerConfig
 * and adds the view to the WindowManager. lockedPackage records which package the cover is showing
 * for, and empty means none is attached, so hideCover runs before another package's cover is
 * added. Wrong entries are logged and counted, and past three they bring a countdown; a recovery
 * path mails the secret and reports the outcome in a progress dialog.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.dao.IllegalAccessDao;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;
import com.norroto.antivirus.booster.cleaner.model.event.ConnectStatus;
import com.norroto.antivirus.booster.cleaner.model.event.LockCoverEvent;
import com.norroto.antivirus.booster.cleaner.model.event.LockerAppChangedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.LockerConfigChangedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.StatAccessGuideEvent;
import com.norroto.antivirus.booster.cleaner.model.event.ForegroundAppChangedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.RecoveryMailEvent;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.util.SystemUtils;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;
import com.norroto.antivirus.booster.cleaner.view.dialog.AuthorityGuideDialog;
import com.norroto.antivirus.booster.cleaner.view.dialog.CountdownDialog;
import com.norroto.antivirus.booster.cleaner.view.dialog.EmailSetDialog;
import com.norroto.antivirus.booster.cleaner.view.dialog.LockerProgressDialog;

import de.greenrobot.event.EventBus;

import thirdparty.locker.util.LockImageUtils;
import thirdparty.locker.util.LockerConfig;
import thirdparty.locker.util.LockerPrefs;
import thirdparty.locker.util.MailSender;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the cover view's key listener, so Back can close the recovery panel or go to the home
 * screen instead of reaching the locked app.
 */
public class LockScreenManager implements View.OnKeyListener {

    private ApplicationEx app;
    WindowManager windowManager;

    //屏幕短边 ，屏幕长边
    private int shortSide, longSide;

    RelativeLayout coverView;
    WindowManager.LayoutParams coverLayoutParams;
    LinearLayout footerLayout, rootLayout, appInfoLayout;


    NativeAdManager adManager;
    PasswordInputListener passwordInputListener;

    /**
     * Counts wrong entries since the cover was last hidden; hideCover resets it to 0 and
     * onWrongPassword compares it against 3.
     */
    int failedAttempts;

    LockerConfig lockerConfig;
    LockerPrefs lockerPrefs;
    /**
     * Guards lockedAppList: the async list-changed handler replaces the list on a background
     * thread while the main-thread foreground handler reads it.
     */
    private Object lock = new Object();
    private List<String> lockedAppList;

    /**
     * Empty whenever the cover is not attached; it is set only after addView returns.
     */
    private String lockedPackage = "";

    /**
     * When true, foreground changes are ignored entirely.
     */
    boolean disabled = false;
    boolean hidden = false;

    private PatternView patternView;
    private PasswordView passwordView;
    private PasswordDotText passwordDotText;
    private ViewGroup lockContainer;
    /**
     * Wall-clock time at which the cover was last removed, written by hideCover.
     */
    public long lastLockTime;


    private static LockScreenManager instance;

    /**
     * Creates the instance on the first call. The second null check inside the lock keeps two
     * racing callers from each building one and each registering on EventBus.
     */
    public static LockScreenManager getInstance() {
        if (null == instance) {
            synchronized (LockScreenManager.class) {
                if (null == instance) {
                    instance = new LockScreenManager();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the list reference under the lock rather than changing the list in place, so a
     * reader holding the lock sees either the whole old list or the whole new one.
     */
    private void refreshLockedAppList() {
        synchronized (lock) {
            lockedAppList = LockerAppDao.getLockerAppList();
        }
    }

    /**
     * Sorting width and height into shortSide and longSide lets both the landscape and the
     * portrait layout use them, whichever way the device was held at construction.
     */
    private LockScreenManager() {
        EventBus.getDefault().register(this);

        app = ApplicationEx.getInstance();
        windowManager = (WindowManager) app
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        lockerConfig = new LockerConfig(app);
        lockerPrefs = new LockerPrefs(ApplicationEx.getInstance());

    }

    /**
     * Runs on an EventBus background thread, which is why the list swap is locked.
     */
    public void onEventAsync(LockerAppChangedEvent listChangedEvent) {
        refreshLockedAppList();
    }

    /**
     * Re-reads the settings, so the next cover uses any changed lock type, password or pattern.
     */
    public void onEventMainThread(LockerConfigChangedEvent configChangedEvent) {
        lockerConfig = new LockerConfig(app);
    }

    public void onEventMainThread(LockCoverEvent coverEvent) {
    }

    // Posted just after the usage access settings opened: the guide is shown over them.
    public void onEventMainThread(StatAccessGuideEvent guideEvent) {
        // A dialog built on the application context has no activity window, so it needs a
        // system-alert window type before it can be shown.
        AuthorityGuideDialog guideDialog = new AuthorityGuideDialog(app);
        guideDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        guideDialog.show();
    }

    /**
     * Example: if locked app A comes up while the cover shows for locked app B, hasLocked is false
     * and showing is true, so B's cover is removed and re-added for A. An unlocked app removes any
     * cover, and A arriving again returns early.
     */
    public void onEventMainThread(final ForegroundAppChangedEvent event) {
        if (!disabled) {
            refreshLockedAppList();

            // The cover view and its listeners are built once and reused for every locked app. If
            // inflation itself throws, coverView stays null and the next event tries again.
            if (coverView == null) {
                try {
                    coverView = (RelativeLayout) ((LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_app_lock_cover_view, null);
                    // Touch-mode focus lets the cover receive the Back key for onKey.
                    coverView.setFocusableInTouchMode(true);

                    // banner ad
                    AdView adView = (AdView) coverView.findViewById(R.id.bannerAdView);
                    AdRequest.Builder builder = new AdRequest.Builder();
                    AdRequest adRequest = builder.build();
                    adView.loadAd(adRequest);


                    // native ad

                    adManager = new NativeAdManager(new LockAdView(coverView, "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
                    // Native ads refresh every 5 * 60 * 1000 = 300000 ms, which is five minutes.
                    adManager.setRefreshInterval(5 * 60 * 1000L);

                    // end ad

                    rootLayout = (LinearLayout) coverView.findViewById(R.id.layout_root);
                    footerLayout = (LinearLayout) coverView.findViewById(R.id.lock_tv_footer_content1);
                    appInfoLayout = (LinearLayout) coverView.findViewById(R.id.layout_app_info);


                    // The "more" button opens the retrieve panel. Tapping the panel hides it and
                    // starts recovery, and tapping elsewhere on the cover only hides it.
                    coverView.findViewById(R.id.layout_app_lock_cover_more).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            findCoverView(R.id.layout_retrieve).setVisibility(View.VISIBLE);
                        }
                    });
                    findCoverView(R.id.layout_retrieve).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
                            // With no stored address, the email dialog opens so one can be set;
                            // otherwise a RecoveryMailEvent starts sending the secret.
                            if (StringUtil.isEmpty(lockerPrefs.getString(R.string.pref_key_lock_emailaddr))) {
                                EmailSetDialog emailSetDialog = new EmailSetDialog(app);
                                emailSetDialog.setMode(EmailSetDialog.EmailSetMode.COVER_VIEW);
                                emailSetDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                emailSetDialog.setCanceledOnTouchOutside(true);
                                // Clearing these flags lets the dialog take focus and bring up the
                                // soft keyboard for the email field.
                                emailSetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                emailSetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                emailSetDialog.show();
                            } else {
                                EventBus.getDefault().post(new RecoveryMailEvent(view));
                            }
                        }
                    });
                    findCoverView(R.id.layout_coverView).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (findCoverView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                                findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);

                            }
                        }
                    });
                    applyFont();
                } catch (Exception e) {
                }
            }
            // lock type 1: number lock, 2: pattern lock
            if (LockerConfig.LOCK_TYPE_PASSWORD == lockerConfig.lockType) {
                showNumberLock();
            } else if (LockerConfig.LOCK_TYPE_PATTERN == lockerConfig.lockType) {
                showPatternLock();
            }

            // The params are built once. TYPE_PHONE places the overlay above apps, and
            // FLAG_NOT_TOUCH_MODAL with FLAG_WATCH_OUTSIDE_TOUCH passes touches outside its bounds
            // to the windows below.
            if (coverLayoutParams == null) {
                coverLayoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        (WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH),
                        PixelFormat.TRANSLUCENT);
            }

            boolean inLockList = false;
            synchronized (lock)
            {
                // Read under the same lock that refreshLockedAppList writes under.
                inLockList = lockedAppList.contains(event.packageName);
            }
            boolean hasLocked = lockedPackage.equals(event.packageName);
            // A non-empty lockedPackage means the cover is attached right now.
            boolean showing = !lockedPackage.isEmpty();
            Log.d("locker", "inLockList = " + inLockList + ". event.packageName = " + event.packageName + ". hasLocked = " + hasLocked);

            if (inLockList) {

                if (hasLocked) {
                    // The cover already shows for this package, and adding the same view again
                    // would throw.
                    return;
                } else {
                    if (showing) {
                        // Detaches first, because the single coverView cannot be attached twice.
                        hideCover();
                    }

                    showAppInfo(event.packageName);
                    // In landscape the pad and the footer sit side by side, each half the long
                    // side wide, and the pad is four fifths of the short side tall. On a 1920x1080
                    // screen each is 960 px wide and the pad is 864 px high.
                    if (ScreenUtils.isScreenLandscape()) {
                        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                        rootLayout.setGravity(Gravity.CENTER_VERTICAL);
                        LinearLayout.LayoutParams footerParms = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
                        footerParms.width = longSide / 2;
                        footerLayout.setLayoutParams(footerParms);
                        ViewGroup.LayoutParams layoutParams = lockContainer.getLayoutParams();
                        layoutParams.width = longSide / 2;
                        layoutParams.height = shortSide * 4 / 5;
                        lockContainer.setLayoutParams(layoutParams);
                        if (passwordDotText != null) {
                            // Keeps the dot text 100 px narrower than the footer column, for
                            // example 860 px for a 960 px footer.
                            passwordDotText.setWidth(footerParms.width - 100);
                        }
                    } else {
                        // In portrait the pad and footer stack at full width, and the pad is 272
                        // dp tall.
                        try {
                            rootLayout.setOrientation(LinearLayout.VERTICAL);
                            rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                            LinearLayout.LayoutParams footerParms = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
                            footerParms.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            footerParms.topMargin = 0;
                            footerLayout.setLayoutParams(footerParms);
                            ViewGroup.LayoutParams layoutParams = lockContainer.getLayoutParams();
                            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                            layoutParams.height = ScreenUtils.dp2Px(272);
                            lockContainer.setLayoutParams(layoutParams);
                            if (passwordDotText != null) {
                                passwordDotText.setWidth(ScreenUtils.dp2Px(200));
                            }
                        } catch (Exception e) {
                        }
                    }
                    ((TextView) findCoverView(R.id.tv_menu_findPassWord)).setText(ResourceUtil.getString(R.string.retrieve_password));
                    // Attaching happens before lockedPackage is recorded, so if addView throws,
                    // the state still reads as not showing.
                    windowManager.addView(coverView, coverLayoutParams);
                    lockedPackage = event.packageName;
                }
            } else {
                if (showing) {
                    hideCover();
                }
            }
        }
    }


    /**
     * Falls back to this app's own icon and name when either the icon or the label cannot be
     * found, so the top and bottom slots always show a matching pair.
     */
    private void showAppInfo(String packageName) {
        final Drawable drawable = PackageUtils.getPackageIcon(packageName);
        final String nameByPackage = PackageUtils.getNameByPackage(packageName);

        if (null != drawable && !StringUtil.isEmpty(nameByPackage)) {
            ((ImageView) ViewFinder.get(coverView, R.id.iv_app_icon)).setImageDrawable(drawable);
            ((ImageView) ViewFinder.get(coverView, R.id.iv_app_icon_bottom)).setImageDrawable(drawable);
            ((TextView) ViewFinder.get(coverView, R.id.tv_app_name)).setText(nameByPackage);
            ((TextView) ViewFinder.get(coverView, R.id.tv_app_name_bottom)).setText(nameByPackage);
        } else {
            ((ImageView) ViewFinder.get(coverView, R.id.iv_app_icon)).setImageResource(R.drawable.ic_launcher);
            ((ImageView) ViewFinder.get(coverView, R.id.iv_app_icon_bottom)).setImageResource(R.drawable.ic_launcher);
            ((TextView) ViewFinder.get(coverView, R.id.tv_app_name)).setText(R.string.app_name);
            ((TextView) ViewFinder.get(coverView, R.id.tv_app_name_bottom)).setText(R.string.app_name);
        }
    }

    private void hideCoverIfShown() {
        if (!lockedPackage.isEmpty()) {
            hideCover();
        }
    }

    /**
     * Precondition: coverView must be attached, which callers check through lockedPackage, because
     * removeViewImmediate throws otherwise. Resetting lockedPackage and failedAttempts gives each
     * showing a fresh attempt count.
     */
    private void hideCover() {
        windowManager.removeViewImmediate(coverView);

        if (failedAttempts > 3) {
        }

        lastLockTime = System.currentTimeMillis();

        if (null != passwordView) {
            passwordView.clearPassword();
        }
        lockedPackage = "";
        failedAttempts = 0;
    }

    private View findCoverView(int id) {
        return coverView.findViewById(id);
    }

    /**
     * Hides the number pad and dot text and shows a 3 by 3 pattern grid in the shared lock
     * container. The listener is replaced and the grid cleared on every call.
     */
    private void showPatternLock() {
        lockContainer = (ViewGroup) this
                .findCoverView(R.id.lock_lionlockview);
        if (passwordDotText != null) {
            passwordDotText.setText("");
            passwordDotText.clearAnimation();
            passwordDotText.setVisibility(View.GONE);
        }

        if (passwordView != null) {
            passwordView.setVisibility(View.GONE);
        }
        // Inflated once; later calls reuse the pattern view already in the container.
        if (lockContainer.findViewById(R.id.passwordPatternView) == null) {
            LayoutInflater.from(app).inflate(
                    R.layout.view_lock_pattern_applock, lockContainer, true);
        }

        patternView = (PatternView) lockContainer
                .findViewById(R.id.passwordPatternView);
        patternView.setSize(3);
        patternView.setVisibility(View.VISIBLE);
        patternView.setOnPatternListener(new PatternInputListener());
        patternView.clearPattern();
        coverView.setOnKeyListener(this);
    }

    /**
     * Counterpart of showPatternLock for the number pad. The pad layout is inflated into the
     * container once, then restyled from the current LockerConfig, given a new listener and
     * emptied each time it is shown.
     */
    private void showNumberLock() {
        if (patternView != null) {
            patternView.setVisibility(View.GONE);
        }

        lockContainer = (ViewGroup) this
                .findCoverView(R.id.lock_lionlockview);

        if (lockContainer.findViewById(R.id.passwordView) == null) {
            LayoutInflater.from(app).inflate(R.layout.view_lock_number,
                    lockContainer, true);
        }

        passwordView = (PasswordView) lockContainer
                .findViewById(R.id.passwordView);
        passwordView.setButtonTextColors(R.color.color_E0FFFFFF);
        passwordView.setButtonBackgrounds(R.color.color_transparent);

        passwordDotText = (PasswordDotText) this
                .findCoverView(R.id.tv_password);
        passwordDotText.setTextColor(app.getResources().getColor(R.color.white));

        passwordView
                .setTactileFeedbackEnabled(lockerConfig.tactileFeedbackEnabled);
        passwordView
                .setSwitchButtons(lockerConfig.switchButtons);

        passwordView
                .setBackSpaceButtonBackground(R.drawable.ic_arrow_back);

        passwordView.setVisibility(View.VISIBLE);

        passwordInputListener = new PasswordInputListener();
        passwordView.setListener(passwordInputListener);

        passwordView.setPassword("");
        passwordDotText.setText("");
        passwordDotText.setVisibility(View.VISIBLE);
        passwordView.clearPassword();
        coverView.setOnKeyListener(this);
    }

    /**
     * Each wrong entry raises the count. From the fourth one on, a countdown dialog runs for
     * penaltySeconds and the pad is emptied; the first three get only the caller's toast.
     */
    private void onWrongPassword() {
        failedAttempts++;
        if (this.failedAttempts > 3) {
            int penalty = this.penaltySeconds();
            CountdownDialog countdownDialog = new CountdownDialog(app);
            countdownDialog.setTitle(app.getResources().getString(R.string.illegal_access_warning));
            countdownDialog.setContent(String.format(
                    app.getResources().getString(R.string.illegal_access_countdown_message), failedAttempts, penalty));
            countdownDialog.setCountdownTime(penalty);
            countdownDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            countdownDialog.show();
            if (null != passwordView) {
                passwordView.setPassword("");
            }
        }
    }

    /**
     * Adds two seconds for each attempt past three, capped at 15: 4 attempts give 5 s, 5 give 7 s,
     * 9 give 15 s, and later attempts stay at 15 s.
     */
    private int penaltySeconds() {
        int penalty = 3 + (failedAttempts - 3) * 2;
        return Math.min(15, penalty);
    }

    private void goHome() {
        SystemUtils.goHomeLauncher();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (findCoverView(R.id.layout_retrieve).getVisibility() == View.VISIBLE) {
                        findCoverView(R.id.layout_retrieve).setVisibility(View.GONE);
                        result = false;
                    } else {
                        goHome();
                    }
                }
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        EventBus.getDefault().unregister(this);
        super.finalize();
    }

    private class PatternInputListener implements PatternView.OnPatternListener {

        @Override
        public void onPatternStart() {
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternCellAdded() {
        }

        /**
         * Only a completed pattern is checked; the start, clear and cell events need no action.
         */
        @Override
        public void onPatternDetected() {
            checkPattern();
        }

    }

    private class PasswordInputListener implements PasswordView.Listener {
        @Override
        public void onStart() {
        }

        @Override
        public void onNumberButton(String password) {
            // The dots show at most four digits, and the fourth digit triggers the check at once.
            if (password.length() > 0) {
                showPasswordPrefix(password);
                passwordDotText.setTextColor(app.getResources().getColor(R.color.text_first_level_color));
            }

            if (password.length() == 4) {
                checkPassword();
            }

            // The posted refresh re-reads the pad after the press has been handled, so the dots go
            // blank too once a check has cleared the pad.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPasswordPrefix(passwordView.getPassword());
                }
            });

        }

        @Override
        public void onOkButton() {
        }

        @Override
        public void onOkButtonLong() {
        }

        @Override
        public void onBackButton() {
            showPasswordPrefix(passwordView.getPassword());
        }

        @Override
        public void onBackButtonLong() {
            showPasswordPrefix(passwordView.getPassword());
        }

    }


    /**
     * Shows at most four characters: "123456" appears as "1234", and shorter input is shown as is.
     */
    private void showPasswordPrefix(String passwordInput) {
        String show;
        if (passwordInput.length() > 4) {
            show = passwordInput.substring(0, 4);
        } else {
            show = passwordInput;
        }

        passwordDotText.setText(show);
    }


    /**
     * On a match, the unlock time is stored and the cover removed. On a miss, the dots turn red,
     * the attempt is recorded against lockedPackage and the count goes up.
     */
    private void checkPassword() {
        if (passwordView.getPassword().equals(
                lockerConfig.password)) {
            long currentTimeMillis = System.currentTimeMillis();
            LockerPrefs lockerPrefs = new LockerPrefs(app);
            lockerPrefs.put(R.string.pref_key_powerclean_unlocktime, currentTimeMillis);
            lockerPrefs.apply();
            passwordView.clearPassword();
            hideCoverIfShown();
        } else {
            passwordDotText.setTextColor(app.getResources().getColor(R.color.patch_err));
            Toast.makeText(app,
                    R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();
            passwordView.clearPassword();

            IllegalAccessDao.addIllegalAccessInfo(lockedPackage);
            onWrongPassword();
        }
    }

    /**
     * Works like checkPassword. On a miss the grid shows the wrong state and ignores input for
     * 1000 ms, then it is cleared.
     */
    private void checkPattern() {
        if (patternView.getPatternString().equals(
                lockerConfig.pattern)) {
            long currentTimeMillis = System.currentTimeMillis();
            LockerPrefs lockerPrefs = new LockerPrefs(app);
            lockerPrefs.put(R.string.pref_key_powerclean_unlocktime, currentTimeMillis);
            lockerPrefs.apply();
            patternView.clearPattern();
            hideCoverIfShown();
        } else {
            patternView.disableInput();
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.invalidate();
            TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                @Override
                public void run() {
                    patternView.enableInput();
                    patternView.clearPattern();
                }
            });
            Toast.makeText(app,
                    R.string.locker_invalid_password, Toast.LENGTH_SHORT).show();


            IllegalAccessDao.addIllegalAccessInfo(lockedPackage);
            onWrongPassword();
        }
    }


    /**
     * Shows a masked form of the stored address and the send result in the open progress dialog,
     * then dismisses it after 3000 ms. A local part longer than three characters loses its last
     * two characters and gains "***", so "abcdef" becomes "abcd***". A shorter one is replaced
     * entirely by stars, so "abc" becomes "***".
     */
    public void onEventMainThread(final ConnectStatus event) {
        if (emailDialog != null) {
            String email = lockerPrefs.getString(R.string.pref_key_lock_emailaddr);
            String[] split = email.split("@");
            if (split[0].length() > 3) {
                email = split[0].substring(0, split[0].length() - 2) + "***@" + split[1];
            } else {
                char[] chars = new char[split[0].length()];
                Arrays.fill(chars, '*');
                email = new String(chars) + "@" + split[1];
            }
            emailDialog.setDialogEmail(String.format(ResourceUtil.getString(R.string.send_password_suc_tips), email));
            // Only SUCCCESS shows the success state; every other result shows the failed state.
            if (ConnectStatus.ConnectResult.SUCCCESS == event.result) {
                emailDialog.showStatus(LockerProgressDialog.MODE_SUCCESS);
            } else if (ConnectStatus.ConnectResult.HANGON == event.result) {
                emailDialog.showStatus(LockerProgressDialog.MODE_FAILED);
            } else if (ConnectStatus.ConnectResult.UNCONNECTED == event.result) {
                emailDialog.showStatus(LockerProgressDialog.MODE_FAILED);
            } else {
                emailDialog.showStatus(LockerProgressDialog.MODE_FAILED);
            }

            TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                @Override
                public void run() {
                    if (emailDialog != null) {
                        emailDialog.dismiss();
                    }
                }
            });
        }

    }

    /**
     * Set when a recovery mail starts; the ConnectStatus handler acts only while it is non-null.
     */
    private LockerProgressDialog emailDialog;

    /**
     * Starts the send first, then shows the progress dialog, which a later ConnectStatus event
     * updates with the outcome.
     */
    public void onEventMainThread(final RecoveryMailEvent event) {
        new PasswordEmailClickListener().onClick(event.view);
        // 显示正在发送邮件
        emailDialog = new LockerProgressDialog(app);
        emailDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        emailDialog.setCanceledOnTouchOutside(true);
        emailDialog.show();
    }

    /**
     * For a pattern lock, the pattern is drawn into an image file at size 360 and mailed as an
     * attachment, but only if that file exists. For a number lock, the password text is mailed.
     */
    private class PasswordEmailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String mail = lockerPrefs.getString(R.string.pref_key_lock_emailaddr);
            if (lockerConfig.lockType == LockerConfig.LOCK_TYPE_PATTERN) {
                String pattern = lockerConfig.pattern;
                String imageFile = LockImageUtils.createImageForEmail(ApplicationEx.getInstance(), pattern.toCharArray(), 360);
                File file = new File(imageFile);
                if (file.exists() && file.isFile()) {
                    MailSender.sendEmail(mail,file);
                }
            } else {
                MailSender.sendEmail(mail, lockerConfig.password);
            }
        }
    }

    /**
     * Ad layout settings for the cover, with no margins or padding. The refresh button forces a
     * reload through adManager, and once an ad shows, the app info moves from the top block to the
     * bottom one.
     */
    private class LockAdView extends AdViewConfig {
        public LockAdView(View root, String unitId, String unitIdGoogle, int admobShowType, String facebookUnitId, boolean isSecondTry) {
            super(root, unitId, unitIdGoogle, admobShowType, facebookUnitId, isSecondTry);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();

            findCoverView(R.id.layout_app_info).setVisibility(View.GONE);
            findCoverView(R.id.layout_app_info_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_locker;
        }


        @Override
        public int getMediaViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingRight() {
            return 0;
        }

        @Override
        public int getAdViewMarginRight() {
            return 0;
        }

        @Override
        public int getAdViewMarginLeft() {
            return 0;
        }

        @Override
        public int getAdViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getAdViewPaddingRight() {
            return 0;
        }

    }


    /**
     * Applies the custom font to the ad title, the call-to-action and both app-name labels.
     */
    private void applyFont() {
        FontUtils.setFontTypes(coverView, new int[]{R.id.nativeAdTitle, R.id.nativeAdCallToAction, R.id.tv_app_name_bottom, R.id.tv_app_name});
    }


}

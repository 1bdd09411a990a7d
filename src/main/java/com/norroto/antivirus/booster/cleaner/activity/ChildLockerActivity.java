/*
 * Shows the installed launchable apps in three collapsible sections (recommended, system, others)
 * and lets the user lock or unlock each one, gated by a password through LockManager and, on
 * Lollipop and later, by usage-access permission through StatAccessHelper. onCreate builds the
 * views and either shows the password view or calls loadApps. loadApps schedules parsing that
 * posts one NotificationItem per app over EventBus; the main-thread handlers buffer these and
 * flush them into the section lists in batches, and updateUI then sorts and redraws. When a toggle
 * cannot proceed, the package is parked in pendingPackage, or the bulk import is flagged by
 * importPending. onActivityResult or onPasswordViewHide finishes that work once the password or
 * permission exists.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.lock.LockManager;
import com.norroto.antivirus.booster.cleaner.lock.LockManager.OnPasswordViewListener;
import com.norroto.antivirus.booster.cleaner.lock.LockManager.PasswordViewMode;
import com.norroto.antivirus.booster.cleaner.manager.AppListManager;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.StatAccessHelper;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.LayoutSizes;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.model.dao.IllegalAccessDao;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;
import com.norroto.antivirus.booster.cleaner.model.event.AppParseFinishedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.IllegalAccessUpdatedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.LockerAppChangedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.NotificationItem;
import com.norroto.antivirus.booster.cleaner.model.event.NotificationItem.Category;
import com.norroto.antivirus.booster.cleaner.model.event.StatAccessGuideEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.IllegalAccessInfo;
import com.norroto.antivirus.booster.cleaner.view.ListViewForScrollView;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;
import com.norroto.antivirus.booster.cleaner.view.dialog.EmailSetDialog;

import de.greenrobot.event.EventBus;

import thirdparty.locker.util.LockerPrefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as click listener for the header, section titles, input switch and guide confirm button, as
 * LockManager's password-view listener, and as EmailSetDialog's listener for system-app locks.
 */
public class ChildLockerActivity extends LocaleBaseActivity implements View.OnClickListener, OnPasswordViewListener, EmailSetDialog.EmailSetListener {
    /**
     * Formats the last illegal access time shown under each row; it is shared by all three
     * adapters.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Packages handed in through the "showImportAppList" extra, shown as icons in the guide dialog
     * and locked together once the password and permission allow it; onCreate replaces the empty
     * list with the extra's value.
     */
    private ArrayList<String> importAppList;
    private ListViewForScrollView recommendListView;
    private AppListAdapter recommendAdapter;
    /**
     * Full, unfiltered package list of the recommended section; recommendAdapter.items is this
     * same list while the search keyword is empty, or a filtered copy otherwise.
     */
    private List<String> recommendPkgs;
    private AppComparator appComparator;
    private ListViewForScrollView systemListView;
    private AppListAdapter systemAdapter;
    /**
     * Full list of the system section, filled straight from NotificationItem events for four fixed
     * package names.
     */
    private List<String> systemPkgs;
    private ListViewForScrollView otherListView;
    private AppListAdapter otherAdapter;
    /**
     * Full list of the others section, receiving every flushed package that is neither system nor
     * suggested.
     */
    private List<String> otherPkgs;
    /**
     * In-memory copy of the locked packages read from LockerAppDao; toggleLock edits it at once,
     * and it drives each row's lock icon and the locked-first sort order.
     */
    private List<String> lockedApps;
    private EditText searchEdit;
    /**
     * Always lowercase, so filterList can compare it against lowercased app names.
     */
    private String searchKeyword = "";
    /**
     * Becomes true once loadApps has scheduled parsing; it keeps later loadApps calls from
     * rebuilding the lists, and it keeps the search watcher from redrawing before that point.
     */
    private boolean loaded;
    /**
     * Number of buffered NotificationItem events that triggers a flush; scheduleAppParsing resets
     * it to the installed count divided by 30, never below 5.
     */
    private int batchSize = 5;
    /**
     * Packages received since the last flush, moved into the section lists by
     * flushPendingPackages.
     */
    private List<String> pendingPackages;
    /**
     * Packages already flushed; later events for them are ignored, so a second parse does not add
     * duplicates.
     */
    Set<String> processedApps = new HashSet<>();
    /**
     * Tracks the size of pendingPackages between flushes and is compared against batchSize.
     */
    private int pendingCount;
    /**
     * Guards reloading illegalAccessInfos and rebuilding lastIllegalAccess, which happen on the UI
     * thread in loadApps and on an EventBus async thread in onEventAsync.
     */
    private Object illegalLock = new Object();
    private List<IllegalAccessInfo> illegalAccessInfos;
    /**
     * Latest illegal access time per package. It is concurrent because the async handler writes to
     * it while bindView reads it on the UI thread; entries are only added or raised, never removed
     * here.
     */
    private ConcurrentHashMap<String, Long> lastIllegalAccess = new ConcurrentHashMap<>();
    private Dialog guideDialog;
    /**
     * Collapse flags for the three sections; each is passed to toggleSection so one method serves
     * them all.
     */
    private AtomicBoolean otherCollapsed = new AtomicBoolean(false);
    private AtomicBoolean recommendCollapsed = new AtomicBoolean(false);
    /**
     * True while a bulk lock of importAppList waits for a password or permission; it also stops
     * ensureLockPermission from saving a single pendingPackage or requesting access.
     */
    private AtomicBoolean importPending = new AtomicBoolean(false);
    /**
     * Marks the bulk import as finished, so the delayed reset after the guide dialog closes leaves
     * importPending false.
     */
    private AtomicBoolean importDone = new AtomicBoolean(false);
    private AtomicBoolean systemCollapsed = new AtomicBoolean(false);
    private Button confirmButton;
    private LockManager lockManager;
    /**
     * Package whose lock toggle waits for the user to set a password or grant usage access; it is
     * null when nothing waits and is cleared once the toggle is handled.
     */
    private String pendingPackage;
    private int pendingUpdates = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_locker);
        application = ApplicationEx.getInstance();
        recommendPkgs = new ArrayList<>();
        otherPkgs = new ArrayList<>();
        systemPkgs = new ArrayList<>();
        pendingPackages = new ArrayList<>();
        lockedApps = new ArrayList<>();
        appComparator = new AppComparator();
        importAppList = new ArrayList<>();
        // Replaces the empty list created just above with the stored locked apps, so the
        // comparator and rows see the saved state from the start.
        lockedApps = LockerAppDao.getLockerAppList();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initViews();
        bindClickListeners();
        // When the password view opens (log-in or set-password), loading waits for
        // onPasswordViewHide, which calls loadApps.
        boolean showingPassword = checkPasswordState();
        if (!showingPassword) {
            loadApps();
        }
        Intent intent = getIntent();
        // showGuideDialog reads this list's size, so the locker-card entry needs the extra to be
        // present.
        importAppList = intent.getStringArrayListExtra("showImportAppList");
        // Coming from the locker card arms the import. With a password stored, the guide opens
        // only when the card asks for it; without a password it always opens.
        if (intent.getBooleanExtra("comeFromlockerCard", false)) {
            lockedApps = LockerAppDao.getLockerAppList();
            importPending.set(true);
            if (LockManager.isPasswordStored(this)) {
                if (intent.getBooleanExtra("main_cardview_open_guide_dialog", false)) {
                    showGuideDialog();
                    return;
                }
                return;
            }
            showGuideDialog();
        }
    }

    /**
     * Builds the import guide: a row of app icons, the confirm button routed to onClick, and a
     * dismiss listener that clears importPending.
     */
    private void showGuideDialog() {
        View guideView = getLayoutInflater().inflate(R.layout.dialog_locker_guide, null);
        FontUtils.setFontTypes(guideView, new int[]{R.id.tv_locker_guide_title, R.id.tv_locker_guide_content});
        this.confirmButton = (Button) guideView.findViewById(R.id.btn_locker_guide_confirm);
        LinearLayout featureLayout = (LinearLayout) guideView.findViewById(R.id.layout_featrue_fill_locker_apps);
        // More than four apps show three icons plus a "more" icon; otherwise every app is shown.
        // For example, 4 apps give 4 icons, while 5 apps give 3 icons and the more icon.
        int showAppCount = this.importAppList.size() > 4 ? 3 : this.importAppList.size();
        for (int i = 0; i < showAppCount; i++) {
            // The item is inflated without a parent, so getRootView returns the inflated
            // RelativeLayout itself.
            RelativeLayout itemView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_guide_locker_item, null).getRootView();
            ((ImageView) itemView.getChildAt(0)).setImageBitmap(PackageUtils.getPackageBitmapIcon(this.importAppList.get(i)));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
            param.rightMargin = ScreenUtils.dp2Px(24);
            itemView.setLayoutParams(param);
            featureLayout.addView(itemView);
        }
        if (this.importAppList.size() > 4) {
            ImageView moreView = new ImageView(ApplicationEx.getInstance());
            moreView.setBackgroundResource(R.drawable.ico_more);
            LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
            moreParams.rightMargin = ScreenUtils.dp2Px(24);
            moreView.setLayoutParams(moreParams);
            featureLayout.addView(moreView);
        }
        this.guideDialog = new Dialog(this, R.style.dialog);
        this.guideDialog.setCanceledOnTouchOutside(true);
        this.guideDialog.setContentView(guideView);
        // Closing the dialog in any way (outside tap, back, confirm) abandons the import; the
        // confirm handler re-arms it 500 ms later unless the import has completed.
        this.guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                ChildLockerActivity.this.importPending.set(false);
            }
        });
        this.guideDialog.getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);
        this.guideDialog.show();
        this.confirmButton.setOnClickListener(this);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * In password-change mode, back closes the password view and its switch ripple instead of the
     * screen. In any other mode, the first back drops the search focus and the next one finishes.
     */
    public void onBackPressed() {
        if (this.lockManager == null || this.lockManager.currentMode() != PasswordViewMode.CHANGE_PASSWORD) {
            if (this.searchEdit.isFocused()) {
                this.searchEdit.clearFocus();
                return;
            }
            finish();
            return;
        }
        this.lockManager.hidePasswordView();
        findViewById(R.id.switch_input_panel_ripple).setVisibility(View.GONE);
    }

    protected void onDestroy() {
        // Unregistering stops EventBus from delivering parse or access events to a destroyed
        // activity.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Request code 8192 is the menu screen started by onMenuClicked; RESULT_FIRST_USER from it opens
     * password change. Exceptions are logged rather than rethrown.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The 4096 branch re-checks usage access and then either finishes the single pending
            // toggle or the bulk import, depending on importPending.
            if (4096 == requestCode) {
                if (!this.importPending.get()) {
                    if (StatAccessHelper.isStatAccessPermissionAllow(this, false) && this.pendingPackage != null) {
                        // The section is picked by looking in the adapters' current, possibly
                        // filtered, items; a package found in neither recommended nor system goes
                        // to otherAdapter.
                        if (LockManager.isPasswordStored(this)) {
                            if (!StringUtil.isEmpty(this.pendingPackage)) {
                                if (this.recommendAdapter.items.contains(this.pendingPackage)) {
                                    this.recommendAdapter.toggleLock(this.pendingPackage);
                                } else if (this.systemAdapter.items.contains(this.pendingPackage)) {
                                    // A system app needs a saved email address first.
                                    if (StringUtil.isEmpty(new LockerPrefs(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr))) {
                                        EmailSetDialog dialog = new EmailSetDialog(this);
                                        dialog.setCanceledOnTouchOutside(true);
                                        dialog.setData(this.pendingPackage);
                                        dialog.setListener(this);
                                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                        dialog.show();
                                    } else {
                                        this.systemAdapter.toggleLock(this.pendingPackage);
                                    }
                                } else {
                                    this.otherAdapter.toggleLock(this.pendingPackage);
                                }
                            }
                            // The package is cleared whether or not it was toggled, so the same
                            // toggle is never replayed.
                            this.pendingPackage = null;
                        } else {
                            // Access is granted but no password exists yet, so pendingPackage is
                            // kept and onPasswordViewHide completes the toggle after the password
                            // is set.
                            Analytics.logEvent("应用锁-授权-成功");
                            showPasswordView(PasswordViewMode.SET_PASSWORD);
                        }
                        EventBus.getDefault().post(new LockerAppChangedEvent());
                    }
                } else if (StatAccessHelper.isStatAccessPermissionAllow(this, false)) {
                    if (LockManager.isPasswordStored(this)) {
                        for (int i = 0; i < this.importAppList.size(); i++) {
                            this.recommendAdapter.toggleLock(this.importAppList.get(i));
                            this.recommendAdapter.notifyDataSetChanged();
                        }
                        this.importPending.set(false);
                    } else {
                        Analytics.logEvent("应用锁-授权-成功");
                        showPasswordView(PasswordViewMode.SET_PASSWORD);
                    }
                } else {
                    // Permission still refused, so the import is dropped.
                    this.importPending.set(false);
                }
            } else if (8192 == requestCode && RESULT_FIRST_USER == resultCode) {
                showPasswordView(PasswordViewMode.CHANGE_PASSWORD);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Clears any half-finished confirmation step and matches the switch icon to the current input
     * type before showing the password view in the given mode.
     */
    private void showPasswordView(PasswordViewMode mode) {
        LockManager.awaitingConfirmation = false;
        if (LockManager.PasswordType.DIGITS4 == LockManager.inputType) {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
        } else {
            findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
        }
        this.lockManager.showPasswordView(mode);
    }

    public void onContainerClicked(View v) {
        this.searchEdit.clearFocus();
    }

    public void onMenuClicked(View v) {
        // Request code 8192 is matched in onActivityResult to open password change.
        startActivityForResult(new Intent(this, ChildLockerMenuActivity.class), 8192);
    }

    /**
     * Creates one adapter per section over the shared package lists, with type 1 for recommended,
     * 3 for others and 2 for system (the type the click handler checks for the email rule).
     * LockManager is created here, so checkPasswordState must run after this.
     */
    private void initViews() {
        this.searchEdit = (EditText) findViewById(R.id.et_app_filter);
        this.recommendListView = (ListViewForScrollView) findViewById(R.id.recomendgamelist);
        this.otherListView = (ListViewForScrollView) findViewById(R.id.otherappsList);
        this.systemListView = (ListViewForScrollView) findViewById(R.id.system_app_list);
        FontUtils.setFontTypes(getWindow().getDecorView(), new int[]{R.id.tv_locker_title, R.id.tv_important_app, R.id.tv_app_others, R.id.tv_app_sys});
        this.recommendAdapter = new AppListAdapter(this, this.recommendListView, this.recommendPkgs, 1);
        this.recommendListView.setAdapter(this.recommendAdapter);
        this.otherAdapter = new AppListAdapter(this, this.otherListView, this.otherPkgs, 3);
        this.otherListView.setAdapter(this.otherAdapter);
        this.systemAdapter = new AppListAdapter(this, this.systemListView, this.systemPkgs, 2);
        this.systemListView.setAdapter(this.systemAdapter);
        this.lockManager = new LockManager(this, this);
        setPageTitle(R.string.page_app_locker);
        findViewById(ImageView.class, R.id.img_right_titile).setBackgroundResource(R.drawable.ic_settings);
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke recomputes all three filtered lists from the full lists, so
                // clearing the text restores the originals.
                ChildLockerActivity.this.searchKeyword = (s + "").toLowerCase();
                ChildLockerActivity.this.recommendAdapter.items = ChildLockerActivity.this.filterList(ChildLockerActivity.this.recommendPkgs);
                ChildLockerActivity.this.otherAdapter.items = ChildLockerActivity.this.filterList(ChildLockerActivity.this.otherPkgs);
                ChildLockerActivity.this.systemAdapter.items = ChildLockerActivity.this.filterList(ChildLockerActivity.this.systemPkgs);
                if (ChildLockerActivity.this.loaded) {
                    ChildLockerActivity.this.updateUI();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void bindClickListeners() {
        // The guide's confirm button is not listed because it lives in the dialog and is wired in
        // showGuideDialog.
        int[] clicks = new int[]{R.id.img_right_titile, R.id.switch_input_panel, R.id.otherapps, R.id.recommendgames, R.id.system_apps};
        bindClicks(clicks, this);
    }

    /**
     * Returns true when a password view was opened and loading must wait. A stored password gives
     * the log-in view, and the result is whatever LockManager reports. With no password, the
     * set-password view opens only from KitKat on and only when usage access is already allowed;
     * otherwise apps load at once.
     */
    private boolean checkPasswordState() {
        boolean set = false;
        if (LockManager.isPasswordStored(this)) {
            Log.d("pwd", "password isn't empty, have to log in...");
            set = this.lockManager.showPasswordView(PasswordViewMode.LOG_IN);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !StatAccessHelper.isStatAccessPermissionAllow(this, true)) {
            return false;
        } else {
            this.lockManager.showPasswordView(PasswordViewMode.SET_PASSWORD);
            set = true;
        }
        return set;
    }

    /**
     * This is a substring test of the lowercased cached app name against the lowercased keyword.
     */
    private List<String> filterList(List<String> pkgs) {
        // An empty keyword returns the same list object, so the adapter then shares the section's
        // full list and sees later additions directly.
        if (StringUtil.isEmpty(this.searchKeyword)) {
            return pkgs;
        }
        List<String> filterList = new ArrayList();
        for (String pkg : pkgs) {
            // Concatenating with "" turns a missing cached name into the text "null", avoiding a
            // null dereference; as a result, the keyword "nul" also matches apps whose name is not
            // cached.
            if ((AppListManager.getInstance().getAppNameFromCache(pkg) + "").toLowerCase().contains(this.searchKeyword)) {
                filterList.add(pkg);
            }
        }
        return filterList;
    }

    /**
     * Returns true only when a lock toggle may proceed now. Before Lollipop only a stored password
     * counts: without one, pkg is remembered (unless an import is pending) and the set-password
     * view opens. From Lollipop on only usage access counts: without it, an analytics session is
     * logged and access is requested, unless an import is pending.
     */
    private boolean ensureLockPermission(String pkg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (LockManager.isPasswordStored(this)) {
                return true;
            }
            if (!this.importPending.get()) {
                this.pendingPackage = pkg;
            }
            showPasswordView(PasswordViewMode.SET_PASSWORD);
            return false;
        } else if (StatAccessHelper.isStatAccessPermissionAllow(this, true)) {
            return true;
        } else {
            if (this.importPending.get()) {
                return false;
            }
            Analytics.onStartSession(ApplicationEx.getInstance());
            Analytics.logEvent("应用锁-授权");
            Analytics.onEndSession(ApplicationEx.getInstance());
            StatAccessHelper.requestStatAccessPermission(this);
            return false;
        }
    }

    /**
     * Repeated calls only repost LockerAppChangedEvent. The lists are rebuilt once, guarded by
     * loaded.
     */
    private void loadApps() {
        // This part runs on every call, so each return from the password view reposts
        // LockerAppChangedEvent and shows the settings icon.
        if (LockManager.isPasswordStored(this)) {
            findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new LockerAppChangedEvent());
        }
        if (!this.loaded) {
            this.processedApps.clear();
            this.recommendPkgs.clear();
            this.otherPkgs.clear();
            this.systemPkgs.clear();
            this.lockedApps = LockerAppDao.getLockerAppList();
            // The lock is needed because onEventAsync can rebuild the same records at the same
            // time on another thread.
            synchronized (this.illegalLock) {
                this.illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
                buildLastAccessMap();
            }
            scheduleAppParsing();
            // loaded is set as soon as parsing is scheduled, before any package arrives, so search
            // edits can redraw partial lists.
            this.loaded = true;
        }
    }

    /**
     * Hides an empty section's header, and otherwise sorts the adapter's items in place and shows
     * their count. When unfiltered, that sort also reorders the section's full list, because the
     * two are the same object.
     */
    private void updateUI() {
        Logger.debug("ChildLockerActivity", "updateUI start");
        if (this.recommendAdapter.items.size() == 0) {
            findViewById(R.id.recommendgames).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recommendgames).setVisibility(View.VISIBLE);
            Collections.sort(this.recommendAdapter.items, this.appComparator);
            findViewById(TextView.class, R.id.tv_recommendgamescount).setText(NumberFormatUtil.formatLocaleInteger(this.recommendAdapter.items.size()));
        }
        this.recommendAdapter.notifyDataSetChanged();
        if (this.otherAdapter.items.size() == 0) {
            findViewById(R.id.otherapps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.otherapps).setVisibility(View.VISIBLE);
            Collections.sort(this.otherAdapter.items, this.appComparator);
            findViewById(TextView.class, R.id.tv_otherAppCount).setText(NumberFormatUtil.formatLocaleInteger(this.otherAdapter.items.size()));
        }
        if (this.systemAdapter.items.size() == 0) {
            findViewById(R.id.system_apps).setVisibility(View.GONE);
        } else {
            findViewById(R.id.system_apps).setVisibility(View.VISIBLE);
            Collections.sort(this.systemAdapter.items, this.appComparator);
            findViewById(TextView.class, R.id.tv_sys_app_count).setText(NumberFormatUtil.formatLocaleInteger(this.systemAdapter.items.size()));
        }
        this.otherAdapter.notifyDataSetChanged();
        this.systemAdapter.notifyDataSetChanged();
        this.pendingUpdates = 0;
        Logger.debug("ChildLockerActivity", "updateUI end");
    }

    // Keeps the latest illegal access time per package.
    private void buildLastAccessMap() {
        // Callers hold illegalLock. For example, records (a,100), (a,250), (a,180) leave a mapped
        // to 250; since the map is never cleared, a reload can only raise a time.
        for (IllegalAccessInfo info : this.illegalAccessInfos) {
            if (this.lastIllegalAccess.containsKey(info.packageName)) {
                if (info.timeStamp > this.lastIllegalAccess.get(info.packageName).longValue()) {
                    this.lastIllegalAccess.put(info.packageName, Long.valueOf(info.timeStamp));
                }
            } else {
                this.lastIllegalAccess.put(info.packageName, Long.valueOf(info.timeStamp));
            }
        }
    }

    /**
     * Runs on an EventBus background thread; rows are not redrawn here, so new times appear the
     * next time a row is bound.
     */
    public void onEventAsync(IllegalAccessUpdatedEvent event) {
        synchronized (this.illegalLock) {
            this.illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
            buildLastAccessMap();
        }
    }

    public void onEventMainThread(NotificationItem event) {
        // Events after finishing, and events for already flushed packages, are dropped.
        if (!(isFinishing() || this.processedApps.contains(event.label))) {
            // Only these four system packages join the system section directly; every other
            // package, including other SYS ones, is placed by flushPendingPackages.
            if (event.category == Category.SYS && (event.label.equals("com.android.systemui") || event.label.equals("com.android.dialer") || event.label.equals("com.android.settings") || event.label.equals("com.android.packageinstaller"))) {
                this.systemPkgs.add(event.label);
            }
            this.pendingPackages.add(event.label);
            this.pendingCount++;
            // Refresh the lists in batches instead of once per package.
            if (this.pendingCount >= this.batchSize) {
                flushPendingPackages();
                updateUI();
            }
        }
    }

    /**
     * Flushes the last partial batch. For example, 23 apps with a batch size of 5 give four
     * flushes from the item handler and a final flush of 3 here.
     */
    public void onEventMainThread(AppParseFinishedEvent event) {
        if (!isFinishing() && this.pendingCount > 0) {
            flushPendingPackages();
            updateUI();
        }
    }

    /**
     * Packages already in the system list are skipped. Packages in
     * LayoutSizes.suggestedLockPackages go to recommended, and the rest go to others. Every
     * package, system ones included, is marked processed.
     */
    private void flushPendingPackages() {
        for (int i = 0; i < this.pendingPackages.size(); i++) {
            String packageName = this.pendingPackages.get(i);
            if (!this.systemPkgs.contains(packageName)) {
                if (LayoutSizes.suggestedLockPackages.contains(packageName)) {
                    this.recommendPkgs.add(packageName);
                } else {
                    this.otherPkgs.add(packageName);
                    Log.d("app", packageName);
                }
            }
            this.processedApps.add(packageName);
        }
        this.pendingPackages.clear();
        this.pendingCount = 0;
    }

    private void scheduleAppParsing() {
        // Parsing starts 500 ms after loadApps and stops early if the activity is finishing.
        TaskScheduler.schedule(500L, new Runnable() {
            public void run() {
                Logger.debug("ChildLockerActivity", "start parseApps");
                List<PackageInfo> installedList = AppListManager.getInstance().getPackageInfoList(false);
                // For example, 300 installed packages give a batch size of 10, and 90 give max(3,
                // 5) = 5.
                ChildLockerActivity.this.batchSize = Math.max(installedList.size() / 30, 5);
                for (int i = 0; i < installedList.size() && !ChildLockerActivity.this.isFinishing(); i++) {
                    final PackageInfo info = installedList.get(i);
                    final String packageName = info.packageName;
                    // Packages without a launch intent, and this app itself, are never listed.
                    if (!(ChildLockerActivity.this.getPackageManager().getLaunchIntentForPackage(info.packageName) == null || info.packageName.equals(ChildLockerActivity.this.getPackageName()))) {
                        TaskScheduler.scheduleInQueue(new Runnable() {
                            public void run() {
                                // FLAG_SYSTEM in the application flags sets category SYS; all
                                // other packages get NOTDECISION.
                                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                                    EventBus.getDefault().post(new NotificationItem(packageName, Category.SYS));
                                } else {
                                    EventBus.getDefault().post(new NotificationItem(packageName, Category.NOTDECISION));
                                }
                            }
                        });
                    }
                }
                // Queued after every per-app task so that the finish event flushes whatever the
                // last batch left behind.
                TaskScheduler.scheduleInQueue(new Runnable() {
                    public void run() {
                        EventBus.getDefault().post(new AppParseFinishedEvent());
                    }
                });
                Logger.debug("ChildLockerActivity", "end parseApps");
            }
        });
    }

    /**
     * A collapsed section expands with its arrow turned to 180°; an expanded one hides its list
     * with the arrow at 0°.
     */
    public void toggleSection(ListView listView, ImageView arrow, AtomicBoolean collapsed) {
        if (collapsed.get()) {
            arrow.setRotation(180.0f);
            listView.setVisibility(View.VISIBLE);
            collapsed.set(false);
            return;
        }
        listView.setVisibility(View.GONE);
        arrow.setRotation(0.0f);
        collapsed.set(true);
    }

    /**
     * Called when the password view closes; this is where loading deferred by onCreate starts.
     */
    public void onPasswordViewHide() {
        findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
        loadApps();
        if (this.importPending.get()) {
            // With a password now stored, the pending import completes here, and importDone stops
            // the guide's delayed reset from re-arming it.
            if (LockManager.isPasswordStored(this)) {
                for (int i = 0; i < this.importAppList.size(); i++) {
                    this.recommendAdapter.toggleLock(this.importAppList.get(i));
                    this.recommendAdapter.notifyDataSetChanged();
                }
                this.importDone.set(true);
                this.importPending.set(false);
            }
            // With an empty package, this requests usage access on Lollipop and later if it is
            // still missing; before Lollipop it reopens the set-password view if no password is
            // stored.
            ensureLockPermission("");
            return;
        }
        // Same routing as the permission result: a system app without a saved email address needs
        // the email dialog first, and onEmailSetSuc then finishes the lock.
        if (this.pendingPackage != null && LockManager.isPasswordStored(this)) {
            if (this.recommendAdapter.items.contains(this.pendingPackage)) {
                this.recommendAdapter.toggleLock(this.pendingPackage);
            } else if (this.systemAdapter.items.contains(this.pendingPackage)) {
                if (StringUtil.isEmpty(new LockerPrefs(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr))) {
                    EmailSetDialog dialog = new EmailSetDialog(this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setData(this.pendingPackage);
                    dialog.setListener(this);
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                } else {
                    this.systemAdapter.toggleLock(this.pendingPackage);
                }
            } else {
                this.otherAdapter.toggleLock(this.pendingPackage);
            }
            this.pendingPackage = null;
        }
        ensureLockPermission("");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_right_titile:
                onMenuClicked(v);
                return;
            case R.id.recommendgames:
                toggleSection(this.recommendListView, (ImageView) findViewById(R.id.iv_recommend_arrow), this.recommendCollapsed);
                return;
            case R.id.otherapps:
                Log.d("pwd", "otherapps clicked.");
                toggleSection(this.otherListView, (ImageView) findViewById(R.id.iv_other_arrow), this.otherCollapsed);
                return;
            case R.id.system_apps:
                Log.d("pwd", "system clicked.");
                toggleSection(this.systemListView, (ImageView) findViewById(R.id.iv_sys_arrow), this.systemCollapsed);
                return;
            // onDismiss clears importPending when the dialog closes. Unless the apps were imported
            // here, it is set back 500 ms later, after that callback, so the permission result or
            // password view can still finish the import.
            case R.id.btn_locker_guide_confirm:
                // The card extra matters because the guide opens without it only when no password
                // is stored, so setting a password is then the next step, and the import finishes
                // in onPasswordViewHide.
                if (ensureLockPermission("")) {
                    if (getIntent().getBooleanExtra("main_cardview_open_guide_dialog", false)) {
                        if (LockManager.isPasswordStored(this)) {
                            for (int i = 0; i < this.importAppList.size(); i++) {
                                this.recommendAdapter.toggleLock(this.importAppList.get(i));
                                this.recommendAdapter.notifyDataSetChanged();
                            }
                            this.importPending.set(false);
                            this.importDone.set(true);
                        } else {
                            showPasswordView(PasswordViewMode.SET_PASSWORD);
                        }
                    } else {
                        showPasswordView(PasswordViewMode.SET_PASSWORD);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Analytics.logEvent("应用锁-授权");
                    StatAccessHelper.requestStatAccessPermission(this);
                    TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                        public void run() {
                            EventBus.getDefault().post(new StatAccessGuideEvent());
                        }
                    });
                }
                this.guideDialog.dismiss();
                TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                    public void run() {
                        ChildLockerActivity.this.importPending.set(!ChildLockerActivity.this.importDone.get());
                    }
                });
                return;
            case R.id.switch_input_panel:
                Log.d("pwd", "switch input panel.");
                // Flips between the 4-digit and pattern input, then reopens the password view, in
                // change mode when a password exists and in set mode when none does.
                if (LockManager.PasswordType.DIGITS4 == LockManager.inputType) {
                    LockManager.inputType = LockManager.PasswordType.PATTERN;
                } else {
                    LockManager.inputType = LockManager.PasswordType.DIGITS4;
                }
                LockManager.awaitingConfirmation = false;
                if (LockManager.PasswordType.DIGITS4 == LockManager.inputType) {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
                } else {
                    findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
                }
                PasswordViewMode mode = PasswordViewMode.CHANGE_PASSWORD;
                if (!LockManager.isPasswordStored(this)) {
                    mode = PasswordViewMode.SET_PASSWORD;
                }
                this.lockManager.showPasswordView(mode);
                return;
            default:
                return;
        }
    }

    /**
     * Completes the system-app lock deferred until an email address was saved; pkg is the package
     * given to the dialog through setData.
     */
    public void onEmailSetSuc(String pkg) {
        this.systemAdapter.toggleLock(pkg);
    }

    // Locked apps first, then by app name.
    public class AppComparator implements Comparator<String> {
        public int compare(String key1, String key2) {
            int ret;
            boolean key1Locked = ChildLockerActivity.this.lockedApps.contains(key1);
            boolean key2Locked = ChildLockerActivity.this.lockedApps.contains(key2);
            // True only when exactly one of the two is locked. For example, a locked key1 against
            // an unlocked key2 returns -1, placing key1 first.
            if (!((!key1Locked && !key2Locked) || key1Locked == key2Locked)) {
                ret = key1Locked ? -1 : 1;
            } else {
                String label1 = AppListManager.getInstance().getAppNameFromCache(key1);
                String label2 = AppListManager.getInstance().getAppNameFromCache(key2);
                // A missing key or cached name makes the pair compare equal. Otherwise
                // String.compareTo is case-sensitive, so "Zoom" sorts before "app".
                if (key1 == null || key2 == null || label1 == null || label2 == null) {
                    ret = 0;
                } else {
                    ret = label1.compareTo(label2);
                }
            }
            return ret;
        }
    }

    /**
     * Backs one section's list. items is either that section's full list or a filtered copy made
     * by the search watcher; type 2 marks the system section, whose locks need a saved email
     * address.
     */
    private class AppListAdapter extends BaseAdapter {
        private ListView listView;
        private List<String> items;
        private int type;

        public AppListAdapter(Context context, ListView appListView, List<String> pkgs, int type) {
            this.listView = appListView;
            this.items = pkgs;
            this.type = type;
        }

        /**
         * Rebinds one row in place instead of notifying the whole adapter. Nothing happens when
         * the package is not in items or no child view exists at that index.
         */
        private void refreshItem(final String packageName) {
            int realPos = -1;
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).equals(packageName)) {
                    realPos = i;
                    break;
                }
            }
            if (realPos != -1) {
                View needUpdateView = this.listView.getChildAt(realPos);
                if (needUpdateView != null) {
                    bindView(needUpdateView, realPos);
                }
            }
        }

        /**
         * Updates lockedApps and the row right away, then writes to LockerAppDao on another
         * thread. LockerAppChangedEvent is posted only after the write.
         */
        private void toggleLock(final String packageName) {
            boolean locked = false;
            // locked records the state before the flip, so the background task writes the opposite
            // change to LockerAppDao.
            if (ChildLockerActivity.this.lockedApps.contains(packageName)) {
                locked = true;
                ChildLockerActivity.this.lockedApps.remove(packageName);
            } else {
                ChildLockerActivity.this.lockedApps.add(packageName);
                Analytics.logEvent("应用锁-加锁成功");
            }
            refreshItem(packageName);
            final boolean finalLocked = locked;
            TaskScheduler.run(new Runnable() {
                public void run() {
                    if (finalLocked) {
                        LockerAppDao.removeLockerApp(packageName);
                    } else {
                        LockerAppDao.addLockerApp(packageName);
                    }
                    EventBus.getDefault().post(new LockerAppChangedEvent());
                }
            });
        }

        /**
         * Sets the icon, name, lock state and last illegal access tip, then stores the position on
         * the lock button's tag, where both click listeners read it.
         */
        private void bindView(View itemView, int position) {
            String packageName = this.items.get(position);
            ((ImageView) ViewFinder.get(itemView, R.id.process_icon)).setImageDrawable(PackageUtils.getPackageIcon(packageName));
            ((TextView) ViewFinder.get(itemView, R.id.tv_processname)).setText(AppListManager.getInstance().getAppNameFromCache(packageName));
            if (ChildLockerActivity.this.lockedApps.contains(packageName)) {
                ((ImageView) ViewFinder.get(itemView, R.id.addBtn)).setImageResource(R.drawable.app_locked);
            } else {
                ((ImageView) ViewFinder.get(itemView, R.id.addBtn)).setImageResource(R.drawable.app_unlock);
            }
            if (ChildLockerActivity.this.lastIllegalAccess.containsKey(packageName)) {
                String lastTimeTip = ChildLockerActivity.this.getResources().getString(R.string.illegal_access_last_time_info);
                ((TextView) ViewFinder.get(itemView, R.id.tv_illegal_access_count)).setText(String.format(lastTimeTip, ChildLockerActivity.DATE_FORMAT.format(new Date(ChildLockerActivity.this.lastIllegalAccess.get(this.items.get(position)).longValue()))));
            } else {
                ((TextView) ViewFinder.get(itemView, R.id.tv_illegal_access_count)).setText(R.string.no_illegal_access_tips);
            }
            ((ImageView) ViewFinder.get(itemView, R.id.addBtn)).setTag(Integer.valueOf(position));
        }

        public int getCount() {
            // Reports no rows while the activity is finishing.
            if (ChildLockerActivity.this.isFinishing()) {
                return 0;
            }
            return this.items.size();
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Listeners are attached only when a view is first inflated. They look up the package
         * through the tag that bindView refreshes, so recycled views act on their current row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = ChildLockerActivity.this.getLayoutInflater().inflate(R.layout.app_locker_list_item, parent, false);
                FontUtils.setFontTypes(itemView, new int[]{R.id.tv_processname});
                ((ImageView) ViewFinder.get(itemView, R.id.addBtn)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String packageName = AppListAdapter.this.items.get(((Integer) v.getTag()).intValue());
                        if (!ChildLockerActivity.this.lockedApps.contains(packageName)) {
                            Analytics.logEvent("应用锁-加锁");
                        }
                        // When permission is in place, a system-section app with no saved email
                        // address opens EmailSetDialog, whose success callback toggles it; every
                        // other case toggles at once.
                        if (ChildLockerActivity.this.ensureLockPermission(packageName)) {
                            String mailAddr = new LockerPrefs(ApplicationEx.getInstance()).getString(R.string.pref_key_lock_emailaddr);
                            if (2 != AppListAdapter.this.type || !StringUtil.isEmpty(mailAddr)) {
                                AppListAdapter.this.toggleLock(packageName);
                            } else {
                                EmailSetDialog dialog = new EmailSetDialog(ChildLockerActivity.this);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.setData(packageName);
                                dialog.setListener(ChildLockerActivity.this);
                                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                dialog.show();
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ChildLockerActivity.this.pendingPackage = packageName;
                            TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
                                public void run() {
                                    EventBus.getDefault().post(new StatAccessGuideEvent());
                                }
                            });
                        }
                    }
                });
                ((FrameLayout) ViewFinder.get(itemView, R.id.layout_root)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String packageName = AppListAdapter.this.items.get(((Integer) ((ImageView) ViewFinder.get(v, R.id.addBtn)).getTag()).intValue());
                        // Tapping a row opens IllegalAccessActivity only for packages with a
                        // recorded illegal access.
                        if (ChildLockerActivity.this.lastIllegalAccess.containsKey(packageName)) {
                            Intent intent = new Intent(ChildLockerActivity.this, IllegalAccessActivity.class);
                            intent.putExtra("package_name", packageName);
                            ChildLockerActivity.this.startActivity(intent);
                        }
                    }
                });
            }
            bindView(itemView, position);
            return itemView;
        }
    }
}

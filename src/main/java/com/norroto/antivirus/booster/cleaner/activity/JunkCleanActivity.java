/*
 * Scans storage and memory for junk, or reuses the scan manager's valid cache, and shows the
 * results in five collapsible section lists with tri-state checkboxes. It then cleans the selected
 * items one at a time through JunkCleanManager and opens JunkCleanResultActivity. Scan and clean
 * callbacks count only when their scan version matches the manager's current one. The sections
 * array holds each section's items, size and check state; header checkboxes, row checkboxes and
 * updateTotalSize keep these in step. Cleaning runs as a queue: collectSelectedItems fills
 * itemsToClean, cleanNext sends the head, and onJunkCleanItemEnd removes it and calls cleanNext
 * again until the queue is empty, which leads to finishClean.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanListener;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;
import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.manager.JunkPreScanManager;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.event.FeatureExitEvent;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.view.FeatureFillView;
import com.norroto.antivirus.booster.cleaner.view.TriCheckBox;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class JunkCleanActivity extends LocaleBaseActivity implements View.OnClickListener, JunkCleanListener, JunkScanManagerListener {
    /**
     * Set true in onCreate and false in onDestroy; it is public and static, so other classes can
     * read whether an instance is alive.
     */
    public static boolean active = false;
    /**
     * Set by startClean. Together with scanAborted, it decides whether closeIfIdle writes the
     * unselected items back into the scan manager's cache.
     */
    private boolean cleanStarted;
    private long cleanStartTime;
    /**
     * Computed by cleanNext once the queue is empty. When the clean was not full, finishClean uses
     * it to decide whether to record the half-clean time.
     */
    private boolean hasRemainingJunk;
    private ListView junkListView;
    /**
     * Set once the result activity has been started, so closeIfIdle does not also start the
     * back-destination activity.
     */
    private boolean resultShown;
    private long scanStartTime;
    /**
     * Set by stopScan and cleared by onScanFinished. While it is true, taps on the action button
     * are ignored, and startScan stops the jobs right after starting them.
     */
    private boolean scanStopped;
    /**
     * The selected total captured when the clean starts. closeIfIdle subtracts it from the scanned
     * total to store the leftover size. For example, 500 MB scanned minus 300 MB selected stores
     * 200 MB, and Math.max keeps the result at 0 or above.
     */
    private long sizeBeforeClean;
    /**
     * The clean queue. Its head is the item currently being cleaned, and it is removed only when
     * that item's end callback arrives. JunkListAdapter shows this list, so the list shrinks as
     * items finish.
     */
    private List<ItemNode<JunkListModel>> itemsToClean = new ArrayList();
    /**
     * True from startScan until stopScan or onScanFinished. Replaying a cached scan never sets it.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Set only when stopScan interrupts a running scan. After that the clean is never counted as
     * full, and onScanFinished does not jump to the result when nothing was found.
     */
    private AtomicBoolean scanAborted = new AtomicBoolean(false);
    /**
     * Total size found by the scan. It is copied from the manager in onJunkDataUpdate, and
     * populateFromCache also sums it from the section sizes.
     */
    private AtomicLong scannedTotalSize = new AtomicLong(0);
    /**
     * Maps each section key from 1 to 5 to its ListView. Both this array and sections are sorted
     * by key and hold the same keys, so index i refers to the same section in both; onScanFinished
     * relies on this.
     */
    private SparseArray<ListView> sectionListViews = new SparseArray();
    /**
     * One SectionData for each key from 1 to 5 is created up front, so sections.get(key) returns
     * an entry for every key used in this class.
     */
    private SparseArray<SectionData> sections = new SparseArray<SectionData>() {
        {
            put(1, new SectionData());
            put(2, new SectionData());
            put(3, new SectionData());
            put(4, new SectionData());
            put(5, new SectionData());
        }
    };
    /**
     * String resource for each section's header title, keyed like sections.
     */
    private SparseArray<Integer> sectionTitles = new SparseArray<Integer>() {
        {
            put(1, Integer.valueOf(R.string.section_cache));
            put(2, Integer.valueOf(R.string.section_apk));
            put(3, Integer.valueOf(R.string.section_residual));
            put(4, Integer.valueOf(R.string.section_ad));
            put(5, Integer.valueOf(R.string.section_memory));
        }
    };
    /**
     * Starts at 50 and is raised by onSucScanOnePath only while below 95, so it stays between 50
     * and 95. This keeps 100 minus the value at 5 or more where onScanFinished divides by it.
     */
    private AtomicInteger progressPercent = new AtomicInteger(50);
    /**
     * Stays 0 until the first scanned-path callback; after that it holds the time of the last
     * progress step.
     */
    private AtomicLong lastProgressTime = new AtomicLong(0);
    /**
     * Size of the queue at the moment the clean starts.
     */
    private int initialItemCount = 0;
    /**
     * Stays -1 until updateTotalSize runs, and is sent as "intent_data" to the result activity. On
     * the early exit in onCreate it is still -1.
     */
    private long totalJunkSize = -1;
    /**
     * Set by updateTotalSize and lowered by cleanNext as each item is sent. The action button is
     * enabled only while it is above 0.
     */
    private long totalSelectedSize = 0;

    /**
     * Lists the clean queue during a clean, one row per queued node, with no checkbox handling.
     */
    private class JunkListAdapter extends BaseAdapter {
        private JunkListAdapter() {
        }

        @Override
        public int getCount() {
            return JunkCleanActivity.this.itemsToClean.size();
        }

        @Override
        public Object getItem(int position) {
            return JunkCleanActivity.this.itemsToClean.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item, null);
                FontUtils.setFontTypes(convertView, new int[]{R.id.tv_title});
            }
            JunkListModel junkListModel = (JunkListModel) ((ItemNode) getItem(position)).getContent();
            // Nodes of junk type 10 get the fixed ad icon and their stored appName. All other
            // nodes have their name and icon looked up from packageName.
            if (junkListModel.mJunkType == 10) {
                ((ImageView) ViewFinder.get(convertView, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_ad);
                ((TextView) ViewFinder.get(convertView, R.id.tv_title)).setText(junkListModel.appName);
            } else {
                ((ImageView) ViewFinder.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(junkListModel.packageName));
                ((TextView) ViewFinder.get(convertView, R.id.tv_title)).setText(PackageUtils.getNameByPackage(junkListModel.packageName));
            }
            ((TextView) ViewFinder.get(convertView, R.id.tv_junk_size)).setText(NumberFormatUtil.formatFileSize(JunkCleanActivity.this, junkListModel.size, true, "0B"));
            return convertView;
        }
    }

    /**
     * Rows of one section, shown below that section's header. collapsed starts true, so every
     * section shows only its header until toggleSectionExpanded flips it.
     */
    private class SectionAdapter extends BaseAdapter {
        protected boolean collapsed = true;
        protected int sectionKey;

        public SectionAdapter(int sectionKey) {
            this.sectionKey = sectionKey;
        }

        @Override
        public int getCount() {
            if (this.sectionKey == 5) {
                List<ItemNode<JunkListModel>> list = JunkCleanActivity.this.sections.get(this.sectionKey).items;
                // A collapsed section shows no rows. Section 5
                // lists the per-app entries inside the memoryJunkList of its single node, not the
                // nodes themselves. An empty section 5 gives 0.
                return this.collapsed ? 0 : list.size() == 0 ? 0 : list.get(0).getContent().memoryJunkList.size();
            }
            // Expanded, a section shows one row per node.
            return !this.collapsed ? JunkCleanActivity.this.sections.get(this.sectionKey).items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // In section 5 the position indexes the per-app memoryJunkList of the section's single
            // node, matching the count from getCount.
            if (this.sectionKey == 5) {
                return JunkCleanActivity.this.sections.get(this.sectionKey).items.get(0).getContent().memoryJunkList.get(position);
            }
            return JunkCleanActivity.this.sections.get(this.sectionKey).items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The checkbox listener is attached once, when the row view is created. It reads the
            // row position from the checkbox tag, which is reset on every bind at the end of
            // getView, so a recycled view always acts on the row it currently shows.
            if (convertView == null) {
                convertView = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item, null);
                FontUtils.setFontTypes(convertView, new int[]{R.id.tv_title});
                ((TriCheckBox) ViewFinder.get(convertView, R.id.cb_junk_item_selector)).setListener(new TriCheckBox.OnStatusChangedListener() {
                    @Override
                    public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus) {
                        boolean selected = false;
                        int index = ((Integer) checkBox.getTag()).intValue();
                        // Section 5 rows change hasSelect on a per-app entry; other sections
                        // change the node's check status. Any status other than checked counts as
                        // unselected.
                        if (SectionAdapter.this.sectionKey == 5) {
                            JunkRunningAppInfo appInfo = (JunkRunningAppInfo) SectionAdapter.this.getItem(index);
                            if (newStatus == TriCheckBox.STATUS_CHECKED) {
                                selected = true;
                            }
                            appInfo.hasSelect = selected;
                        } else {
                            ItemNode<JunkListModel> node = (ItemNode) SectionAdapter.this.getItem(index);
                            if (newStatus == TriCheckBox.STATUS_CHECKED) {
                                selected = true;
                            }
                            node.setCheckStatus(selected);
                        }
                        // Recomputes the section's tri-state and the selected total after every
                        // single row change.
                        JunkCleanActivity.this.refreshSectionState(SectionAdapter.this.sectionKey);
                    }
                });
            }
            if (this.sectionKey == 5) {
                JunkRunningAppInfo info = (JunkRunningAppInfo) getItem(position);
                ((TextView) ViewFinder.get(convertView, R.id.tv_title)).setText(PackageUtils.getNameByPackage(info.packageName, true));
                ((ImageView) ViewFinder.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(info.packageName, true));
                ((TextView) ViewFinder.get(convertView, R.id.tv_junk_size)).setText(NumberFormatUtil.formatFileSize(JunkCleanActivity.this, info.memorySize, true, "0B"));
                ((TriCheckBox) ViewFinder.get(convertView, R.id.cb_junk_item_selector)).setCheckStatus(info.hasSelect ? TriCheckBox.STATUS_CHECKED : TriCheckBox.STATUS_UNCHECKED);
            } else {
                ItemNode<JunkListModel> node = (ItemNode) getItem(position);
                JunkListModel junkListModel = node.getContent();
                ((TextView) ViewFinder.get(convertView, R.id.tv_title)).setText(junkListModel.appName);
                ((TextView) ViewFinder.get(convertView, R.id.tv_junk_size)).setText(NumberFormatUtil.formatFileSize(JunkCleanActivity.this, junkListModel.size, true, "0B"));
                // Sections 4 and 3 use fixed drawables; every other section uses the package icon.
                if (this.sectionKey == 4) {
                    ((ImageView) ViewFinder.get(convertView, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_ad);
                } else if (this.sectionKey == 3) {
                    ((ImageView) ViewFinder.get(convertView, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_record);
                } else {
                    ((ImageView) ViewFinder.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(junkListModel.packageName, true));
                }
                ((TriCheckBox) ViewFinder.get(convertView, R.id.cb_junk_item_selector)).setCheckStatus(node.checkStatus ? TriCheckBox.STATUS_CHECKED : TriCheckBox.STATUS_UNCHECKED);
            }
            ((TriCheckBox) ViewFinder.get(convertView, R.id.cb_junk_item_selector)).setTag(Integer.valueOf(position));
            return convertView;
        }
    }

    /**
     * Per-section copy of the manager's data. The items list is replaced as a whole by lists
     * fetched from JunkScanManager, not edited in place.
     */
    private class SectionData {
        public List<ItemNode<JunkListModel>> items;
        public long size;
        // Check state of the section: 1 = all selected, 2 = partly selected, 3 = none selected
        public int state;

        private SectionData() {
            // Starting in state 1 means updateTotalSize counts a section's full size until its
            // checks change.
            this.state = 1;
            this.items = new ArrayList();
        }
    }

    /**
     * Items queued while a cached scan is replayed; scanPathTask drops one from the head on each
     * tick.
     */
    public List<ItemNode<JunkListModel>> scanPathItems = new ArrayList();
    /**
     * Scheduled every 100 ms by showScanPath(true). Each tick posts to the UI thread to remove one
     * item, and the task unschedules itself once the list is empty. For example, 30 queued items
     * are gone after about three seconds.
     */
    Runnable scanPathTask = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (JunkCleanActivity.this.scanPathItems.size() == 0) {
                        TaskScheduler.removeScheduledTask(JunkCleanActivity.this.scanPathTask);
                    } else {
                        JunkCleanActivity.this.scanPathItems.remove(0);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        // Skips the scan when a full clean happened within the last 7,200,000 ms (two hours), or
        // when a partial clean happened within that time and the last prescan found zero junk. For
        // example, a full clean 90 minutes ago leads straight to the result screen.
        if (System.currentTimeMillis() - Prefs.getLong("last_junk_clean", 0) < 7200000 || (System.currentTimeMillis() - Prefs.getLong("last_half_junk_clean", 0) < 7200000 && JunkPreScanManager.getInstance().getLastPreScanJunkSize() == 0)) {
            Intent intent = IntentUtil.createActivityStartIntent(this, JunkCleanResultActivity.class);
            // totalJunkSize has not been computed on this path, so it still holds -1.
            intent.putExtra("intent_data", this.totalJunkSize);
            intent.putExtra("back_to_main", shouldBackToMain());
            startActivity(intent);
            this.resultShown = true;
            // With an empty queue and no scan running, closeIfIdle finishes the activity. Because
            // resultShown is already true, it does not start the back destination.
            closeIfIdle();
            return;
        }
        // Views must exist before loadOrStartScan, because both the cache replay and the scan
        // callbacks update sectionListViews.
        setContentView(R.layout.activity_junk_clean);
        initAdsBanner();
        initViews();
        loadOrStartScan();
    }

    public void initAdsBanner() {
        ((AdView) findViewById(R.id.bannerAdView)).loadAd(new AdRequest.Builder().build());
    }

    /**
     * The analytics event is logged only while a scan runs. closeIfIdle does nothing while the
     * clean queue is non-empty, so Back does not close the screen during a clean.
     */
    @Override
    public void onBackPressed() {
        if (this.scanning.get()) {
            Analytics.logEvent("垃圾清理点击back键次数");
        }
        // Posts an exit event with the flag true and the feature id taken from the launching
        // intent.
        EventBus.getDefault().post(new FeatureExitEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        closeIfIdle();
    }

    @Override
    protected void onDestroy() {
        // Ends the scan and clean timed events if they are still open, so they are closed even
        // when the activity leaves early.
        if (this.scanStartTime != 0) {
            Analytics.endTimedEvent("垃圾清理扫描时间");
            this.scanStartTime = 0;
        }
        if (this.cleanStartTime != 0) {
            Analytics.endTimedEvent("垃圾清理清理时间");
            this.cleanStartTime = 0;
        }
        // Unschedules the path ticker so it stops removing items after the activity is gone.
        TaskScheduler.removeScheduledTask(this.scanPathTask);
        JunkCleanApi.getInstance(this).close();
        active = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_action:
                // After a stop, taps are ignored until onScanFinished clears scanStopped. While
                // scanning, the button stops the scan; otherwise it starts the clean.
                if (!this.scanStopped) {
                    if (!this.scanning.get()) {
                        startClean();
                        return;
                    } else {
                        Analytics.logEvent("垃圾清理点击stop键次数");
                        stopScan();
                        return;
                    }
                } else {
                    return;
                }
            case R.id.layout_list_view_header:
                // The header's tag holds its section key, which initViews sets.
                toggleSectionExpanded(((Integer) view.getTag()).intValue());
                return;
            default:
                return;
        }
    }

    /**
     * Acts only when the clean queue is empty. It always stops the scan, but it finishes the
     * activity only when no scan was running or the manager found no junk. So pressing Back during
     * a scan that has found junk stops the scan and keeps the results on screen.
     */
    private void closeIfIdle() {
        if (this.itemsToClean.size() <= 0) {
            boolean finish = !this.scanning.get() ||
                    JunkScanManager.getInstance(this).getTotalJunkSize() <= 0;
            stopScan();
            if (finish) {
                // The back destination is started only when no result screen was opened,
                // MainActivity is not active and shouldBackToMain allows it.
                if (!(this.resultShown || MainActivity.isActive || !shouldBackToMain())) {
                    startActivity(HotDotHelper.getBackDestIntent(this));
                }
                // After a stopped scan or a started clean, the manager's cache is rewritten to
                // hold only what the user left unselected.
                if (this.scanAborted.get() || this.cleanStarted) {
                    saveUnselectedSections();
                }
                finish();
                // Stores how much junk remains after this visit, never below 0.
                JunkPreScanManager.getInstance().setLastPreScanJunkSize(Math.max(0, this.scannedTotalSize.get() - this.sizeBeforeClean));
            }
        }
    }

    /**
     * Starts the scan timer in both cases. With a valid cache, the section data comes from the
     * manager and is replayed without scanning; otherwise a fresh scan starts.
     */
    private void loadOrStartScan() {
        JunkScanManager jsm = JunkScanManager.getInstance(this);
        this.scanStartTime = System.currentTimeMillis();
        Analytics.logEvent("垃圾清理扫描时间", true);
        if (jsm.hasValidCache()) {
            for (int i = 0; i < this.sections.size(); i++) {
                this.sections.valueAt(i).items = jsm.getSectionJunkData(this.sections.keyAt(i));
                this.sections.valueAt(i).size = jsm.getSectionJunkSize(this.sections.keyAt(i));
            }
            populateFromCache();
            return;
        }
        startScan();
    }

    private void applyFonts() {
        FontUtils.setFontTypes(getWindow().getDecorView(), new int[]{R.id.tv_junk_total_size_unit, R.id.btn_action});
    }

    /**
     * For each section, the header view is added and then the adapter is set. The ListView then
     * wraps the adapter in a HeaderViewListAdapter, which getSectionAdapter unwraps. The headers
     * start unclickable with the arrow hidden until updateSectionView finds junk.
     */
    private void initViews() {
        setPageTitle(R.string.page_junk_clean);
        this.sectionListViews.append(1, findViewById(ListView.class, R.id.lv_cache_junk));
        this.sectionListViews.append(2, findViewById(ListView.class, R.id.lv_apk_junk));
        this.sectionListViews.append(3, findViewById(ListView.class, R.id.lv_residual_junk));
        this.sectionListViews.append(4, findViewById(ListView.class, R.id.lv_ad_junk));
        this.sectionListViews.append(5, findViewById(ListView.class, R.id.lv_memory_junk));
        this.junkListView = findViewById(ListView.class, R.id.lv_junk_to_clean);
        this.junkListView.setAdapter(new JunkListAdapter());
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < this.sectionListViews.size(); i++) {
            View headerView = inflater.inflate(R.layout.layout_section_header_view, sectionListViews.valueAt(i), false);
            // The section key is stored on both the header and its checkbox, so onClick and
            // onSectionCheckChanged know which section was touched.
            headerView.setTag(Integer.valueOf(sectionListViews.keyAt(i)));
            headerView.setOnClickListener(this);
            headerView.findViewById(R.id.iv_expand_status).setVisibility(View.INVISIBLE);
            headerView.findViewById(R.id.check_junk_section).setTag(Integer.valueOf(sectionListViews.keyAt(i)));
            TriCheckBox checkBox = (TriCheckBox) headerView.findViewById(R.id.check_junk_section);
            checkBox.setTag(Integer.valueOf(this.sectionListViews.keyAt(i)));
            checkBox.setListener(new TriCheckBox.OnStatusChangedListener() {
                @Override
                public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus) {
                    JunkCleanActivity.this.onSectionCheckChanged(((Integer) checkBox.getTag()).intValue(), newStatus == TriCheckBox.STATUS_CHECKED);
                }
            });
            headerView.setClickable(false);
            ((TextView) headerView.findViewById(R.id.tv_title)).setText(this.sectionTitles.get(this.sectionListViews.keyAt(i)).intValue());
            ((TextView) headerView.findViewById(R.id.tv_title)).setGravity(Gravity.LEFT);
            this.sectionListViews.valueAt(i).addHeaderView(headerView);
            this.sectionListViews.valueAt(i).setAdapter(new SectionAdapter(this.sectionListViews.keyAt(i)));
            FontUtils.setFontTypes(headerView, new int[]{R.id.tv_title, R.id.tv_junk_size});
        }
        findViewById(R.id.btn_action).setOnClickListener(this);
        applyFonts();
    }

    /**
     * Replays a cached scan. For each section it adds the cached size, posts onJunkDataUpdate with
     * the manager's current version so the version check passes, queues the items for the path
     * ticker, and recomputes the check state and total. One second later, onScanFinished performs
     * the same wrap-up as a real scan.
     */
    private void populateFromCache() {
        this.scanPathItems.clear();
        for (int i = 0; i < this.sections.size(); i++) {
            this.scannedTotalSize.set(this.scannedTotalSize.get() + this.sections.valueAt(i).size);
            // Copied to a final local so the posted Runnable can read the key later.
            final int index = i;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JunkCleanActivity.this.onJunkDataUpdate(JunkScanManager.getInstance(JunkCleanActivity.this).getScanVersion(), JunkCleanActivity.this.sections.keyAt(index));
                }
            });
            this.scanPathItems.addAll(JunkScanManager.getInstance(this).getSectionJunkData(this.sections.keyAt(i)));
            updateSectionCheckState(this.sections.keyAt(i));
            updateTotalSize();
        }
        showScanPath(true);
        TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
            @Override
            public void run() {
                JunkCleanActivity.this.onScanFinished();
            }
        });
    }

    private void startScan() {
        // The flag is set before the scan starts, so it is already true when the first callbacks
        // arrive.
        this.scanning.set(true);
        JunkScanManager.getInstance(this).startScan(29, this);
        // If a stop was requested before this point, the new scan's jobs are stopped on the UI
        // thread right after it starts.
        if (this.scanStopped) {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JunkScanManager.getInstance(JunkCleanActivity.this).stopAllJob();
                    Logger.debug("JunkCleanActivity", "stop allJob");
                }
            });
        }
    }

    /**
     * Always marks the scan as stopped, but scanAborted is set only when a scan was actually
     * running.
     */
    private void stopScan() {
        this.scanStopped = true;
        if (this.scanning.get()) {
            JunkScanManager.getInstance(this).stopAllJob();
            this.scanAborted.set(true);
        }
        this.scanning.set(false);
    }

    private void startClean() {
        this.cleanStarted = true;
        // Captured before cleanNext starts lowering totalSelectedSize.
        this.sizeBeforeClean = this.totalSelectedSize;
        findViewById(R.id.btn_action).setEnabled(false);
        // Swaps the section lists for the queue list, which JunkListAdapter fills from
        // itemsToClean.
        findViewById(R.id.layout_section_container).setVisibility(View.GONE);
        findViewById(R.id.lv_junk_to_clean).setVisibility(View.VISIBLE);
        collectSelectedItems();
        ((JunkListAdapter) this.junkListView.getAdapter()).notifyDataSetChanged();
        this.initialItemCount = this.itemsToClean.size();
        this.cleanStartTime = System.currentTimeMillis();
        Analytics.logEvent("垃圾清理清理时间", true);
        cleanNext();
    }

    /**
     * Builds the clean queue. Section 5 is always queued whole, as its single node, because its
     * per-app choices live inside memoryJunkList. Sections in state 1 are queued whole, state 2
     * adds only checked nodes, and state 3 adds nothing. For example, state 2 with 3 of 5 nodes
     * checked queues 3.
     */
    private void collectSelectedItems() {
        this.itemsToClean.clear();
        for (int i = 0; i < this.sections.size(); i++) {
            if (sections.keyAt(i) == 5 || this.sections.valueAt(i).state == 1) {
                this.itemsToClean.addAll(this.sections.valueAt(i).items);
            } else if (this.sections.valueAt(i).state == 2) {
                for (ItemNode<JunkListModel> node : this.sections.valueAt(i).items) {
                    if (node.checkStatus) {
                        this.itemsToClean.add(node);
                    }
                }
            }
        }
    }

    /**
     * Mirror of collectSelectedItems. It clears the manager's cache and stores, for each section,
     * what was not chosen: every item in state 3, the unchecked nodes in state 2, and an empty
     * list in state 1. Section 5 is always stored whole.
     */
    private void saveUnselectedSections() {
        JunkScanManager jsm = JunkScanManager.getInstance(this);
        jsm.clearJunkCacheInfo();
        for (int i = 0; i < this.sections.size(); i++) {
            List<ItemNode<JunkListModel>> items = new ArrayList<>();
            int sectionKey = this.sections.keyAt(i);
            if (sectionKey == 5 || this.sections.valueAt(i).state == 3) {
                items.addAll(this.sections.valueAt(i).items);
            } else if (this.sections.valueAt(i).state == 2) {
                for (ItemNode<JunkListModel> node : this.sections.valueAt(i).items) {
                    if (!node.checkStatus) {
                        items.add(node);
                    }
                }
            }
            jsm.setSectionData(sectionKey, items);
        }
    }

    /**
     * With an empty queue, it posts the wrap-up: the clean counts as full only if the scan was not
     * aborted and no section with items was left partly or wholly unselected. Otherwise it sends
     * the head node to JunkCleanManager with this activity as listener. The head stays in the
     * queue until onJunkCleanItemEnd removes it.
     */
    private void cleanNext() {
        if (this.itemsToClean.size() == 0) {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JunkCleanActivity.this.hasRemainingJunk = JunkCleanActivity.this.hasUnselectedJunk();
                    JunkCleanActivity.this.finishClean(!JunkCleanActivity.this.scanAborted.get() && !JunkCleanActivity.this.hasRemainingJunk);
                }
            });
        } else {
            ItemNode<JunkListModel> node = this.itemsToClean.get(0);
            JunkCleanManager.getInstance(this).doJunkClean(node, JunkScanManager.getInstance(this).getScanVersion(), true, this);
            // Lowers the displayed total as each item is sent, clamped at 0. For example, 120 MB
            // left with a 150 MB head shows 0 B.
            this.totalSelectedSize -= node.getContent().size;
            if (this.totalSelectedSize < 0) {
                this.totalSelectedSize = 0;
            }
            String[] strings = NumberFormatUtil.formatSizeByteToArray(this, this.totalSelectedSize, true);
            findViewById(TextView.class, R.id.tv_junk_total_size).setText(strings[0]);
            findViewById(TextView.class, R.id.tv_junk_total_size_unit).setText(strings[1]);
        }
        ((JunkListAdapter) this.junkListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Used only when the queue is empty, to decide between a full clean and one that left junk on
     * purpose.
     */
    private boolean hasUnselectedJunk() {
        boolean result = false;
        for (int i = 0; i < this.sections.size(); i++) {
            // True when any section with junk is not fully selected, meaning some junk was left
            // behind on purpose. An empty section leaves nothing behind, whatever its state.
            if (this.sections.valueAt(i).state != 1 && this.sections.valueAt(i).items.size() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A full clean records last_junk_clean; a partial clean that left junk records
     * last_half_junk_clean; in other cases neither is recorded. onCreate reads both to skip
     * rescans.
     */
    private void finishClean(boolean fullyCleaned) {
        if (fullyCleaned) {
            Prefs.setLong("last_junk_clean", System.currentTimeMillis());
        } else if (this.hasRemainingJunk) {
            Prefs.setLong("last_half_junk_clean", System.currentTimeMillis());
        }
        Intent intent = IntentUtil.createActivityStartIntent(this, JunkCleanResultActivity.class);
        intent.putExtra("intent_data", this.totalJunkSize);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        this.resultShown = true;
        EventBus.getDefault().post(new FeatureExitEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        // This finishes the activity only once the queue is empty; called from onScanFinished with
        // zero junk, the queue is empty, so the activity closes.
        closeIfIdle();
    }

    /**
     * Shared wrap-up for a finished scan, an interrupted scan and a replayed cache. It clears both
     * scan flags so the button acts as clean again, refreshes every section from the manager,
     * expands the first section that has items and recomputes the total.
     */
    private void onScanFinished() {
        if (this.scanStartTime != 0) {
            Analytics.endTimedEvent("垃圾清理扫描时间");
            this.scanStartTime = 0;
        }
        this.scanning.set(false);
        this.scanStopped = false;
        long length = 2000 / (100 - this.progressPercent.get());
        int firstNonEmptySection = -1;
        // The same index i is used in both sectionListViews and sections, which is valid because
        // both hold keys 1 to 5 in the same order.
        for (int i = 0; i < this.sectionListViews.size(); i++) {
            if (firstNonEmptySection == -1 && this.sections.valueAt(i).items.size() > 0) {
                firstNonEmptySection = this.sections.keyAt(i);
            }
            updateSectionView(this.sectionListViews.keyAt(i));
        }
        findViewById(R.id.btn_action).setEnabled(true);
        if (firstNonEmptySection != -1) {
            toggleSectionExpanded(firstNonEmptySection);
        }
        // When nothing was found and the user did not stop the scan, it goes straight to the
        // result screen.
        if (this.scannedTotalSize.get() == 0 && !this.scanAborted.get()) {
            finishClean(false);
        }
        showScanPath(false);
        updateTotalSize();
    }

    /**
     * Hides the header spinner and pulls the section's items and size from the manager. An empty
     * section keeps its header unclickable and its checkbox hidden. A section with junk gets a
     * clickable header and the arrow in its collapsed position at 0 degrees.
     */
    private void updateSectionView(int section) {
        ListView listView = this.sectionListViews.get(section);
        View v = listView.findViewById(R.id.pb_scanning);
        v.setVisibility(View.INVISIBLE);
        this.sections.get(section).items = JunkScanManager.getInstance(this).getSectionJunkData(section);
        this.sections.get(section).size = JunkScanManager.getInstance(this).getSectionJunkSize(section);
        if (this.sections.get(section).size <= 0) {
            listView.findViewById(R.id.layout_list_view_header).setClickable(false);
            listView.findViewById(R.id.check_junk_section).setVisibility(View.INVISIBLE);
            return;
        }
        listView.findViewById(R.id.layout_list_view_header).setClickable(true);
        listView.findViewById(R.id.check_junk_section).setVisibility(View.VISIBLE);
        listView.findViewById(R.id.iv_expand_status).setVisibility(View.VISIBLE);
        listView.findViewById(R.id.iv_expand_status).setRotation(0.0f);
    }

    private SectionAdapter getSectionAdapter(int section) {
        // Unwraps the adapter, because addHeaderView in initViews makes the ListView wrap the
        // SectionAdapter.
        return (SectionAdapter) ((HeaderViewListAdapter) this.sectionListViews.get(section).getAdapter()).getWrappedAdapter();
    }

    private void toggleSectionExpanded(int section) {
        SectionAdapter adapter = getSectionAdapter(section);
        adapter.collapsed = !adapter.collapsed;
        adapter.notifyDataSetChanged();
        // The arrow turns to 180 degrees when expanded and back to 0 when collapsed.
        this.sectionListViews.get(section).findViewById(R.id.iv_expand_status).setRotation(adapter.collapsed ? 0.0f : 180.0f);
    }

    /**
     * The header checkbox only sets state 1 or 3; the partial state 2 comes only from
     * updateSectionCheckState.
     */
    private void setSectionSelection(int section, boolean select) {
        // The section state follows the item checks at once. While a scan runs, the total (shown
        // on the stop button) waits for onScanFinished.
        this.sections.get(section).state = select ? 1 : 3;
        if (!this.scanning.get()) {
            updateTotalSize();
        }
    }

    private void onSectionCheckChanged(int section, boolean isChecked) {
        // Item checks change first, then the state, so the refreshed rows and the total agree.
        setSectionItemsChecked(section, isChecked);
        setSectionSelection(section, isChecked);
    }

    /**
     * The path taken by a row checkbox: the header's tri-state is derived from the items, then the
     * total is recomputed.
     */
    private void refreshSectionState(int section) {
        updateSectionCheckState(section);
        updateTotalSize();
    }

    /**
     * Called by updateTotalSize only for sections in state 2. Section 5 sums the memory of its
     * selected per-app entries; other sections sum the sizes of their checked nodes. For example,
     * nodes of 10, 20 and 30 MB with the first and last checked give 40 MB.
     */
    private long calcSectionSize(int section) {
        long size = 0;
        if (section == 5) {
            for (JunkRunningAppInfo memInfo : this.sections.get(section).items.get(0).getContent().memoryJunkList) {
                if (memInfo.hasSelect) {
                    size += memInfo.memorySize;
                }
            }
        } else {
            for (ItemNode<JunkListModel> node : this.sections.get(section).items) {
                if (node.checkStatus) {
                    size += node.getContent().size;
                }
            }
        }
        return size;
    }

    /**
     * State 1 adds the full section size, state 2 adds only the checked sizes, and state 3 adds
     * nothing. For example, a 100 MB state 1 section, a state 2 section with 20 MB checked and a
     * state 3 section give 120 MB. Both totals are overwritten here, so any reduction made in
     * cleanNext lasts until the next call.
     */
    private void updateTotalSize() {
        long totalSize = 0;
        for (int i = 0; i < this.sections.size(); i++) {
            SectionData sectionData = this.sections.valueAt(i);
            switch (sectionData.state) {
                case 1:
                    totalSize += this.sections.valueAt(i).size;
                    break;
                case 2:
                    totalSize += calcSectionSize(this.sections.keyAt(i));
                    break;
            }
        }
        String totalSizeText = NumberFormatUtil.formatFileSize(this, totalSize, true, "0B");
        findViewById(Button.class, R.id.btn_action).setText(String.format(getString(R.string.junk_to_clean), new Object[]{totalSizeText}));
        this.totalJunkSize = totalSize;
        this.totalSelectedSize = totalSize;
        findViewById(Button.class, R.id.btn_action).setEnabled(this.totalSelectedSize > 0);
    }

    /**
     * In section 5 it flips hasSelect on every per-app entry; a null list returns before the
     * adapter is notified.
     */
    private void setSectionItemsChecked(int section, boolean selected) {
        List<ItemNode<JunkListModel>> items = this.sections.get(section).items;
        if (section == 5) {
            List<JunkRunningAppInfo> memInfoList = items.get(0).getContent().memoryJunkList;
            if (memInfoList == null) {
                return;
            }
            for (JunkRunningAppInfo memInfo : memInfoList) {
                memInfo.hasSelect = selected;
            }
        } else {
            for (ItemNode<JunkListModel> node : items) {
                node.setCheckStatus(selected);
            }
        }
        getSectionAdapter(section).notifyDataSetChanged();
    }

    /**
     * Counts the checked entries: none gives 3, some gives 2, all gives 1. A non-memory section
     * with no items has a count of 0 and gets 3. The state number is stored and also passed
     * straight to the header checkbox.
     */
    private void updateSectionCheckState(int section) {
        int selectedCount = 0;
        int checkState = 3;
        List<ItemNode<JunkListModel>> items = this.sections.get(section).items;
        if (section == 5) {
            // An empty section 5 (no node) or a null per-app list leaves the stored state as it
            // was.
            List<JunkRunningAppInfo> memInfoList = items.size() == 0 ? null : items.get(0).getContent().memoryJunkList;
            if (memInfoList == null) {
                return;
            }
            for (JunkRunningAppInfo memInfo : memInfoList) {
                if (memInfo.hasSelect) {
                    selectedCount++;
                }
            }
            if (selectedCount <= 0) {
                checkState = 3;
            } else if (selectedCount < memInfoList.size()) {
                checkState = 2;
            } else {
                checkState = 1;
            }
        } else {
            for (ItemNode<JunkListModel> node : items) {
                if (node.checkStatus) {
                    selectedCount++;
                }
            }
            if (selectedCount > 0) {
                if (selectedCount < items.size()) {
                    checkState = 2;
                } else {
                    checkState = 1;
                }
            }
        }
        this.sections.get(section).state = checkState;
        ((TriCheckBox) this.sectionListViews.get(section).findViewById(R.id.layout_list_view_header).findViewById(R.id.check_junk_section)).setCheckStatus(checkState);
    }

    @Override
    public void onJunkDeletePath(int scanVersion, String path) {
        if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
        }
    }

    /**
     * Only callbacks for the current scan version count. Removing the head and calling cleanNext
     * drives the queue forward one item at a time.
     */
    @Override
    public void onJunkCleanItemEnd(int scanVersion) {
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            if (this.itemsToClean.size() > 0) {
                this.itemsToClean.remove(0);
            }
            Logger.debug("JunkCleanActivity", "clean item finish");
            cleanNext();
        }
    }

    @Override
    public void onScanStart(int scanVersion) {
    }

    /**
     * The first call only records the time. After that, a call more than 111 ms after the last
     * step raises the percent by one while it is below 95. For example, calls 200 ms apart raise
     * it by one each time until it reaches 95.
     */
    @Override
    public void onSucScanOnePath(int scanVersion, String path) {
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            long time = System.currentTimeMillis();
            if (this.lastProgressTime.get() == 0) {
                this.lastProgressTime.set(time);
            } else if (time - this.lastProgressTime.get() > 111 && this.progressPercent.get() < 95) {
                this.progressPercent.getAndIncrement();
                this.lastProgressTime.set(time);
            }
            Logger.debug("JunkCleanActivity", "scan path finish");
        }
    }

    /**
     * Refreshes the header size text, takes new copies of the section's items and size, redraws
     * the rows, and shows the manager's overall total split into number and unit.
     */
    @Override
    public void onJunkDataUpdate(int scanVersion, int section) {
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            ((TextView) this.sectionListViews.get(section).findViewById(R.id.tv_junk_size)).setText(NumberFormatUtil.formatFileSize(this, JunkScanManager.getInstance(this).getSectionJunkSize(section), true, "0B"));
            this.sections.get(section).items = JunkScanManager.getInstance(this).getSectionJunkData(section);
            this.sections.get(section).size = JunkScanManager.getInstance(this).getSectionJunkSize(section);
            getSectionAdapter(section).notifyDataSetChanged();
            this.scannedTotalSize.set(JunkScanManager.getInstance(this).getTotalJunkSize());
            String[] strings = NumberFormatUtil.formatSizeByteToArray(this, this.scannedTotalSize.get(), true);
            findViewById(TextView.class, R.id.tv_junk_total_size).setText(strings[0]);
            findViewById(TextView.class, R.id.tv_junk_total_size_unit).setText(strings[1]);
            Logger.debug("JunkCleanActivity", "section data change");
        }
    }

    /**
     * Each finished section gets its header set up as soon as it ends, before the whole scan
     * completes.
     */
    @Override
    public void onScanSectionEnd(int scanVersion, int section) {
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            updateSectionView(section);
            Logger.debug("JunkCleanActivity", "scan section finish");
        }
    }

    @Override
    public void onScanEnd(int scanVersion) {
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            Logger.debug("JunkCleanActivity", "scan end");
            onScanFinished();
        }
    }

    @Override
    public void onScanInterrupted(int scanVersion) {
        // A stopped scan ends here instead of in onScanEnd, so the same wrap-up re-enables the
        // button.
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            onScanFinished();
        }
    }

    /**
     * True starts the 100 ms path ticker with no delay; false unschedules it and empties the
     * queue. Any exception is printed and not passed on to the caller.
     */
    public void showScanPath(boolean showScanPath) {
        try {
            if (showScanPath) {
                TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 100, this.scanPathTask);
            } else {
                TaskScheduler.removeScheduledTask(this.scanPathTask);
                this.scanPathItems.clear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

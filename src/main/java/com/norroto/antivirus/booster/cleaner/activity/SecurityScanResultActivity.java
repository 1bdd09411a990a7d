/*
 * Shows the problems found by a security scan in two collapsible lists, one for viruses and one
 * for malware, and uninstalls the checked ones one after another. Problems come from two intent
 * extras and are split by subType into virusProblems and malwareProblems. Each item's selected
 * flag is the state shared by the list rows, the two header tri-state boxes and the fix button.
 * PackageRemovedEvent removes an uninstalled package from the lists; when none are left the page
 * moves on to the ad result page. Leaving the page saves the remaining problems through
 * SecurityProblemDao.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.model.dao.SecurityProblemDao;
import com.norroto.antivirus.booster.cleaner.model.event.PackageRemovedEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;
import com.norroto.antivirus.booster.cleaner.view.TriCheckBox;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全扫描报告页面<br>
 * <li>分开病毒和恶意软件<br>
 * <li>支持一键修复
 */
public class SecurityScanResultActivity extends LocaleBaseActivity implements OnClickListener, TriCheckBox.OnStatusChangedListener {

    /**
     * Each header holds a tv_title label, a cb_selector TriCheckBox for select-all and an
     * iv_expand_status arrow; clicking the header itself toggles its list.
     */
    private LinearLayout virusHeader;
    private LinearLayout malwareHeader;
    private ListView virusListView;
    private ListView malwareListView;
    private TextView oneTapFixButton;

    /**
     * The adapters hold the same list objects as the fields below, so edits to those lists appear
     * after notifyDataSetChanged.
     */
    private SecurityProblemAdapter virusAdapter;
    private SecurityProblemAdapter malwareAdapter;

    /**
     * Sum of problems loaded from both extras, minus one per removed package. For example 2
     * scanned plus 1 unhandled gives 3, and it reaching zero sends the user to the result page.
     */
    private int totalProblemCount;
    private List<SecurityProblemInfo> virusProblems = new ArrayList<SecurityProblemInfo>();
    private List<SecurityProblemInfo> malwareProblems = new ArrayList<SecurityProblemInfo>();

    /**
     * When false, refreshUi hides the list even if it has items.
     */
    private boolean virusExpanded = true;
    private boolean malwareExpanded = true;

    @Override
    protected void logActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadScanResult must run before initViews. initViews reads virusProblems to set
        // the malware header and wraps both lists in adapters.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_scan_result);

        // 初始化变量
        loadScanResult();

        initViews();
        bindListeners();
        refreshUi();
        // Paired with unregister in onDestroy; while registered, onEventMainThread receives
        // PackageRemovedEvent.
        EventBus.getDefault().register(this);
        HotDotHelper.resetHotDotInfo(16);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // currentIndex is -1 unless a one-tap fix is running, so the onResume right after onCreate
        // does nothing. Returning from the uninstall screen moves on to the next selected problem.
        if (currentIndex != -1) {
            fixNextProblem();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back saves the problems and may open the back destination instead of just closing.
        exitPage(false);
    }

    /** 初始化视图和列表适配器 */
    private void initViews() {
        virusHeader = findViewById(LinearLayout.class, R.id.layout_virus_header);
        malwareHeader = findViewById(LinearLayout.class, R.id.layout_malware_header);
        virusListView = findViewById(ListView.class, R.id.lv_virus);
        malwareListView = findViewById(ListView.class, R.id.lv_malware);
        oneTapFixButton = findViewById(TextView.class, R.id.tv_one_tap_fix);

        // 如只有恶意软件，则全选
        ((TextView) malwareHeader.findViewById(R.id.tv_title)).setText(R.string.malware);
        ((TriCheckBox) malwareHeader.findViewById(R.id.cb_selector)).setCheckStatus(virusProblems.size() > 0 ? TriCheckBox.STATUS_UNCHECKED : TriCheckBox.STATUS_CHECKED);

        // The malware header box set above starts checked only when there are no virus problems,
        // matching selectMalwareIfNoVirus. The virus header box is not set here.
        virusAdapter = new SecurityProblemAdapter(virusProblems);
        malwareAdapter = new SecurityProblemAdapter(malwareProblems);
        virusListView.setAdapter(virusAdapter);
        malwareListView.setAdapter(malwareAdapter);

        findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtil.getColor(R.color.color_FFE54646));
        setPageTitle(R.string.result_page_security);
        FontUtils.setFontType((TextView) virusHeader.findViewById(R.id.tv_title));
        FontUtils.setFontType((TextView) malwareHeader.findViewById(R.id.tv_title));
    }

    /** 为View绑定事件 */
    private void bindListeners() {
        // Header clicks toggle expansion in onClick; the header check boxes report to
        // onStatusChanged.
        virusHeader.setOnClickListener(this);
        malwareHeader.setOnClickListener(this);
        oneTapFixButton.setOnClickListener(this);
        ((TriCheckBox) virusHeader.findViewById(R.id.cb_selector)).setListener(this);
        ((TriCheckBox) malwareHeader.findViewById(R.id.cb_selector)).setListener(this);
    }

    /**
     * selectMalwareIfNoVirus has to run last because it needs both lists fully filled.
     */
    private void loadScanResult() {
        loadScanResultFromIntent();
        loadUnhandledProblems();
        selectMalwareIfNoVirus();
    }

    @SuppressWarnings("unchecked")
    private void loadScanResultFromIntent() {
        // A null extra means no scan results, so nothing is added and the count stays 0.
        List<ScanResult> result = (ArrayList<ScanResult>) getIntent().getSerializableExtra("scan_result");
        if (result != null) {
            for (ScanResult scanResult : result) {
                // Only virus and spite-app results carry a problem list; the five safe or WiFi
                // actions are skipped, and any other action is logged as an error and skipped.
                switch (scanResult.actionType) {
                    case ACTION_VIRUS:
                    case ACTION_SPITE_APP:
                        if (scanResult.payload != null) {
                            List<SecurityProblemInfo> problems = (List<SecurityProblemInfo>) scanResult.payload;
                            for (SecurityProblemInfo info : problems) {
                                // Here subType 5 goes to malware unchecked, and every other
                                // subType goes to viruses checked. Each one adds 1 to
                                // totalProblemCount.
                                if (5 == info.subType) {
                                    info.selected = false;
                                    malwareProblems.add(info);
                                } else {
                                    info.selected = true;
                                    virusProblems.add(info);
                                }
                                totalProblemCount++;
                            }
                        }
                        break;
                    case ACTION_ROOT_SAFE:
                    case ACTION_DNS_SAFE:
                    case ACTION_ARP_SAFE:
                    case ACTION_SSL_SAFE:
                    case ACTION_WIFI_ENCRYPT:
                        break;
                    default:
                        Logger.error(new Exception("unhandled Action Result" + scanResult.actionType));
                        break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void loadUnhandledProblems() {
        // In this extra only subType 0 goes to viruses and is checked; every other subType goes to
        // malware with its selected flag as received. The whole list size is added to the count.
        List<SecurityProblemInfo> unHandleList = (List<SecurityProblemInfo>) getIntent().getSerializableExtra("unHandle_problem");
        if (unHandleList != null) {
            for (SecurityProblemInfo info : unHandleList) {
                if (info.subType == 0) {
                    info.selected = true;
                    virusProblems.add(info);
                } else {
                    malwareProblems.add(info);
                }
            }
            totalProblemCount += unHandleList.size();
        }
    }

    /**
     * For example 0 viruses and 2 malware items: both get selected, so the button reads with "
     * (2)".
     */
    private void selectMalwareIfNoVirus() {
        if (virusProblems.size() == 0) {
            for (SecurityProblemInfo info : malwareProblems) {
                info.selected = true;
            }
        }
    }

    /**
     * selectedProblems is the batch frozen when one-tap fix starts, and currentIndex is the
     * position reached in it, -1 meaning no fix is running.
     */
    private List<SecurityProblemInfo> selectedProblems = new ArrayList<SecurityProblemInfo>();
    private int currentIndex = -1;

    /**
     * Builds a new list each call, viruses first, then malware, which also sets the order the fix
     * walks through.
     */
    private List<SecurityProblemInfo> collectSelectedProblems() {
        List<SecurityProblemInfo> selected = new ArrayList<SecurityProblemInfo>();
        List<SecurityProblemInfo> total = new ArrayList<SecurityProblemInfo>();
        total.addAll(virusProblems);
        total.addAll(malwareProblems);

        for (SecurityProblemInfo info : total) {
            if (info.selected) {
                selected.add(info);
            }
        }
        return selected;
    }

    /** 开始一键修复流程 */
    private void startOneTapFix() {
        selectedProblems = collectSelectedProblems();
        // Disabled so a second tap cannot restart the batch while uninstall screens are showing.
        oneTapFixButton.setEnabled(false);

        fixNextProblem();
    }

    /** 一次修复指定安全问题 */
    private void fixNextProblem() {
        // Incrementing first makes the first call move from -1 to index 0.
        currentIndex++;
        // 已经是最后一个
        if (currentIndex > selectedProblems.size() - 1) {
            // Past the end, for example index 2 with 2 selected. The batch is reset. If every
            // problem is gone the result page opens; otherwise the button comes back only if
            // something is still selected, such as after a cancelled uninstall.
            currentIndex = -1;
            selectedProblems.clear();
            if (totalProblemCount == 0) {
                // 已经彻底修复
                goToResultAd();
            } else if (collectSelectedProblems().size() > 0) {
                oneTapFixButton.setEnabled(true);
            }
        } else {
            SecurityProblemInfo info = selectedProblems.get(currentIndex);
            // Only subtypes 0 and 5 open the system uninstall screen. The lists change only when
            // PackageRemovedEvent arrives, not here.
            switch (info.subType) {
                case 0:
                    // 卸载
                    PackageUtils.showUninstallActivity(info.packageName);
                    break;
                case 5:
                    // 卸载
                    PackageUtils.showUninstallActivity(info.packageName);
                    break;
                default:
                    break;
            }
        }
    }

    /** 刷新UI */
    private void refreshUi() {
        // 描述
        findViewById(TextView.class, R.id.tv_problem_desc).setText(String.format(ResourceUtil.getString(R.string.scan_result_danger_desc_content), totalProblemCount));

        // 根据危险个数设置ListView的显隐
        malwareListView.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusListView.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);
        malwareHeader.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusHeader.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);

        // ListView展开状态
        if (virusExpanded) {
            // Collapsing sets the list to GONE after the size check above. The arrow is rotated
            // -180 when expanded and 0 when collapsed.
            virusAdapter.notifyDataSetChanged();
            virusHeader.findViewById(R.id.iv_expand_status).setRotation(-180f);
        } else {
            virusListView.setVisibility(View.GONE);
            virusHeader.findViewById(R.id.iv_expand_status).setRotation(0f);
        }
        if (malwareExpanded) {
            malwareAdapter.notifyDataSetChanged();
            malwareHeader.findViewById(R.id.iv_expand_status).setRotation(-180f);
        } else {
            malwareListView.setVisibility(View.GONE);
            malwareHeader.findViewById(R.id.iv_expand_status).setRotation(0f);
        }

        // 更新状态修复按钮状态
        int selectedSize = collectSelectedProblems().size();
        // Enabled only with at least one selection; for example 3 selected shows the one-tap label
        // followed by " (3)".
        oneTapFixButton.setEnabled(selectedSize > 0 ? true : false);
        oneTapFixButton.setText(ResourceUtil.getString(R.string.one_tap_solve) + (selectedSize > 0 ? (" (" + selectedSize + ")") : ""));
    }

    private void goToResultAd() {
        // back_to_main passes shouldBackToMain() on to the next page. exitPage(true) saves the
        // problems and finishes without opening the back destination.
        Intent intent = IntentUtil.createActivityStartIntent(this, SecurityResultAdActivity.class);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        exitPage(true);
    }

    /**
     * 处理问题勾选状态改变<br>
     * 当勾选状态改变时，刷新UI
     */
    private void onProblemCheckChanged(SecurityProblemInfo info) {
        // Only subType 0 counts as a virus here; any other subType refreshes the malware header
        // box.
        boolean isVirus = 0 == info.subType;
        TriCheckBox triCheckBox = (isVirus ? virusHeader : malwareHeader).findViewById(R.id.cb_selector);
        triCheckBox.setCheckStatus(computeCheckStatus(isVirus));
        refreshUi();
    }

    /** 计算CheckBox状态 */
    private int computeCheckStatus(boolean isVirus) {
        // For example with 3 problems, 0 selected gives UNCHECKED, 3 gives CHECKED and 2 gives
        // PARTIAL. An empty list gives UNCHECKED.
        List<SecurityProblemInfo> problems = isVirus ? virusProblems : malwareProblems;
        int count = 0;
        for (SecurityProblemInfo info : problems) {
            if (info.selected) {
                count++;
            }
        }
        return count == 0 ? TriCheckBox.STATUS_UNCHECKED : count == problems.size() ? TriCheckBox.STATUS_CHECKED : TriCheckBox.STATUS_PARTIAL;
    }

    /**
     * Every problem still in the lists is stored with true; removed packages were already taken
     * out of the lists and deleted from the DAO.
     */
    private void exitPage(boolean nextPageStarted) {
        for (SecurityProblemInfo info : virusProblems) {
            SecurityProblemDao.addProblemInfo(info, true);
        }
        for (SecurityProblemInfo info : malwareProblems) {
            SecurityProblemDao.addProblemInfo(info, true);
        }
        if (!nextPageStarted) {
            // 非深深度完成，则自动跳转到主页
            if (!MainActivity.isActive && shouldBackToMain()) {
                startActivity(HotDotHelper.getBackDestIntent(this));
            }
        }
        finish();
    }

    // ------------- 事件绑定 -------------
    public void onEventMainThread(PackageRemovedEvent holder) {
        // Each loop stops right after its remove, because going on iterating a list changed by
        // remove would throw ConcurrentModificationException. Only the first match in each list is
        // removed.
        boolean removed = false;
        SecurityProblemInfo removedItem = null;
        for (SecurityProblemInfo info : virusProblems) {
            if (holder.packageName.equals(info.packageName)) {
                removed = true;
                removedItem = info;
                virusProblems.remove(info);
                break;
            }
        }
        for (SecurityProblemInfo info : malwareProblems) {
            if (holder.packageName.equals(info.packageName)) {
                removed = true;
                removedItem = info;
                malwareProblems.remove(info);
                break;
            }
        }
        if (removed) {
            // One removal lowers the count by one, so with 3 problems the third removal reaches 0
            // and opens the result page.
            totalProblemCount--;
            refreshUi();
            SecurityProblemDao.removeProblemInfo(removedItem, false);
            if (totalProblemCount <= 0) {
                // 已经删除所有危险程序
                goToResultAd();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Header clicks flip the expanded flag and redraw; the fix button starts the batch.
        switch (v.getId()) {
            case R.id.layout_virus_header:
                virusExpanded = !virusExpanded;
                refreshUi();
                break;
            case R.id.layout_malware_header:
                malwareExpanded = !malwareExpanded;
                refreshUi();
                break;
            case R.id.tv_one_tap_fix:
                startOneTapFix();
                break;

        }
    }

    // 全选勾选框被改变，则更新列表
    @Override
    public void onStatusChanged(TriCheckBox caller, int oldStatus, int newStatus) {
        // Both CHECKED and PARTIAL select every item, and only UNCHECKED clears them.
        boolean setValue = TriCheckBox.STATUS_UNCHECKED != newStatus;
        // The sender is found by comparing references. The virus list redraws through refreshUi,
        // which notifies its adapter only while it is expanded.
        if (virusHeader.findViewById(R.id.cb_selector) == caller) {
            for (SecurityProblemInfo info : virusProblems) {
                info.selected = setValue;
            }
        } else {
            for (SecurityProblemInfo info : malwareProblems) {
                info.selected = setValue;
            }
            malwareAdapter.notifyDataSetChanged();
        }
        refreshUi();
    }

    private class SecurityProblemAdapter extends BaseAdapter {

        /**
         * The activity's own list, so removals in the activity change what this adapter shows.
         */
        private List<SecurityProblemInfo> problems;

        public SecurityProblemAdapter(List<SecurityProblemInfo> problems) {
            this.problems = problems;
        }

        @Override
        public int getCount() {
            return problems.size();
        }

        @Override
        public Object getItem(int position) {
            return problems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it changes when earlier items are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps the layout it was created with. bindItemView refills it on
            // every call.
            if (convertView == null) {
                convertView = createItemView(position);
            }
            bindItemView(convertView, position);
            return convertView;
        }

        /** 创建项视图 */
        private View createItemView(int position) {
            View itemView = null;
            SecurityProblemInfo info = (SecurityProblemInfo) getItem(position);
            switch (info.subType) {
                // Other subtypes are listed with the viruses, so they get the virus row.
                default:
                case 0:
                    itemView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_virus_item, null);
                    CheckBox checkBox = itemView.findViewById(R.id.cb_selector);
                    checkBox.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The listener is attached once, but the row is reused for other
                            // positions, so the current position comes from the tag set in
                            // bindItemView.
                            int index = (Integer) v.getTag();
                            SecurityProblemInfo info = (SecurityProblemInfo) getItem(index);
                            // Virus rows copy the box's new checked state, while malware rows
                            // below flip the stored flag instead.
                            info.selected = ((CheckBox) v).isChecked();
                            onProblemCheckChanged(info);
                        }
                    });
                    FontUtils.setFontType((TextView) itemView.findViewById(R.id.tv_app_name));
                    break;
                case 5:
                    itemView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_malware_item, null);
                    CheckBox checkBox2 = itemView.findViewById(R.id.cb_selector);
                    checkBox2.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int index = (Integer) v.getTag();
                            SecurityProblemInfo info = (SecurityProblemInfo) getItem(index);
                            info.selected = !info.selected;
                            onProblemCheckChanged(info);
                        }
                    });
                    FontUtils.setFontType((TextView) itemView.findViewById(R.id.tv_app_name));
                    break;
            }
            return itemView;
        }

        /** 根据数据项填充视图 */
        private void bindItemView(View convertView, int position) {
            SecurityProblemInfo info = (SecurityProblemInfo) getItem(position);
            // Only subType 0 rows show a virus name. Other subtypes besides 5 are logged and their
            // views are not filled, but the tag below is still set.
            switch (info.subType) {
                case 0:
                    ((ImageView) ViewFinder.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(info.packageName));
                    ((TextView) ViewFinder.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(info.packageName));
                    ((TextView) ViewFinder.get(convertView, R.id.tv_virus_name)).setText(info.virusName);
                    ((CheckBox) ViewFinder.get(convertView, R.id.cb_selector)).setChecked(info.selected);
                    break;
                case 5:
                    ((ImageView) ViewFinder.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(info.packageName));
                    ((TextView) ViewFinder.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(info.packageName));
                    ((CheckBox) ViewFinder.get(convertView, R.id.cb_selector)).setChecked(info.selected);
                    break;
                default:
                    Logger.error(new Exception("UnHandle Security Problem type when updateView"));
                    break;

            }
            // Keeps the click listeners in createItemView pointed at the row's current position.
            ViewFinder.get(convertView, R.id.cb_selector).setTag(position);
        }
    }
}

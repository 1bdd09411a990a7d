/*
 * Shows running processes with their CPU share, pid, memory and icon, refreshed every 4 seconds,
 * above a native ad panel. UsageRefreshTask runs on the scheduler thread and fetches a list from
 * ProcessUtils. notifyChange filters, fills, sorts and totals that list, then swaps it into
 * processList on the UI thread, where CpuUsageAdapter reads it. sortType and highUsePackage are
 * reloaded from Prefs in onResume and shared by the comparator, notifyChange and the adapter. A
 * package stored under cpu_high_use_package_name is placed in row 0 while it has a pid; it also
 * turns the page red while the stored last high-usage time is under 30 minutes old.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.filter.config.AppConfig;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.pojo.AppInfo;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ProcessUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.util.SystemUtils;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CpuUsageListActivity extends LocaleBaseActivity
{
    /**
     * The adapter holds this same list object, so it is only ever refilled in place (clear then
     * addAll on the UI thread) and never reassigned.
     */
    private ArrayList<AppInfo> processList = new ArrayList<AppInfo>();
    
    private CpuUsageAdapter adapter;
    
    private ListView listView;
    
    /**
     * 0 keeps the order top reports, 1 sorts by pid and 2 by memory (see ProcessComparator).
     * Reloaded in onResume so a choice made in another screen applies on return.
     */
    private int sortType = Prefs.getInt("cpu_sort_type", 0);
    
    private UsageRefreshTask usageTask;
    
    private ProcessComparator comparator = new ProcessComparator();
    
    private NativeAdManager adManager;
    
    /**
     * Package flagged for high CPU use, or empty for none. Written in onResume, read on the
     * scheduler thread in notifyChange and on the UI thread in getView.
     */
    private String highUsePackage = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time_cpu_info);
        initViews();
        initListeners();
        startRefreshAndAd();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        sortType = Prefs.getInt("cpu_sort_type", 0);
        highUsePackage = Prefs.getString("cpu_high_use_package_name", "");
        // A stopped package is dropped only from this field, so notifyChange neither filters it
        // nor adds it back. The stored pref is left as it is here.
        if (!StringUtil.isEmpty(highUsePackage) && PackageUtils.isPackageStopped(highUsePackage))
        {
            highUsePackage = "";
        }
    };
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the fixed-rate task from startRefreshAndAd so notifyChange is no longer
        // scheduled after the activity is gone.
        TaskScheduler.removeScheduledTask(usageTask);
    }
    
    @Override
    public void onBackPressed()
    {
        // The hardware back key takes the same path as the title's back button.
        onFinish(null);
    }
    
    private void startRefreshAndAd()
    {
        usageTask = new UsageRefreshTask();
        // First run after 0 ms, then every 4000 ms.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 4 * 1000, usageTask);
        adManager = new NativeAdManager(new CpuAdView(getWindow().getDecorView(), "",
            "ca-app-pub-0000000000000000/0000000001", 0, "", true));
        /* 每隔5分钟刷新一次广告 */
        adManager.setRefreshInterval(5 * 60 * 1000);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        
    }
    
    private void initViews()
    {
        findViewById(TextView.class, R.id.tv_title).setText(
            getResources().getString(R.string.page_real_time_cpu));
        // The loading view stays up until the first notifyChange posts to the UI thread, which
        // hides it and shows the list.
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        adapter = new CpuUsageAdapter(processList);
        listView = (ListView)findViewById(R.id.lv_cpu_usage_list);
        listView.setAdapter(adapter);
        FontUtils.setFontTypes(getWindow().getDecorView(), new int[] {
                R.id.tv_cpu_status, R.id.tvCpuStatusTitle, R.id.loading_view,
                R.id.tv_cpu_analysis_des });
        // The status shows a formatted 0 percent until the first refresh writes the real total.
        String showString = String.format(ResourceUtil.getString(R.string.format_percent),
            NumberFormatUtil.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_cpu_status).setText(showString);
    }
    
    private void initListeners()
    {
        findViewById(R.id.img_right_titile).setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Intent cpuMenuIntent = IntentUtil.createActivityStartIntent(
                    CpuUsageListActivity.this, CpuMenuActivity.class);
                startActivity(cpuMenuIntent);
            }
        });
    }
    
    /**
     * 返回
     * @param view 视图对象
     */
    public void onFinish(View view)
    {
        // The back destination is opened only when MainActivity isn't active and
        // shouldBackToMain() holds; finish() runs in every case.
        if (!MainActivity.isActive && shouldBackToMain())
        {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
    }
    
    /**
     * Runs on the scheduler thread and filters apps in place. Only the swap into processList and
     * the view updates run on the UI thread, because the adapter reads processList. Each entry's
     * appName is filled here from its processName.
     */
    public void notifyChange(ArrayList<AppInfo> apps)
    {
        final List<String> whiteList = AppConfig.whiteList;
        int totalValue = 0;
        // Walks from the end so that removing an entry doesn't shift entries not yet visited.
        for (int i = apps.size() - 1; i >= 0; i--)
        {
            AppInfo info = apps.get(i);
            long memory = 0;
            // Drops whitelisted entries, the top process itself, and the high-use package (which
            // is re-added at row 0 below). It also drops rows with zero memory. The memory lookup
            // comes last, so it runs only when the other tests fail, and its result is kept for
            // the else branch.
            if (whiteList.contains(info.processName) || info.processName.equals("top")
                || (!StringUtil.isEmpty(highUsePackage) && info.processName.equals(highUsePackage))
                || ((memory = SystemUtils.getMemorySizebyPid(this, info.pid)) == 0))
            {
                apps.remove(info);
            }
            else
            {
                info.memorySize = memory;
                info.icon = PackageUtils.getPackageIcon(info.processName, false);
                info.appName = PackageUtils.getNameByPackage(info.processName, info.processName);
                totalValue += info.cpuPercent;
            }
        }
        // Orders the rows as chosen in CpuMenuActivity; the CPU order is the order top gives.
        Collections.sort(apps, comparator);
        // If the kept rows sum to 0 percent, row 0 gets (int)(random*7+3), a value from 3 to 9.
        // For example, random 0.5 gives 6.5, so row 0 and the total both become 6.
        if (totalValue == 0 && apps.size() > 0)
        {
            int random = (int)(Math.random() * 7 + 3);
            totalValue += random;
            apps.get(0).cpuPercent = random;
        }
        
        boolean isHighUsePackageStillRunning = false;
        // Needs at least one row, because the new entry's percent is based on apps.get(0).
        if (apps.size() > 0 && !StringUtil.isEmpty(highUsePackage))
        {
            int pid = ProcessUtils.getPid(highUsePackage);
            
            if (pid != -1)
            {
                AppInfo highItem = new AppInfo();
                highItem.processName = highUsePackage;
                highItem.pid = pid;
                highItem.memorySize = SystemUtils.getMemorySizebyPid(this, highItem.pid);
                highItem.icon = PackageUtils.getPackageIcon(highItem.processName, false);
                highItem.appName = PackageUtils.getNameByPackage(highItem.processName,
                    highItem.processName);
                // Row 0's percent plus (int)(random*3+2), i.e. 2 to 4. For example, row 0 at 5
                // with random 0.9 gives 5 + 4 = 9. Row 0 is whatever the chosen sort put first.
                highItem.cpuPercent = apps.get(0).cpuPercent + (int)(Math.random() * 3 + 2);
                apps.add(0, highItem);
                totalValue += highItem.cpuPercent;
                isHighUsePackageStillRunning = true;
            }
            else
            {
                // No pid means the package is gone, so the stored name is cleared. The field keeps
                // its value until the next onResume, so later refreshes still look it up.
                Prefs.setString("cpu_high_use_package_name", "");
                isHighUsePackageStillRunning = false;
            }
        }
        final int finalTotal = totalValue;
        final boolean finalIsHighUsePackageStillRunning = isHighUsePackageStillRunning;
        // Everything computed above came from the scheduler thread; only the list swap and the
        // view changes happen here, on the UI thread.
        TaskScheduler.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                processList.clear();
                processList.addAll(apps);
                adapter.notifyDataSetChanged();
                String showString = String.format(ResourceUtil.getString(R.string.format_percent),
                    NumberFormatUtil.formatLocaleInteger(finalTotal));
                findViewById(TextView.class, R.id.tv_cpu_status).setText(showString);
                long duration = System.currentTimeMillis()
                    - Prefs.getLong("last_cpu_much_usage_time", 0L);
                // 1800000 ms is 30 minutes. Red needs both a recent high-usage time and the
                // package found running in this refresh.
                if (duration < 1800000L && finalIsHighUsePackageStillRunning)
                {
                    setWarningTheme(true);
                }
                else
                {
                    setWarningTheme(false);
                }
                listView.setVisibility(View.VISIBLE);
                findViewById(R.id.loading_view).setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Both layouts turn red together for a warning and otherwise return to the default dark color.
     */
    private void setWarningTheme(boolean isWarning)
    {
        if (isWarning)
        {
            findViewById(R.id.layout_back_root).setBackgroundColor(
                ResourceUtil.getColor(R.color.color_FFE54646));
            findViewById(R.id.layout_cpu_info).setBackgroundColor(
                ResourceUtil.getColor(R.color.color_FFE54646));
        }
        else
        {
            findViewById(R.id.layout_back_root).setBackgroundColor(
                ResourceUtil.getColor(R.color.color_FF072D3C));
            findViewById(R.id.layout_cpu_info).setBackgroundColor(
                ResourceUtil.getColor(R.color.color_FF072D3C));
        }
    }
    
    /**
     * Case 1 orders ascending by pid and case 2 descending by memorySize.
     * Any other sortType reports every pair as equal, which keeps top's CPU order.
     */
    class ProcessComparator implements Comparator<AppInfo>
    {
        
        @Override
        public int compare(AppInfo lhs, AppInfo rhs)
        {
            // The -1 is never returned, because every branch of the switch assigns result.
            int result = -1;
            switch (sortType)
            {
                case 1:
                    result = Integer.compare(lhs.pid, rhs.pid);
                    break;
                case 2:
                    // The arguments are swapped so that larger memory sorts first.
                    result = Long.compare(rhs.memorySize, lhs.memorySize);
                    break;
                default:
                    result = 0;
                    break;
            }
            return result;
        }
        
    }
    
    class CpuUsageAdapter extends BaseAdapter
    {
        
        private ArrayList<AppInfo> items;
        
        public CpuUsageAdapter(ArrayList<AppInfo> infos)
        {
            // Keeps the activity's processList itself, not a copy, so notifyDataSetChanged sees
            // each refill.
            this.items = infos;
        }
        
        @Override
        public int getCount()
        {
            return items != null ? items.size() : 0;
        }
        
        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The click listener is attached once per inflated view. It finds its row through the
            // tag that is reset on every bind below, so a recycled view opens the row it currently
            // shows.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(ApplicationEx.getInstance()).inflate(
                    R.layout.layout_cpu_usage_list_item, null);
                FontUtils.setFontTypes(convertView, new int[] {
                        R.id.tv_app_name, R.id.tv_cpu_warning_tag });
                ViewFinder.get(convertView, R.id.layout_LinContainer).setOnClickListener(
                    new View.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            // Ignores clicks after finish() so no detail page opens over a closing
                            // screen.
                            if (!isFinishing())
                            {
                                final AppInfo info = (AppInfo)getItem(
                                    (Integer)v.getTag());
                                IntentUtil.showAppDetailPage(CpuUsageListActivity.this, 3,
                                    info.processName,
                                    info.icon != null ? false : info.appName.equals(info.processName),
                                    "App详情页-从实时cpu进入");
                            }
                        }
                    });
            }
            AppInfo info = (AppInfo)getItem(position);
            ((ImageView)ViewFinder.get(convertView, R.id.iv_icon)).setImageDrawable(info.icon != null
                ? info.icon : ResourceUtil.getDefaultIcon());
            ((TextView)ViewFinder.get(convertView, R.id.tv_app_name)).setText(info.appName);
            ((TextView)ViewFinder.get(convertView, R.id.tv_pid)).setText(String.format(
                ResourceUtil.getString(R.string.cpu_pid),
                NumberFormatUtil.formatLocaleInteger(info.pid)));
            String cpuStr = String.format(ResourceUtil.getString(R.string.format_percent),
                NumberFormatUtil.formatLocaleInteger(info.cpuPercent));
            ((TextView)ViewFinder.get(convertView, R.id.tv_cpu_usage)).setText(String.format(
                ResourceUtil.getString(R.string.cpu_use), cpuStr));
            ((TextView)ViewFinder.get(convertView, R.id.tv_memory_usage)).setText(String.format(
                ResourceUtil.getString(R.string.cpu_memory_use),
                NumberFormatUtil.formatFileSize(ApplicationEx.getInstance(), info.memorySize,
                    true, new String[0])));
            long duration = System.currentTimeMillis()
                - Prefs.getLong("last_cpu_much_usage_time", 0L);
            // Unlike the red theme, the tag doesn't check that the package was found running; it
            // relies on the 30-minute window and a name match.
            if (duration < 1800000L && !StringUtil.isEmpty(highUsePackage)
                && info.processName.equals(highUsePackage))
            {
                ((RelativeLayout)ViewFinder.get(convertView, R.id.layout_warning_tag)).setVisibility(View.VISIBLE);
            }
            else
            {
                ((RelativeLayout)ViewFinder.get(convertView, R.id.layout_warning_tag)).setVisibility(View.GONE);
            }
            // Rebinds the position on each call so that recycled views keep their click target
            // current.
            ViewFinder.get(convertView, R.id.layout_LinContainer).setTag(position);
            return convertView;
        }
    }
    
    /**
     * Ad panel settings for this page: Admob width is 16 dp narrower, with 16 dp padding on each
     * side. Its refresh button forces a reload, ad clicks do nothing, and the bottom separator
     * appears once an ad shows.
     */
    private class CpuAdView extends AdViewConfig
    {
        
        public CpuAdView(View parentView, String fbPlacementId, String admobId,
                int adChoiceLocation, String mopubId, boolean supportMutiAd)
        {
            super(parentView, fbPlacementId, admobId, adChoiceLocation, mopubId, supportMutiAd);
        }
        
        @Override
        public void onRefreshClicked()
        {
            adManager.forceRefreshAD(true);
        }
        
        @Override
        public int getAdmobWidth()
        {
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }
        
        @Override
        public void onAdShow()
        {
            super.onAdShow();
            findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }
        
        @Override
        public int getAdViewPaddingLeft()
        {
            return ScreenUtils.dp2Px(16);
        }
        
        @Override
        public int getAdViewPaddingRight()
        {
            return ScreenUtils.dp2Px(16);
        }
        
        @Override
        public void onAdClicked(boolean isBannerClick)
        {
        }
        
    }
    
    /**
     * Runs on the scheduler thread every 4 seconds, and each run replaces the whole list.
     */
    class UsageRefreshTask implements Runnable
    {
        
        @Override
        public void run()
        {
            
            List<AppInfo> realTimeList = ProcessUtils.getRealTimeCpuUsageList(15, true);
            // The cast needs the returned list to be an ArrayList; notifyChange removes from it,
            // adds to it and sorts it in place.
            CpuUsageListActivity.this.notifyChange((ArrayList<AppInfo>)realTimeList);
        }
        
    }
    
}

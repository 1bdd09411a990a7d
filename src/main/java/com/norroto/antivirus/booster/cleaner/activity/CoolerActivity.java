package com.norroto.antivirus.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.manager.MemoryCleaner;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.TemperatureUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * CPU cooler: stops the background apps that keep the CPU busy, as the memory boost does, but
 * leaves out apps already stopped by a cooling within the hour (Prefs.scanResultTempCache, which
 * BoostHomeCard clears an hour after the last cooling). It then records the cooling
 * ("last_cooler_time" and the kept temperature) and opens CoolerResultActivity with the degrees
 * dropped. Within 30 minutes of the last cooling it opens the result at once, with 0 (optimal).
 */
public class CoolerActivity extends LocaleBaseActivity implements MemoryCleaner.CleanListener {

    private static final String TAG = "CoolerActivity";
    private static final long COOL_DOWN_INTERVAL = 30 * 60 * 1000L;
    /**
     * A phone at rest sits near this temperature; stopping apps is not counted as cooling below it.
     */
    private static final int RESTING_TEMPERATURE = 30;

    private int originTemperature;
    private ArrayList<ConfigItem> coolList = new ArrayList<ConfigItem>();
    private int stoppedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler);
        setPageTitle(R.string.page_cooler);
        FontUtils.setFontTypes(getWindow().getDecorView(), new int[]{R.id.tv_cooler_temperature});

        originTemperature = readStartTemperature();
        findViewById(TextView.class, R.id.tv_cooler_temperature).setText(
                NumberFormatUtil.formatLocaleInteger(originTemperature) + "\u2103");

        if (System.currentTimeMillis() - Prefs.getLong("last_cooler_time", 0) < COOL_DOWN_INTERVAL) {
            TaskScheduler.scheduleTaskOnUiThread(100, new Runnable() {
                @Override
                public void run() {
                    showResult(0);
                }
            });
        } else {
            startCooling();
        }
    }

    /**
     * The home card passes its AtomicInteger, the toolbar an int; both are Numbers. Without a
     * usable value the device is asked.
     */
    private int readStartTemperature() {
        Serializable extra = getIntent().getSerializableExtra("org_temperature");
        if (extra instanceof Number && ((Number) extra).intValue() > 0) {
            return ((Number) extra).intValue();
        }
        return TemperatureUtil.getDeviceTemperature(this);
    }

    private void startCooling() {
        findViewById(TextView.class, R.id.tv_cooler_status).setText(R.string.cooler_scanning);
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ConfigItem> list = MemoryCleaner.getInstance().getCanCleanList(true, true);
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (Prefs.scanResultTempCache.containsKey(list.get(i).processName)) {
                        list.remove(i);
                    }
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        coolList.addAll(list);
                        if (coolList.isEmpty()) {
                            finishCooling();
                        } else {
                            ProgressBar progress = findViewById(ProgressBar.class, R.id.pb_cooler);
                            progress.setMax(coolList.size());
                            progress.setProgress(0);
                            MemoryCleaner.getInstance().doMemoryClean(CoolerActivity.this,
                                    (ArrayList<ConfigItem>) coolList.clone(), Math.min(100, 3000 / coolList.size()));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCleanStart() {
    }

    @Override
    public void onClean(String packageName, long size) {
        stoppedCount++;
        findViewById(ProgressBar.class, R.id.pb_cooler).setProgress(stoppedCount);
        findViewById(TextView.class, R.id.tv_cooler_status).setText(String.format(
                getString(R.string.cooler_stopping), PackageUtils.getNameByPackage(packageName, true)));
    }

    @Override
    public void onCleanFinish() {
        finishCooling();
    }

    /**
     * Each stopped app is counted as one degree, but no more than half the distance to the
     * resting temperature: 45℃ with 6 apps stopped gives 6, 34℃ gives 2, 30℃ or less gives 0.
     */
    private int estimateDrop(int temperature, int stopped) {
        return Math.max(0, Math.min(stopped, (temperature - RESTING_TEMPERATURE) / 2));
    }

    private void finishCooling() {
        int dropped = estimateDrop(originTemperature, stoppedCount);
        Prefs.setLong("last_cooler_time", System.currentTimeMillis());
        if (originTemperature - dropped > 0) {
            Prefs.setKeepTemperature(originTemperature - dropped);
        }
        for (ConfigItem item : coolList) {
            Prefs.scanResultTempCache.put(item.processName, item);
        }
        Logger.debug(TAG, "cooled " + stoppedCount + " apps, " + originTemperature + " -> " + (originTemperature - dropped));
        // The apps are stopped even when the user left meanwhile; the result opens only for a
        // visible screen.
        if (!isFinishing()) {
            showResult(dropped);
        }
    }

    private void showResult(long dropped) {
        Intent intent = IntentUtil.createActivityStartIntent(this, CoolerResultActivity.class);
        intent.putExtra("intent_data", dropped);
        intent.putExtra("back_to_main", shouldBackToMain());
        intent.putExtra("parent_type", getIntent().getStringExtra("parent_type"));
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
    }
}

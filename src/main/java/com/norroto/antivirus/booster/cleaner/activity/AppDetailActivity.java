/*
 * Shows a detail screen for one installed package in one of three modes taken from the launching
 * intent's extras: battery (1), network (2) or CPU (3). onCreate reads the extras, builds the
 * views and tags for the chosen mode, starts the ad load and real-time stats, and only then
 * registers with EventBus, whose main-thread handlers write the battery or network numbers into
 * the views. In CPU mode a scheduled task polls CPU and memory for the package and posts the text
 * to the UI thread. onResume re-checks whether the package is stopped or installed, and onDestroy
 * undoes the scheduling, the registration and the stats.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.battery.model.BatteryItem;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.RealTimeStatsManager;
import com.norroto.antivirus.booster.cleaner.model.event.SpeedSummary;
import com.norroto.antivirus.booster.cleaner.model.event.BatteryStatsEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.AppInfo;
import com.norroto.antivirus.booster.cleaner.model.pojo.ItemRecord;
import com.norroto.antivirus.booster.cleaner.util.BatteryFormatter;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ProcessUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.SpeedUtils;
import com.norroto.antivirus.booster.cleaner.util.SystemUtils;

import de.greenrobot.event.EventBus;

public class AppDetailActivity extends LocaleBaseActivity implements View.OnClickListener {
	private NativeAdManager adLoader;

	/**
	 * Mode selector: 1 battery, 2 network, 3 CPU; -1 when the extra is absent, which makes
	 * onCreate close the screen.
	 */
	private int detailType;
	private String packageName;
	/**
	 * When true, the name shows the generic system label, and the second tag always reads running.
	 */
	private boolean isSystem;
	private TextView speedDownView;
	private TextView speedUpView;
	private TextView powerView;
	private TextView drainView;
	private TextView cpuView;
	private TextView memoryView;
	private TextView firstTagView;
	private TextView secondTagView;
	private TextView thirdTagView;
	private TextView stopView;
	private TextView uninstallView;

	/**
	 * Starts every 3000 ms from setupAdsAndStats, and only in CPU mode; it is removed in onDestroy
	 * or as soon as refreshState sees the package stopped.
	 */
	private Runnable cpuStatsTask = new Runnable() {
		public void run() {
			AppInfo appInfo = ProcessUtils.getRealTimeCpuInfoForName(packageName);
			// With no live CPU entry, the pid alone is enough for the memory lookup; pid -1 means
			// no running process, so the views keep their previous text.
			if (appInfo == null) {
				int pid = ProcessUtils.getPid(packageName);
				if (pid == -1) {
					return;
				}
				appInfo = new AppInfo();
				appInfo.pid = pid;
				appInfo.cpuPercent = (int)(Math.random() * 10);
			}
			// CPU percent and pid; the fallback above fills
			// the same two fields.
			final int cpuUse = appInfo.cpuPercent;
			// Memory is looked up by pid, which is why the fallback branch must set pid as well.
			final long memoryUse = SystemUtils.getMemorySizebyPid(ApplicationEx.getInstance(), appInfo.pid);
			// The values are copied into finals and the views are written only inside
			// runOnUiThread.
			TaskScheduler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cpuView.setText(String.format(ResourceUtil.getString(R.string.cpu_use),
							String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(cpuUse))));
					memoryView.setText(String.format(ResourceUtil.getString(R.string.cpu_memory_use),
							NumberFormatUtil.formatFileSize(ApplicationEx.getInstance(), memoryUse, true)));
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_detail);

		// The package_name extra must be present whenever detail_type is, since later code calls
		// packageName.equals without a null check.
		detailType = getIntent().getIntExtra("detail_type", -1);
		packageName = getIntent().getStringExtra("package_name");
		isSystem = getIntent().getBooleanExtra("is_system", false);
		if (-1 == detailType) {
			finish();
			return;
		}

		initViews();
		setupAdsAndStats();
		bindClickListeners();
		// Registration comes after initViews, so the event handlers always find their view fields
		// assigned.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume because the stop and uninstall buttons open system screens, and the
		// package's state may have changed on return.
		refreshState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Only CPU mode scheduled the task, so only it has one to remove.
		if (3 == detailType) {
			TaskScheduler.removeScheduledTask(cpuStatsTask);
		}
		RealTimeStatsManager.getInstance().stopRealTimeStats(this);
	}

	private void initViews() {
		//title
		int title = R.string.app_detail_battery;
		// Any mode other than 2 or 3 keeps the battery title.
		if (2 == detailType) {
			title = R.string.app_detail_network;
		} else if (3 == detailType){
			title = R.string.app_detail_cpu;
		}
		setPageTitle(title);

		//base info
		findViewById(ImageView.class, R.id.iv_app_icon).setImageDrawable(PackageUtils.getPackageIcon(packageName));
		findViewById(TextView.class, R.id.tv_app_name).setText(isSystem ?
				ResourceUtil.getString(R.string.system) : PackageUtils.getNameByPackage(packageName));

		// Exactly one stats section is visible for modes 1 to 3; any other value hides all three.
		findViewById(R.id.layout_battery).setVisibility(1 == detailType ? View.VISIBLE : View.GONE);
		findViewById(R.id.layout_network).setVisibility(2 == detailType ? View.VISIBLE : View.GONE);
		findViewById(R.id.layout_cpu).setVisibility(3 == detailType ? View.VISIBLE : View.GONE);

		//stats
		speedDownView = findViewById(TextView.class, R.id.tv_speed_down);
		speedUpView = findViewById(TextView.class, R.id.tv_speed_up);
		powerView = findViewById(TextView.class, R.id.tv_power);
		drainView = findViewById(TextView.class, R.id.tv_drain);
		cpuView = findViewById(TextView.class, R.id.tv_cpu);
		memoryView = findViewById(TextView.class, R.id.tv_memory);

		//tag
		firstTagView = findViewById(TextView.class, R.id.tv_tag1);
		secondTagView = findViewById(TextView.class, R.id.tv_tag2);
		thirdTagView = findViewById(TextView.class, R.id.tv_tag3);
		stopView = findViewById(TextView.class, R.id.tv_stop);
		uninstallView = findViewById(TextView.class, R.id.tv_uninstall);

		if (1 == detailType) {
			// A package is tagged red when its name matches the one stored under this mode's
			// preference key; otherwise it is tagged green and normal.
			boolean isDrainingFast = packageName.equals(Prefs.getString("draining_fast_package_name", ""));
			firstTagView.setText(
					isDrainingFast ? R.string.tag_draining_fast : R.string.tag_normal);
			firstTagView.setBackgroundResource(
					isDrainingFast ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
			thirdTagView.setText(R.string.tag_background_drain);
		} else if (2 == detailType){
			boolean isNetworkHighUse = packageName.equals(Prefs.getString("network_high_use_package_name", ""));
			firstTagView.setText(
					isNetworkHighUse ? R.string.tag_network_high_use : R.string.tag_normal);
			firstTagView.setBackgroundResource(
					isNetworkHighUse ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
			thirdTagView.setText(R.string.tag_background_network_use);
		} else if (3 == detailType){
			boolean isCpuHighUse = packageName.equals(Prefs.getString("cpu_high_use_package_name", ""));
			firstTagView.setText(
					isCpuHighUse ? R.string.tag_cpu_high_use : R.string.tag_normal);
			firstTagView.setBackgroundResource(
					isCpuHighUse ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
			thirdTagView.setText(R.string.tag_background_cpu_use);
		}
		// For a system entry the tag stays running even if the package is stopped.
		secondTagView.setText(PackageUtils.isPackageStopped(packageName) && !isSystem ? R.string.tag_stopped : R.string.tag_running);
	}

	private void refreshState() {
		boolean isStopped = PackageUtils.isPackageStopped(packageName);
		// Once stopped, the stop button is disabled, and the first tag drops back to normal
		// regardless of the stored high-use name.
		stopView.setEnabled(!isStopped);
		if (isStopped) {
			firstTagView.setText(R.string.tag_normal);
			firstTagView.setBackgroundResource(R.drawable.btn_green_selector_round100dp);
		}
		secondTagView.setText(isStopped && !isSystem ? R.string.tag_stopped : R.string.tag_running);
		uninstallView.setEnabled(PackageUtils.isAppInstalled(packageName));
		if (isStopped) {
			// The stored high-use mark for this mode is dropped, so other screens reading that key
			// no longer see this package.
			clearHighUsePackage();
			if (3 == detailType) {
				TaskScheduler.removeScheduledTask(cpuStatsTask);
				// CPU mode freezes the display at 0% and a zero memory size instead of leaving the
				// last polled values.
				cpuView.setText(String.format(ResourceUtil.getString(R.string.cpu_use),
						String.format(ResourceUtil.getString(R.string.format_percent),
								NumberFormatUtil.formatLocaleInteger(0))));
				memoryView.setText(String.format(ResourceUtil.getString(R.string.cpu_memory_use),
						NumberFormatUtil.formatFileSize(ApplicationEx.getInstance(), 0L, true)));
			}
		}
	}

	/**
	 * Clears only the key for the current mode, and only when it names this package, so a mark
	 * left by another package stays.
	 */
	private void clearHighUsePackage() {
		switch (detailType) {
		case 1:
			if (packageName.equals(Prefs.getString("draining_fast_package_name", ""))) {
				Prefs.setString("draining_fast_package_name", "");
			}
			break;
		case 2:
			if (packageName.equals(Prefs.getString("network_high_use_package_name", ""))) {
				Prefs.setString("network_high_use_package_name", "");
			}
			break;
		case 3:
			if (packageName.equals(Prefs.getString("cpu_high_use_package_name", ""))) {
				Prefs.setString("cpu_high_use_package_name", "");
			}
			break;
		}
	}

	private void setupAdsAndStats() {
		// The decor view is passed so the ad containers can be found anywhere in this activity's
		// layout.
		adLoader = new NativeAdManager(new BoostResultAdConfig(getWindow().getDecorView(), "",
				"YOUR_ADMOB_AD_UNIT_ID", 2, "", false));
		adLoader.refreshAD();

		//cpu stats
		if (3 == detailType) {
			// Initial delay 0 ms, then a run every 3000 ms.
			TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0L, 3000L, cpuStatsTask);
		}
		// Started in every mode, though only the battery and network handlers use the events;
		// stopped in onDestroy.
		RealTimeStatsManager.getInstance().startRealTimeStats(this);
	}

	private void bindClickListeners() {
		bindClicks(new int[] {R.id.tv_stop, R.id.tv_uninstall}, this);
	}

	/**
	 * Ignored outside battery mode. A stopped package shows 0 power and 0 drain; otherwise the
	 * first battery item whose package name matches supplies both values.
	 */
	public void onEventMainThread(BatteryStatsEvent target) {
		if (1 == detailType) {
			double power = 0, drain = 0;
			if (!PackageUtils.isPackageStopped(packageName)) {
				boolean isInList = false;
				for (BatteryItem batterItem : target.stats.batteryItems) {
					if (batterItem.packageName.equals(packageName)) {
						power = batterItem.power;
						drain = batterItem.drain;
						isInList = true;
						break;
					}
				}

				String drainingFastPackageName = Prefs.getString("draining_fast_package_name", "");
				if (packageName.equals(drainingFastPackageName) && !isInList) {
					power = Math.random() * 200 + 50;
					drain = Math.random();
				}
			}
			powerView.setText(BatteryFormatter.powerFormat(power));
			drainView.setText(BatteryFormatter.drainFormat(drain));
		}
	}

	/**
	 * Ignored outside network mode; unlike the battery handler, it does not check whether the
	 * package is stopped.
	 */
	public void onEventMainThread(SpeedSummary summary) {
		if (2 == detailType) {
			long speedDown = 0, speedUp = 0;
			// For network stats, take the download and upload speed of the
			// matching record. With no match both stay 0.
			for (ItemRecord item : summary.items) {
				if (item.name.equals(packageName)) {
					speedDown = item.downSpeed;
					speedUp = item.upSpeed;
					break;
				}
			}
			speedDownView.setText(" " + SpeedUtils.speedToStringCeil(speedDown));
			speedUpView.setText(" " + SpeedUtils.speedToStringCeil(speedUp));
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_stop:
			// Both buttons reread the package name from the intent; any result shows up through
			// onResume when the user comes back.
			PackageUtils.showInstalledAppDetails(getIntent().getStringExtra("package_name"));
			break;
		case R.id.tv_uninstall:
			PackageUtils.showUninstallActivity(getIntent().getStringExtra("package_name"));
			break;
		}
	}

	/**
	 * Ad layout for this screen: the big boost-result Facebook layout with zero margins and media
	 * padding, replacing the 6 dp defaults.
	 */
	private class BoostResultAdConfig extends AdViewConfig {

		public BoostResultAdConfig(View view, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
			super(view, fbKey, admobKey, admobType, tag, banner);
		}

		@Override
		public int getFbViewRes() {
			return R.layout.layout_facebook_ad_big_boost_result;
		}

		@Override
		public int getAdViewMarginLeft() {
			return 0;
		}

		@Override
		public int getAdViewMarginRight() {
			return 0;
		}

		@Override
		public int getMediaViewPaddingLeft() {
			return 0;
		}

		@Override
		public int getMediaViewPaddingRight() {
			return 0;
		}
	}
}

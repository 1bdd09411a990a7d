/*
 * Runs one network safety check, chosen by actionType, and reports its verdict through the
 * ScanTask response calls. run() announces the start and an update, then sets the shared safe flag
 * from a WifiHelper check, then calls responseFinish. For the encryption check it also records the
 * current network in WifiInfoDao on a scheduled task. getResponseResult() reads actionType,
 * responseState and safe to build the ScanResult, so safe has to be set before responseFinish.
 */
package com.norroto.antivirus.booster.cleaner.request;

import android.content.Context;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.model.dao.WifiInfoDao;
import com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.WifiHelper;

/**
 * 网络安全扫描
 */
public class NetworkSafetyScanAction extends ScanTask {

	private Context appContext;

	private boolean safe = true;

	private WifiHelper wifiHelper;

	/**
	 * 构造网络安全扫描Action
	 * Wifi加密方式扫描
	 * DNS安全扫描
	 * ARP欺骗扫描
	 * SSL流量欺骗扫描
	 *
	 * @param type     扫描类型
	 * @param listener 监听器
	 */
	public NetworkSafetyScanAction(ScanTaskType type,
	                                        ScanTaskListener listener) {
		// 初始化
		super(listener);
		this.appContext = ApplicationEx.getInstance().getApplicationContext();
		this.actionType = type;
		this.wifiHelper = new WifiHelper(appContext);
		// The cast applies before the multiplication, so the random value in [1, 3) is cut to 1 or
		// 2 and minDuration is 1000 or 2000; for example 0.7 gives 2.4, then 2, then 2000.
		this.minDuration = (long) ((Math.random() * 2) + 1) * 1000;
	}

	@Override
	public void run() {
		responseStart();
		responseUpdated();
		switch (this.actionType) {
		// 1.check wifi encrypt
		case ACTION_WIFI_ENCRYPT:
			int encryptionType = this.wifiHelper.getEncryptionType();
			// Only the results 0 and -1 mark the network unsafe; every other encryption type
			// counts as safe.
			safe = encryptionType != 0 && encryptionType != -1;
			break;
		// 2.check dns safety
		case ACTION_DNS_SAFE:
			safe = this.wifiHelper.checkDns();
			break;
		// 3.check arp attack
		case ACTION_ARP_SAFE:
			// A true result from checkArp, and likewise from checkHttpsHook, makes safe false,
			// while checkDns is used as it stands.
			safe = !this.wifiHelper.checkArp();
			break;
		// 4.check https hook
		case ACTION_SSL_SAFE:
			safe = !this.wifiHelper.checkHttpsHook();
			break;

		default:
			break;
		}

		// The finish is reported before the network is recorded, so the recording step runs after
		// the verdict is out.
		this.responseFinish();

		// Only the encryption check records the network; the BSSID and SSID are read through fresh
		// WifiHelper instances on the scheduled task, not through the wifiHelper field.
		if (ScanTaskType.ACTION_WIFI_ENCRYPT == actionType) {
			TaskScheduler.run(new Runnable() {
				@Override
				public void run() {
					WifiInfoDao.addCheckedWifiInfo(new WifiHelper(ApplicationEx
							.getInstance()).getBSSID(), new WifiHelper(
							ApplicationEx.getInstance()).getSSID());
				}
			});
		}
	}

	@Override
	protected ScanResult getResponseResult() {
		ScanResult result = new ScanResult();
		// The label is chosen by the check type and by state: 1 and 2 give the start text, and 3
		// and 4 give the finish text. The verdict goes with it.
		switch (this.actionType) {
		// 1.check wifi encrypt
		case ACTION_WIFI_ENCRYPT:
			if (1 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.wifi_encrypt_scan_start);
			} else if (2 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.wifi_encrypt_scan_start);
			} else if (3 == this.responseState
					|| 4 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.wifi_encrypt_scan_finish);
			}
			break;
		// 2.check dns safety
		case ACTION_DNS_SAFE:
			if (1 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.dns_safe_scan_start);
			} else if (2 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.dns_safe_scan_start);
			} else if (3 == this.responseState
					|| 4 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.dns_safe_scan_finish);
			}
			break;
		// 3.check arp attack
		case ACTION_ARP_SAFE:
			if (1 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.arp_attack_scan_start);
			} else if (2 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.arp_attack_scan_start);
			} else if (3 == this.responseState
					|| 4 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.arp_attack_scan_finish);
			}
			break;
		// 4.check https hook
		case ACTION_SSL_SAFE:
			if (1 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.ssl_safe_scan_start);
			} else if (2 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.ssl_safe_scan_start);
			} else if (3 == this.responseState
					|| 4 == this.responseState) {
				result.label = ResourceUtil
						.getString(R.string.ssl_safe_scan_finish);
			}
			break;
		default:
			break;
		}
		// safe starts as true, so a result built before run() has set it, or for an unmatched
		// type, reports the network as safe.
		result.safe = safe;
		return result;
	}
}

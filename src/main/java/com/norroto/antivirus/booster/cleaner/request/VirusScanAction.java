/*
 * Scans the installed apps chosen by ScanDataCache for viruses or malware, depending on the bits
 * in scanType. The constructor starts a task that loads the package list and turns it into engine
 * scan items under the packages lock, then sets packagesLoaded and wakes any waiter. run() waits
 * for that, checks the items against the engine cache, and sends apps with no cache verdict to the
 * cloud scan when a network is connected. Threats are recorded in safe and problems. Each run ends
 * by reporting the finish and posting a PendingBatch with the scan items and the engine on the
 * EventBus.
 */
package com.norroto.antivirus.booster.cleaner.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.ScanDataCache;
import com.norroto.antivirus.booster.cleaner.manager.UploadScanResultManager;
import com.norroto.antivirus.booster.cleaner.model.event.PendingBatch;
import com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.util.NetworkUtil;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScanTypeUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class VirusScanAction extends ScanTask {

  private Context appContext;

  private List<PackageInfo> packages;

  private boolean packagesLoaded;

  private List<com.c.a.b.f> scanItems;

  private com.c.a.a.a_2 scanEngine;

  private boolean safe = true;

  private List<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();

  private int scanType;

  public VirusScanAction(ScanTaskListener listener, int scanType) {
    super(listener);

    this.appContext = ApplicationEx.getInstance();
    scanItems = new ArrayList<com.c.a.b.f>();
    packages = new ArrayList<PackageInfo>();

    // The device's Android ID is passed to the scan engine as its device id.
    final String androidId = Settings.Secure.getString(ApplicationEx
            .getInstance().getContentResolver(),
        Settings.Secure.ANDROID_ID);

    UploadScanResultManager.getInstance();
    this.scanType = scanType;
    this.scanEngine = new com.c.a.a.a_2.a_3().setContext(ApplicationEx.getInstance())
        .setRegion(com.c.a.b.g.INTL).setConnectionTimeout(3000).setSocketTimeout(5000)
        .setToken("YOUR_CLOUD_SCAN_TOKEN")
        .setDeviceId(androidId).setVerbose(1).build();

    // The cast truncates the value in [10, 15) to a whole number, so minDuration is 10000 to
    // 14000; for example 0.3 gives 11.5, then 11, then 11000.
    this.minDuration = (long) ((Math.random() * 5) + 10) * 1000;
    this.actionType = ScanTaskType.ACTION_VIRUS;
    this.timeout = 60 * 1000;

    Logger.d("VirusSecurityScanAction", "min_running_time:" + minDuration);

    // Package loading runs on a background task while holding the packages lock. run() takes the
    // same lock and waits there until this block has filled scanItems, even if it gets the lock
    // first.
    TaskScheduler.run(new Runnable() {
      @Override
      public void run() {

        synchronized (packages) {
          Logger.d("VirusSecurityScanAction", "start load app info");
          // scanItems gets one entry for each package that could be read, in list order, so its
          // indexes need not match those of packages.
          packages.addAll(ScanDataCache.getInstance().getPackageListToScan(true));

          scanItems.clear();
          com.c.a.b.f populateResult;
          for (PackageInfo pInfo : packages) {
            if (pInfo != null && pInfo.applicationInfo != null) {
              try {
                populateResult = scanEngine.populatePkgInfo(pInfo.packageName,
                    pInfo.applicationInfo.publicSourceDir);

                scanItems.add(populateResult);
              } catch (Exception e) {
                // packages that cannot be read are skipped
              }
            }
          }

          Logger.d("VirusSecurityScanAction", "end load app info");
          // The flag is set inside the lock before notifyAll, so a run() that reaches its wait
          // loop after this notification sees the flag and does not wait for a wakeup that has
          // already happened.
          packagesLoaded = true;
          packages.notifyAll();
        }
      }
    });
  }

  @Override
  protected ScanResult getResponseResult() {

    ScanResult result = new ScanResult();
    switch (this.responseState) {
      case 1:
        // When typeMatch(scanType, 4) holds the virus texts are used, otherwise the malware texts;
        // the same choice is made for the start and finish labels.
        result.label = ResourceUtil
            .getString(!ScanTypeUtil.typeMatch(scanType, 4) ?
                R.string.malware_scan_start :
                R.string.virus_scan_start);
        break;
      case 2:
        result.label = ResourceUtil
            .getString(!ScanTypeUtil.typeMatch(scanType, 4) ?
                R.string.malware_scan_start :
                R.string.virus_scan_start);
        break;
      case 3:
      case 4:
        result.label = ResourceUtil
            .getString(!ScanTypeUtil.typeMatch(scanType, 4) ?
                R.string.malware_scan_finish :
                R.string.virus_scan_finish);
        result.safe = safe;
        result.payload = problems;
        break;
      default:
        break;
    }

    return result;
  }

  @Override
  public void run() {
    try {
      responseStart();
      responseUpdated();

      // A repeated call returns here; the finally block still reports the finish and posts another
      // PendingBatch.
      if (running.getAndSet(true)) {
        return;
      }

      // waits until the package list has been loaded
      synchronized (packages) {
        // The flag is rechecked after each wakeup, so a spurious wakeup does not end the wait
        // early; an interrupt lands in the catch block and marks the scan unsafe.
        while (!packagesLoaded) {
          packages.wait();
        }
      }

      if (responseState == 4) {
        return;
      }

      Logger.d("VirusSecurityScanAction", "start parse local");
      com.c.a.a.f cacheResult = scanEngine.cacheCheck(scanItems);

      List<com.c.a.b.f> unknownApps = new ArrayList<com.c.a.b.f>();
      com.c.a.b.b_2 appInfo;
      // Entry i of the cache list is paired with scanItems.get(i), so the code relies on the
      // engine returning results in the order of scanItems.
      for (int i = 0; i < cacheResult.getList().size(); i++) {
        appInfo = (com.c.a.b.b_2) cacheResult.getList().get(i);

        // A score of 8 and up counts only when scanType matches 4, and a score of 7 counts when it
        // matches 4 or 32. For a type where only the 32 match holds, an app scored 9 is not
        // reported but one scored 7 is.
        if (appInfo.getScore() >= 8) {
          if (ScanTypeUtil.typeMatch(scanType, 4)) {
            safe = false;
            problems.add(SecurityProblemInfo.createFromAppInfo(appInfo,
                100, 0));
          }
        } else if (appInfo.getScore() == 7) {
          if (ScanTypeUtil.typeMatch(scanType, 4)
              || ScanTypeUtil.typeMatch(scanType, 32)) {
            safe = false;
            problems.add(SecurityProblemInfo.createFromAppInfo(appInfo,
                200, 5));
          }
        } else if (appInfo.getScore() == -1) {
          com.c.a.b.f pkgInfo = scanItems.get(i);
          unknownApps.add(pkgInfo);
        }
      }

      Logger
          .d("VirusSecurityScanAction", "parse cache finish: " + cacheResult.getList().size()
              + "-"
              + unknownApps.size());

      Logger.d("VirusSecurityScanAction", "scan from cloud begin: " + unknownApps.size());
      // With no connection, or no unknown apps, the cloud step is skipped and those apps leave
      // safe unchanged; a failed cloud scan is also passed over here without reporting an error.
      if (!unknownApps.isEmpty() && NetworkUtil.isConnected(appContext)) {
        com.c.a.a.f r = scanEngine.cloudScan(unknownApps);
        if (r.isSuccess()) {
          for (int i = 0; i < r.getList().size(); i++) {
            appInfo = (com.c.a.b.b_2) r.getList().get(i);
            if (appInfo.getScore() >= 8) {
              if (ScanTypeUtil.typeMatch(scanType, 4)) {
                safe = false;
                problems.add(SecurityProblemInfo.createFromAppInfo(appInfo,
                    100, 0));
              }
            } else if (appInfo.getScore() == 7) {
              if (ScanTypeUtil.typeMatch(scanType, 4)
                  || ScanTypeUtil.typeMatch(scanType, 32)) {
                safe = false;
                problems.add(SecurityProblemInfo.createFromAppInfo(appInfo,
                    200, 5));
              }
            } else if (appInfo.getScore() == -1) {
              Logger.d("VirusSecurityScanAction",
                  "scan from cloud result -1: " + appInfo.getPackageName());
            }
          }
        }
      }
      Logger.d("VirusSecurityScanAction", "scan from cloud end");

      Logger.d("VirusSecurityScanAction", "scan end: " + problems.size());
    } catch (Exception e) {
      Logger.error(e);
      // A scan that failed does not report the apps as clean.
      safe = false;
    } finally {
      responseFinish();
      // Posting in finally hands scanItems and the engine on after every exit, including early
      // returns and failures, and always after the finish has been reported.
      EventBus.getDefault().post(new PendingBatch(scanType, scanItems, scanEngine));
    }
  }
}

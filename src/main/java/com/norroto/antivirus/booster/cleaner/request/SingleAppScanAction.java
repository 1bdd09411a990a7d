/*
 * Scans a single installed app, given its package name, for threats. The constructor builds a scan
 * engine and looks up the app's PackageInfo. run() turns that into an engine scan item and checks
 * it against the engine cache. It sends apps that the cache scores -1 to the cloud scan, and it
 * collects apps scored 7, or 8 and up, as problems while clearing safe. getResponseResult() labels
 * the result with the app's name and attaches safe and the problem list only in states 3 and 4.
 */
package com.norroto.antivirus.booster.cleaner.request;

import android.content.pm.PackageInfo;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A action for scan single app
 */
public class SingleAppScanAction extends ScanTask {

  private List<PackageInfo> packages;

  private List<com.c.a.b.f> scanItems;

  private com.c.a.a.a_2 engine;

  private boolean safe = true;

  private List<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();

  private String packageName;

  public SingleAppScanAction(ScanTaskListener listener, String packageName) {
    super(listener);

    scanItems = new ArrayList<com.c.a.b.f>();
    packages = new ArrayList<PackageInfo>();

    // The cast truncates the value in [5, 10) to a whole number, so minDuration is 5000 to 9000;
    // for example 0.5 gives 7.5, then 7, then 7000.
    this.minDuration = (long) ((Math.random() * 5) + 5) * 1000;
    this.actionType = ScanTaskType.ACTION_VIRUS;
    this.timeout = 60 * 1000;
    this.packageName = packageName;
    engine = new com.c.a.a.a_2.a_3().setContext(ApplicationEx.getInstance())
        .setRegion(com.c.a.b.g.INTL).setConnectionTimeout(3000).setSocketTimeout(5000)
        .setToken("1111").setDeviceId("f6f6c36c707gc25g").setVerbose(1).build();

    // If the lookup fails the error is only logged and packages stays empty, so run() builds no
    // scan items for this app.
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(packageName, 0);
      this.packages.add(packageInfo);
    } catch (Exception e) {
      Logger.error(e);
    }
  }

  @Override
  protected ScanResult getResponseResult() {
    ScanResult result = new ScanResult();
    switch (this.responseState) {
      case 1:
        result.label = String.format(ResourceUtil
            .getString(R.string.single_app_scan_start), PackageUtils.getNameByPackage(packageName));
        break;
      case 2:
        result.label = String.format(ResourceUtil
            .getString(R.string.single_app_scan_start), PackageUtils.getNameByPackage(packageName));
        break;
      case 3:
      case 4:
        result.label = String.format(ResourceUtil
            .getString(R.string.single_app_scan_finish), PackageUtils.getNameByPackage(packageName));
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

      // A second call returns here, but the finally block still calls responseFinish.
      if (running.getAndSet(true)) {
        return;
      }

      synchronized (packages) {

        scanItems.clear();
        com.c.a.b.f populateResult;
        for (PackageInfo pInfo : packages) {
          if (pInfo != null && pInfo.applicationInfo != null) {
            populateResult = engine.populatePkgInfo(pInfo.packageName,
                pInfo.applicationInfo.publicSourceDir);
            scanItems.add(populateResult);
          }
        }
      }

      // Once the state has reached 4 the engine checks are skipped; the finally block still
      // reports the finish.
      if (responseState == 4) {
        return;
      }

      com.c.a.a.f cacheResult = engine.cacheCheck(scanItems);

      List<com.c.a.b.f> unknownApps = new ArrayList<com.c.a.b.f>();
      com.c.a.b.b_2 appInfo;
      // scanItems.get(i) below relies on the cache list having the same order as scanItems, so
      // that entry i of the result belongs to scan item i.
      for (int i = 0; i < cacheResult.getList().size(); i++) {
        appInfo = (com.c.a.b.b_2) cacheResult.getList().get(i);

        // A score of 8 and up, or of exactly 7, marks the app unsafe, each with its own pair of
        // problem values. A score of -1 means the cache has no verdict, and any other score leaves
        // safe as it is.
        if (appInfo.getScore() >= 8) {
          safe = false;
          problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 100, 0));
        } else if (appInfo.getScore() == 7) {
          safe = false;
          problems.add(SecurityProblemInfo.createFromAppInfo(appInfo, 200, 5));
        } else if (appInfo.getScore() == -1) {
          com.c.a.b.f pkgInfo = scanItems.get(i);
          unknownApps.add(pkgInfo);
        }
      }

      // Only apps without a cache verdict go to the cloud scan; a failed cloud scan is reported
      // through responseError, and cloud entries still at -1 are dropped.
      if (!unknownApps.isEmpty()) {
        com.c.a.a.f r = engine.cloudScan(unknownApps);
        if (r.isSuccess()) {
          for (int i = 0; i < r.getList().size(); i++) {
            appInfo = (com.c.a.b.b_2) r.getList().get(i);
            if (appInfo.getScore() >= 8) {
              safe = false;
              problems.add(SecurityProblemInfo.createFromAppInfo(appInfo,
                  100, 0));
            } else if (appInfo.getScore() == 7) {
              safe = false;
              problems.add(SecurityProblemInfo.createFromAppInfo(appInfo,
                  200, 5));
            }
          }
        } else {
          responseError();
        }
      }

      // If running has been cleared elsewhere, this normal finish is skipped, though the finally
      // block still calls responseFinish.
      if (!running.get()) {
        return;
      }

      responseFinish();
    } catch (Exception e) {
      Logger.error(e);
      // A scan that failed does not report the app as clean.
      safe = false;
    } finally {
      responseFinish();
    }
  }
}

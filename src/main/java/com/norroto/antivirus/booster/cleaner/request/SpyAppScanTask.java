/*
 * Checks the apps in a package list with scanner and records each one whose verdict is not GOOD as
 * a security problem. Quick mode runs no scan: it calls the start, update and finish stages in a
 * row, so the finished result reports safe with an empty list. Full mode loads the package list in
 * the background from the constructor, waits for it in run(), turns each package into a scan item
 * and passes the items to LegitScan. It then collects the flagged apps before finishing.
 */
package com.norroto.antivirus.booster.cleaner.request;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.ScanDataCache;
import com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class SpyAppScanTask extends ScanTask {

    private ArrayList<SecurityProblemInfo> problems = new ArrayList<SecurityProblemInfo>();
    private Context appContext;

    private final boolean quickMode;
    private com.c.a.a.a_2 scanner;
    private List<com.c.a.b.f> scanItems;
    private List<PackageInfo> packages;
    private boolean allLegit = true;
    private boolean packagesLoaded;

    public SpyAppScanTask(ScanTaskListener listener, boolean quickMode) {
        super(listener);
        scanItems = new ArrayList<com.c.a.b.f>();
        appContext = ApplicationEx.getInstance();
        packages = new ArrayList<PackageInfo>();
        // Quick mode waits 3000 or 4000 ms and full mode 15000 or 16000, because the cast
        // truncates to whole seconds before the multiply: random 0.7 gives 15 + 1.4 = 16.4, then
        // 16, then 16000.
        minDuration = (long) (quickMode ? 3 + Math.random() * 2 : 15 + Math.random() * 2) * 1000;
        // Full mode allows a minute before the timeout turns the step into an error.
        timeout = quickMode ? 10000 : 60000;
        actionType = ScanTaskType.ACTION_SPITE_APP;
        this.quickMode = quickMode;
        scanner = new com.c.a.a.a_2.a_3().setContext(ApplicationEx.getInstance())
            .setRegion(com.c.a.b.g.INTL)
            .setConnectionTimeout(3000).setSocketTimeout(5000).setToken("YOUR_TOKEN").setDeviceId("YOUR_DEVICE_ID")
            .setVerbose(1).build();

        if (!this.quickMode) {
            // Both this loader and run() lock packages, so the list is never read while it is
            // being filled. If run() gets the lock first, it waits there until the list is loaded.
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    synchronized (packages) {
                        packages.addAll(ScanDataCache.getInstance().getPackageListToScan(true));
                        // The flag is set under the lock before notifyAll, so run() leaves its
                        // wait only once the list is loaded, even after a spurious wakeup.
                        packagesLoaded = true;
                        packages.notifyAll();
                    }
                }
            });
        }
    }

    @Override
    protected ScanResult getResponseResult() {
        ScanResult result = new ScanResult();
        // Start and update results carry only a label; finished and error results also carry
        // allLegit and the problems collected.
        switch (responseState) {
            case 1:
            case 2:
                result.label = ResourceUtil.getString(R.string.sham_app_check_start);
                break;

            case 3:
            case 4:
                result.label = ResourceUtil.getString(R.string.sham_app_check_finish);
                result.safe = allLegit;
                result.payload = problems;
                break;
        }
        return result;

    }

    @Override
    public void run() {

        if (quickMode) {
            responseStart();
            responseUpdated();
            responseFinish();
        } else {
            try {
                responseStart();
                responseUpdated();

                synchronized (packages) {
                    while (!packagesLoaded) {
                        packages.wait();
                    }
                    scanItems.clear();
                    for (PackageInfo info : packages) {
                        // Packages without application info are skipped, since a scan item is
                        // built from its publicSourceDir.
                        if (info != null && info.applicationInfo != null) {
                            com.c.a.b.f packageScanItem = scanner.populatePkgInfo(info.packageName, info.applicationInfo.publicSourceDir);
                            scanItems.add(packageScanItem);
                        }
                    }
                }

                com.c.a.a.c_2 legitResult = scanner.LegitScan(scanItems);

                // A timeout during LegitScan has already set the error state, so the verdicts are
                // dropped; finally still calls responseFinish, which ignores state 4.
                if (responseState == 4) {
                    return;
                }
                // A second run of this step finishes without checking the verdicts. The second
                // responseFinish in finally does nothing once the state is 3.
                if (running.getAndSet(true)) {
                    responseFinish();
                    return;
                }
                for (com.c.a.b.c_2 result : legitResult.getAppLegitList()) {
                    if (result.getLegitState() != com.c.a.b.e.GOOD) {
                        allLegit = false;
                        problems.add(SecurityProblemInfo.createFromAppInfo(result, 200, 5));
                    }
                }

            } catch (Exception ex) {
                // Any failure, including an interrupt while waiting, is logged, and the step still
                // finishes with whatever problems were collected.
                Logger.error(ex);
            } finally {
                responseFinish();
            }
        }
    }

}

/*
 * Runs in the background as the middle step of an upload run that
 * UploadScanResultManager.initAndUpLoad starts. It fills packageInfos with the apps to scan,
 * populates each one through pkgInfoPopulator, and then calls uploadPendingResults. All list work
 * holds the packageInfos lock.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.content.pm.PackageInfo;

import com.c.a.b.f;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

final class LoadAppInfoTask implements Runnable {
    @Override
    public void run() {
        synchronized (UploadScanResultManager.packageInfos) {
            Logger.d("UploadScanResultManager", "start load app info");
            UploadScanResultManager.packageInfos.addAll(ScanDataCache.getInstance().getPackageListToScan(true));
            UploadScanResultManager.populatedPkgInfos.clear();
            for (PackageInfo pkg : UploadScanResultManager.packageInfos) {
                if (pkg == null || pkg.applicationInfo == null) {
                    continue;
                }
                // An app that throws while being populated is skipped, so populatedPkgInfos can
                // end up shorter than packageInfos.
                try {
                    f populated =
                            UploadScanResultManager.pkgInfoPopulator.populatePkgInfo(pkg.packageName,
                                    pkg.applicationInfo.publicSourceDir);
                    UploadScanResultManager.populatedPkgInfos.add(populated);
                } catch (Exception e) {
                }
            }
            Logger.d("UploadScanResultManager", "end load app info");
        }
        UploadScanResultManager.uploadPendingResults();
    }
}

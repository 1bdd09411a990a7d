/*
 * Builds the list of installed non-system packages that are not on the configured exclusion list,
 * retrying when the package query fails.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.norroto.antivirus.booster.cleaner.filter.config.AppConfig;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.AppListManager;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsUtil {

	/**
	 * Makes up to three attempts. Each attempt builds a fresh list and stops on the first success.
	 * A RuntimeException discards that attempt, waits 100 ms and tries again. The result is never
	 * null: after three failures it is an empty list.
	 */
	public static List<PackageInfo> getLocalAppsPkgInfo(Context context) {
		List<PackageInfo> ret = null;
		List<String> exclusionList = AppConfig.excludedPackages;
		
		int tryTimes = 0;
		while (tryTimes < 3) {
			try {
                ret = new ArrayList<PackageInfo>();
                List<PackageInfo> installedPackages = AppListManager.getInstance().getPackageInfoList(false);
                for (PackageInfo pkgInfo : installedPackages) {
                    if (exclusionList.contains(pkgInfo.packageName)) {
                        continue;
                    }

                    // Any package with the system flag set is left out, including system apps the
                    // user has updated.
                    if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                        continue;
                    }

                    ret.add(pkgInfo);
                }

                Logger.d("Sample", "=> Total installed packages: " + ret.size());
                break;
			} catch (RuntimeException e) {
				// a failed attempt leaves no partial result behind
				ret = null;
				tryTimes++;
				try {
					Thread.sleep(100);
				} catch (Exception e1) {
				}
			}
		}
		
		if(ret == null){
			ret = new ArrayList<PackageInfo>();
		}

		return ret;
	}
}

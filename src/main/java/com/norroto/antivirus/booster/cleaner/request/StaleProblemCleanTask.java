/*
 * Deletes stored unhandled security problems whose package name is missing from the set returned
 * by getPkgNameOfInstalledApp. That set is fetched only when at least one problem exists.
 */
package com.norroto.antivirus.booster.cleaner.request;

import com.norroto.antivirus.booster.cleaner.manager.AppListManager;
import com.norroto.antivirus.booster.cleaner.model.dao.SecurityProblemDao;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;

import java.util.List;
import java.util.Set;

public class StaleProblemCleanTask extends BaseTask {

    @Override
    public void run() {
        List<SecurityProblemInfo> problems = SecurityProblemDao.getUnHandleProblem();
        if (problems.size() > 0) {
            Set<String> pkgNames = AppListManager.getInstance().getPkgNameOfInstalledApp(true);
            for (SecurityProblemInfo p : problems) {
                if (!pkgNames.contains(p.packageName)) {
                    SecurityProblemDao.removeProblemInfo(p, true);
                }
            }
        }
    }
}

/*
 * Stores security problems as SecurityProblemInfo rows through ActiveAndroid, matched by package
 * name. For each add or remove, the caller chooses whether it runs on the caller's own thread
 * (sync true) or is passed to TaskScheduler.run. An add first deletes every row with the same
 * packageName and then saves the given object, so each package keeps a single stored problem after
 * an add.
 */
package com.norroto.antivirus.booster.cleaner.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;

import java.util.ArrayList;
import java.util.List;

public class SecurityProblemDao {

    /**
     * Any Exception or Throwable from the query is swallowed and the list is returned anyway, so
     * callers never get null or an error. A failed read looks the same as having no problems.
     */
    public static List<SecurityProblemInfo> getUnHandleProblem() {
        List<SecurityProblemInfo> list = new ArrayList<>();
        try {
            list.addAll(new Select()
                    .from(SecurityProblemInfo.class)
                    .execute());
        } catch (Exception ignore) {
        } catch (Throwable ignore) {
        }
        return list;
    }

    /**
     * With sync true the delete and save finish before this returns. With false, both steps run
     * together later in the task passed to TaskScheduler.run.
     */
    public static void addProblemInfo(final SecurityProblemInfo info, final boolean sync) {
        if (sync) {
            deleteProblemInfo(info);
            saveProblemInfo(info);
        } else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    deleteProblemInfo(info);
                    saveProblemInfo(info);
                }
            });
        }
    }

    public static void removeProblemInfo(final SecurityProblemInfo info, final boolean sync) {
        if (sync) {
            deleteProblemInfo(info);
        } else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    deleteProblemInfo(info);
                }
            });
        }
    }

    private static void saveProblemInfo(SecurityProblemInfo info) {
        info.save();
    }

    /**
     * Matches on packageName only, so every row for that package is removed, not just the row
     * backing this object; delete errors are swallowed.
     */
    private static void deleteProblemInfo(SecurityProblemInfo info) {
        try {
            new Delete().from(SecurityProblemInfo.class).where("packageName=?", info.packageName).execute();
        } catch (Exception ignore) {
        }
    }
}

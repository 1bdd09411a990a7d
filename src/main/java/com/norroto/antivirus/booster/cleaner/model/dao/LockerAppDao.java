/*
 * Keeps the set of locked package names as LockerApp rows through ActiveAndroid. The read turns
 * the stored rows into a plain list of package names. Adding hands a remove-then-save step to
 * TaskScheduler.run and then posts LockerAppChangedEvent on the default EventBus. Removing runs
 * directly on the caller's thread and posts nothing.
 */
package com.norroto.antivirus.booster.cleaner.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.event.LockerAppChangedEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.LockerApp;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LockerAppDao {
    public static List<String> getLockerAppList() {
        List<LockerApp> lockerAppList = new Select()
                .from(LockerApp.class)
                .execute();
        List<String> list = new ArrayList<String>();
        for (LockerApp lockerApp: lockerAppList) {
            list.add(lockerApp.packageName);
        }
        return list;
    }

    /**
     * Any exception from the delete is swallowed, so a failed delete looks the same to the caller
     * as one that matched no rows.
     */
    public static void removeLockerApp(String packageName) {
        try {
            new Delete().from(LockerApp.class).where("packageName=?", packageName).execute();
        } catch (Exception ignore) {
        }
    }

    public static void addLockerApp(final String packageName) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Deleting every row with this name first means a repeated add replaces the entry
                // rather than duplicating it.
                removeLockerApp(packageName);
                LockerApp lockerApp = new LockerApp();
                lockerApp.packageName = packageName;
                lockerApp.save();
                EventBus.getDefault().post(new LockerAppChangedEvent());
            }
        });
    }

}

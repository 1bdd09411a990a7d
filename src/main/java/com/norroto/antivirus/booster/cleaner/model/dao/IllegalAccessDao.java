/*
 * Stores package names with a time stamp as IllegalAccessInfo rows through ActiveAndroid. The read
 * runs on the caller's thread and returns every stored row. The add hands its work to
 * TaskScheduler.run and, after saving, posts IllegalAccessUpdatedEvent on the default EventBus so
 * subscribers can reload.
 */
package com.norroto.antivirus.booster.cleaner.model.dao;

import com.activeandroid.query.Select;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.event.IllegalAccessUpdatedEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.IllegalAccessInfo;

import de.greenrobot.event.EventBus;

import java.util.List;

public class IllegalAccessDao {
    public static List<IllegalAccessInfo> getIllegalAccessInfoList() {
        return new Select()
                .from(IllegalAccessInfo.class)
                .execute();
    }

    /**
     * Each call inserts a new row and never deletes one, so one package can appear many times,
     * told apart by timeStamp.
     */
    public static void addIllegalAccessInfo(final String packageName) {
        TaskScheduler.run(
                new Runnable() {
                    @Override
                    public void run() {
                        IllegalAccessInfo info = new IllegalAccessInfo();
                        info.packageName = packageName;
                        info.timeStamp = System.currentTimeMillis();
                        info.save();
                        EventBus.getDefault().post(new IllegalAccessUpdatedEvent());
                    }
                }
        );
    }
}

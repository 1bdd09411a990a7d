/*
 * Remembers Wi-Fi networks already checked, as WifiInfo rows matched by BSSID through
 * ActiveAndroid. Adding hands a remove-then-save step to TaskScheduler.run and afterwards tells
 * ScanDataCache that the data changed. Removal and the read run on the caller's thread.
 */
package com.norroto.antivirus.booster.cleaner.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.ScanDataCache;
import com.norroto.antivirus.booster.cleaner.model.pojo.WifiInfo;

import java.util.List;

public class WifiInfoDao {

    public static List<WifiInfo> getCheckedWifiList() {
        return new Select()
                .from(WifiInfo.class)
                .execute();
    }

    public static void addCheckedWifiInfo(final String bssid, final String ssid) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Deleting by BSSID first means a repeat add for the same access point replaces
                // its row, so a changed SSID is updated rather than duplicated.
                removeCheckedWifiInfo(bssid);
                WifiInfo info = new WifiInfo();
                info.bssid = bssid;
                info.ssid = ssid;
                info.save();

                ScanDataCache.getInstance().notifyWifiInfoChanged();
            }
        });
    }

    public static void removeCheckedWifiInfo(final String bssid) {
        try {
            new Delete().from(WifiInfo.class).where("bssid=?", bssid).execute();
        } catch (Exception ignore) {
        }
    }
}

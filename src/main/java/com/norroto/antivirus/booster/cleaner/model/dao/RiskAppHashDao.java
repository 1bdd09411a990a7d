/*
 * Tracks which app hash codes are marked as uploaded, stored as RiskAppHashUploaded rows through
 * ActiveAndroid. The read returns every stored hash and logs each one. Adding hands a
 * delete-then-save step to TaskScheduler.run, while removal runs on the caller's thread. No event
 * is posted after a change, so readers see new rows only when they query again.
 */
package com.norroto.antivirus.booster.cleaner.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.pojo.RiskAppHashUploaded;

import java.util.ArrayList;
import java.util.List;

public class RiskAppHashDao {
    public static List<String> getRiskAppHashcodeUploadedList() {
        List<RiskAppHashUploaded> uploadedRows = new Select()
                .from(RiskAppHashUploaded.class)
                .execute();
        List<String> list = new ArrayList<String>();
        for (RiskAppHashUploaded riskAppHash : uploadedRows) {
            list.add(riskAppHash.appHashcode);
            // Writes one log line per row under a fixed tag, so the log output grows with the
            // number of stored hashes.
            Logger.info("RiskAppHashcodeUploadedDAO",riskAppHash.appHashcode);
        }
        return list;
    }

    /**
     * Exceptions from the delete are swallowed; an unknown hash simply deletes nothing.
     */
    public static void removeAppHashcode(String appHashcode) {
        try {
            new Delete().from(RiskAppHashUploaded.class).where("appHashcode=?", appHashcode).execute();
        } catch (Exception ignore) {
        }
    }

    public static void addLoadedApp(final String appHashcode) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Removing any row with this hash first means adding the same hash twice leaves
                // one row, not two.
                removeAppHashcode(appHashcode);
                RiskAppHashUploaded riskAppHash = new RiskAppHashUploaded();
                riskAppHash.appHashcode = appHashcode;
                riskAppHash.save();
            }
        });
    }

}

/*
 * Reads and writes server configuration JSON as ServerConfigInfo rows through ActiveAndroid. The
 * read returns every stored row, and saving hands the insert to TaskScheduler.run. Removal deletes
 * rows whose primaryKey column equals the literal primary_key and swallows any error.
 */
package com.norroto.antivirus.booster.cleaner.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.pojo.ServerConfigInfo;

import java.util.List;

public class ServerConfigDao {
    public static List<ServerConfigInfo> getConfiguration() {
        return new Select()
                .from(ServerConfigInfo.class)
                .execute();
    }

    public static void removeConfigurationInfo() {
        try {
            new Delete().from(ServerConfigInfo.class).where("primaryKey=?", "primary_key").execute();
        } catch (Exception ignore) {
        }
    }

    /**
     * Each call builds a new row with only dataJson set; nothing is deleted beforehand in this
     * method.
     */
    public static void saveConfiguration(final String dataJson) {
        TaskScheduler.run(
                new Runnable() {
                    @Override
                    public void run() {
                        ServerConfigInfo info = new ServerConfigInfo();
                        info.dataJson = dataJson;
                        info.save();
                    }
                }
        );
    }
}

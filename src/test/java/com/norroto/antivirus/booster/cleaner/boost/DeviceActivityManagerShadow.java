package com.norroto.antivirus.booster.cleaner.boost;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test side of the device stand-in: ActivityManager answers the memory of a pid from the same
 * process table that stubs/bin/ps and stubs/bin/top print (its RSS column, as PSS), and records
 * every package it is asked to stop (Robolectric keeps only the last one).
 */
@Implements(ActivityManager.class)
public class DeviceActivityManagerShadow extends ShadowActivityManager {
    public static final List<String> killed = Collections.synchronizedList(new ArrayList<String>());

    /** Where the scripts read the table: $DEVICE_PROCESS_TABLE, else target/device/processes.txt. */
    public static File processTable() {
        String path = System.getenv("DEVICE_PROCESS_TABLE");
        return new File(path != null && !path.isEmpty() ? path : "target/device/processes.txt");
    }

    public static void writeProcessTable(String... rows) throws Exception {
        File table = processTable();
        table.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(table.toPath(), String.join("\n", rows).concat("\n").getBytes("UTF-8"));
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws Exception {
        List<String> rows = processTable().exists() ? Files.readAllLines(processTable().toPath()) : new ArrayList<String>();
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            for (String row : rows) {
                String[] f = row.trim().split("\\s+");
                if (f.length >= 6 && !f[0].startsWith("#") && f[1].equals(String.valueOf(pids[i]))) {
                    infos[i].dalvikPss = Integer.parseInt(f[3]);
                }
            }
        }
        return infos;
    }

    @Override
    @Implementation
    protected void killBackgroundProcesses(String packageName) {
        killed.add(packageName);
        super.killBackgroundProcesses(packageName);
    }
}

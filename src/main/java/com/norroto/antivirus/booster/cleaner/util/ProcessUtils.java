package com.norroto.antivirus.booster.cleaner.util;

import android.app.ActivityManager;
import android.content.Context;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.pojo.AppInfo;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs ps and top and parses their text output as whitespace-separated columns. Failures are
 * swallowed, so callers get a fallback (-1, an empty list, null or "") instead of an exception.
 */
public class ProcessUtils {
    /**
     * Returns the pid from the first ps line that ends with processName. Returns -1 when ps cannot run, no
     * line matches or the second column is not a number. Example: "u0_a12   1234  567 ...
     * com.example.app" collapses to single spaces and gives 1234.
     */
    public static int getPid(String processName) {
        String psLine = null;
        int pid = -1;
        Process exec = null;
        BufferedReader bufferedReader = null;
        DataOutputStream dataOutputStream = null;
        try {
            exec = Runtime.getRuntime().exec("ps");
            dataOutputStream = new DataOutputStream(exec.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            dataOutputStream.flush();
        } catch (Throwable th) {
            // the output is read below even when starting failed
        }
        try {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            // The loop stops at the first matching line or at end of output, and either way the
            // process is destroyed. If ps never started, the reader is null and the exception is
            // swallowed here, leaving -1.
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    if (!readLine.endsWith(processName)) {
                        continue;
                    }
                    psLine = readLine;
                }
                exec.destroy();
                exec.waitFor();
                break;
            }
        } catch (Throwable th) {
        }
        try {
            if (!StringUtil.isEmpty(psLine)) {
                // the second column of a ps line is the pid
                pid = Integer.valueOf(psLine.replaceAll("\\s+", " ").split(" ")[1]);
            }
        } catch (Throwable th) {
        }
        return pid;
    }

    /**
     * Lists processes from ps, taking the last column as the processName and the second as the
     * pid, with memorySize (in bytes) looked up by that pid. When userOnly is false the header row is read too, but its "PID"
     * column fails to parse and the row is dropped.
     */
    public static ArrayList<ConfigItem> getRunningAppList(boolean userOnly) {
        BufferedReader bufferedReader = null;
        ApplicationEx myApplication = ApplicationEx.getInstance();
        ArrayList<ConfigItem> arrayList = new ArrayList<ConfigItem>();
        Process process = null;
        DataOutputStream dataOutputStream = null;
        try {
            process = Runtime.getRuntime().exec("ps");
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataOutputStream.flush();
        } catch (Throwable th) {
            // the output is read below even when starting failed
        }
        try {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // A line that cannot be parsed is skipped on its own, so one bad row does not end
                // the listing.
                try {
                    // when filtering, only user processes ("u0...") other than ps itself are kept
                    if (!userOnly || (readLine.toLowerCase().startsWith("u0") && !readLine.endsWith("ps"))) {
                        readLine = readLine.replaceAll("\\s+", " ");
                        ConfigItem item = new ConfigItem();
                        String[] split = readLine.split(" ");
                        item.processName = split[split.length - 1];
                        item.pid = Integer.valueOf(split[1]);
                        item.memorySize = SystemUtils.getMemorySizebyPid(myApplication, item.pid);
                        arrayList.add(item);
                    }
                } catch (Exception e) {
                }
            }
            // ps is waited for only once its output is read, so a list longer than the pipe
            // holds cannot block it
            process.waitFor();
            process.destroy();
        } catch (Throwable th) {
        }
        return arrayList;
    }

    /**
     * Returns "" when the activity manager is unavailable or no running entry has this process's
     * pid.
     */
    public static String getCurrentProcessName(Context context) {
        int myPid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
                if (runningAppProcessInfo.pid == myPid) {
                    return runningAppProcessInfo.processName;
                }
            }
        }
        return "";
    }

    /**
     * Sums the CPU percentages of at most 15 top rows, leaving out this app and top itself. The
     * percentages are those filled by getRealTimeCpuUsageList.
     */
    public static int getRealTimeCpuInfoWithFilter() {
        List<AppInfo> usageList;
        int total = 0;
        usageList = getRealTimeCpuUsageList(15, true);
        for (AppInfo appInfo : usageList) {
            total += appInfo.cpuPercent;
        }
        return total;
    }

    /**
     * Returns the first top row whose name, without any ":" suffix, equals packageName, or null when none
     * matches or parsing fails. Its pid, cpuPercent and processName are filled.
     */
    public static AppInfo getRealTimeCpuInfoForName(String packageName) {
        int cpuColumn = -1;
        AppInfo info = null;
        Process exec = null;
        BufferedReader bufferedReader = null;
        DataOutputStream dataOutputStream = null;
        try {
            exec = Runtime.getRuntime().exec("top -d 1 -n 1 -s cpu -m 20");
            dataOutputStream = new DataOutputStream(exec.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            dataOutputStream.flush();
            exec.waitFor();
        } catch (Throwable th) {
            // the output is read below even when starting or waiting failed
        }
        try {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            int pidColumn = -1;
            boolean headerFound = false;
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    return info;
                }
                String lowerLine = readLine.toLowerCase(Locale.ROOT);
                if (lowerLine.contains("pid") && lowerLine.contains("name")) {
                    // header line: remember the columns of pid and cpu
                    String header = lowerLine.replaceAll("\\s+", " ");
                    if (header.startsWith(" ")) {
                        header = header.substring(1);
                    }
                    String[] headerColumns = header.split(" ");
                    for (int column = 0; column < headerColumns.length; column++) {
                        if (headerColumns[column].startsWith("pid")) {
                            pidColumn = column;
                        } else if (headerColumns[column].startsWith("cpu")) {
                            cpuColumn = column;
                        }
                    }
                    headerFound = true;
                } else if (headerFound) {
                    String row = lowerLine.replaceAll("\\s+", " ");
                    if (row.startsWith(" ")) {
                        row = row.substring(1);
                    }
                    String[] columns = row.split(" ");
                    String name = columns[columns.length - 1];
                    // A name like "com.example:remote" is cut to "com.example", so secondary
                    // processes match their package.
                    if (name.contains(":")) {
                        name = name.split(":")[0];
                    }
                    if (name.equals(packageName)) {
                        info = new AppInfo();
                        info.pid = Integer.valueOf(columns[pidColumn]);
                        info.cpuPercent = Integer.valueOf(columns[cpuColumn].replace("%", ""));
                        info.processName = name;
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
            return info;
        } catch (Throwable th) {
            return info;
        } finally {
            // top is ended (and its output closed) on every return
            if (exec != null) {
                exec.destroy();
            }
        }
    }

    /**
     * Parses one top sample of at most maxCount rows sorted by CPU. Each row becomes an AppInfo with
     * its pid, its cpuPercent ("12%" gives 12) and its processName
     * without any ":" suffix. With excludeSelf set, this app and top are left out.
     */
    public static List<AppInfo> getRealTimeCpuUsageList(int maxCount, boolean excludeSelf) {
        int pidColumn = -1;
        List<AppInfo> arrayList = new ArrayList<AppInfo>();
        String command = "top -d 1 -n 1 -s cpu -m " + maxCount;
        DataOutputStream dataOutputStream = null;
        BufferedReader bufferedReader = null;
        Process exec = null;
        try {
            exec = Runtime.getRuntime().exec(command);
            dataOutputStream = new DataOutputStream(exec.getOutputStream());
            bufferedReader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
            dataOutputStream.flush();
            exec.waitFor();
        } catch (Throwable th) {
            // the output is read below even when starting or waiting failed
        }
        try {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            int cpuColumn = -1;
            boolean headerFound = false;
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    return arrayList;
                }
                String lowerLine = readLine.toLowerCase();
                // "pıd" covers the dotless i produced by lower-casing under a Turkish locale
                if ((lowerLine.contains("pid") || lowerLine.contains("pıd")) && lowerLine.contains("name")) {
                    // This is the header line; it fixes the pid and cpu column positions, and data
                    // rows are read only after it.
                    String header = lowerLine.replaceAll("\\s+", " ");
                    if (header.startsWith(" ")) {
                        header = header.substring(1);
                    }
                    String[] headerColumns = header.split(" ");
                    for (int column = 0; column < headerColumns.length; column++) {
                        if (headerColumns[column].startsWith("pid") || headerColumns[column].startsWith("pıd")) {
                            pidColumn = column;
                        } else if (headerColumns[column].startsWith("cpu")) {
                            cpuColumn = column;
                        }
                    }
                    headerFound = true;
                } else if (headerFound) {
                    String row = lowerLine.replaceAll("\\s+", " ");
                    if (row.startsWith(" ")) {
                        row = row.substring(1);
                    }
                    String[] columns = row.split(" ");
                    AppInfo info = new AppInfo();
                    info.pid = Integer.valueOf(columns[pidColumn]);
                    info.cpuPercent = Integer.valueOf(columns[cpuColumn].replace("%", ""));
                    info.processName = columns[columns.length - 1];
                    if (info.processName.contains(":")) {
                        info.processName = info.processName.split(":")[0];
                    }
                    if (!excludeSelf || (!info.processName.equals(ApplicationEx.getInstance().getPackageName()) && !info.processName.equals("top"))) {
                        arrayList.add(info);
                    }
                }
            }
        } catch (Exception e) {
            // An unparsable row ends the loop, and the rows collected so far are returned.
            Logger.error(e);
        } finally {
            // top is ended (and its output closed) on every return
            if (exec != null) {
                exec.destroy();
            }
        }
        return arrayList;
    }
}

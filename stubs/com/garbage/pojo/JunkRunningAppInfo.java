// Stand-in for the junk-scan SDK (com.garbage), which no registry serves: one running app in the
// memory row; cleaning the row stops the apps whose hasSelect is set.
package com.garbage.pojo;

public class JunkRunningAppInfo {
    public String packageName;
    /** Bytes (proportional set size) of the app's processes. */
    public long memorySize;
    public boolean hasSelect = true;

    public JunkRunningAppInfo(String packageName, long memorySize) {
        this.packageName = packageName;
        this.memorySize = memorySize;
    }
}

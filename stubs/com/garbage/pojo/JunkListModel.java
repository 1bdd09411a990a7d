// Stand-in for the junk-scan SDK (com.garbage), which no registry serves: what one row of junk
// is. size is the sum of the bytes under pathList (for the memory row: the sum of
// memoryJunkList's memorySize).
package com.garbage.pojo;

import java.util.ArrayList;
import java.util.List;

public class JunkListModel {
    public static final int TYPE_CACHE = 1;
    public static final int TYPE_APK = 2;
    public static final int TYPE_RESIDUAL = 3;
    public static final int TYPE_MEMORY = 5;
    /** Ad-cache folders; the junk screen shows these with its ad icon and appName. */
    public static final int TYPE_AD = 10;

    public int mJunkType;
    public String appName;
    /** The package the junk belongs to; null when there is none (ad folders, unreadable APKs). */
    public String packageName;
    public long size;
    /** Files and folders that cleaning this row deletes. */
    public List<String> pathList = new ArrayList<String>();
    /** Only on the memory row: the running apps it would stop. */
    public List<JunkRunningAppInfo> memoryJunkList;
}

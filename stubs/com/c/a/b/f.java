// Stand-in for the virus-scan SDK, which no registry serves: one app prepared for scanning by
// a_2.populatePkgInfo (package name, APK path and the MD5 of the APK file).
package com.c.a.b;

public class f {
    private final String packageName;
    private final String apkPath;
    private final String md5;

    public f(String packageName, String apkPath, String md5) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.md5 = md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getMd5() {
        return md5;
    }
}

/*
 * ActiveAndroid row for a security problem found in a package, also Serializable so it can be
 * passed whole. Only packageName, virusName and subType are columns; the other fields live in
 * memory only. createFromAppInfo fills the fields from a scanned-app object plus the given type
 * and subType.
 */
package com.norroto.antivirus.booster.cleaner.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

@Table(name = "security_problem")
public class SecurityProblemInfo extends Model implements Serializable {

    @Column(name = "packageName", notNull = true)
    public String packageName = "";

    @Column(name = "virusName")
    public String virusName = "";

    @Column(name = "subType")
    public int subType;

    public int score;

    public String apkPath = "";
    public int type;

    public String remark = "";

    public String note = "";

    public String[] summary;

    public com.c.a.b.e legitState;

    public String md5 = "";

    public boolean flagged;

    public boolean ignored;

    public String category = "";

    /** UI state of the result list (checked for the one-tap fix); not a column. */
    public boolean selected;

    /** Verdict carried as a scan payload; not a column. */
    public boolean isSafe;

    /**
     * Copies package name, APK path, virus name, score, legit state, summary, category and MD5
     * from the given object and sets both types. remark, note, flagged, ignored and selected keep
     * their defaults.
     */
    public static SecurityProblemInfo createFromAppInfo(com.c.a.b.b_2 appInfo, int type, int subType) {
        SecurityProblemInfo problemInfo = new SecurityProblemInfo();
        problemInfo.packageName = appInfo.getPackageName();
        problemInfo.apkPath = appInfo.getApkPath();
        problemInfo.virusName = appInfo.getVirusNameInCloud();
        problemInfo.score = appInfo.getScore();
        problemInfo.type = type;
        problemInfo.subType = subType;
        problemInfo.legitState = appInfo.getLegitState();
        problemInfo.summary = appInfo.getSummary();
        problemInfo.category = appInfo.getCategory();
        problemInfo.md5 = appInfo.getMd5();

        return problemInfo;
    }

}

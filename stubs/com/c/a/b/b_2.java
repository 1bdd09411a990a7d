// Stand-in for the virus-scan SDK, which no registry serves: the verdict on one app. Scores: -1
// unknown, 0-6 clean, 7 malware, 8 and more virus.
package com.c.a.b;

public class b_2 {
    private final f item;
    private final int score;
    private final String virusName;
    private final String category;
    private final String[] summary;
    private final e legitState;

    public b_2(f item, int score, String virusName, String category, String[] summary, e legitState) {
        this.item = item;
        this.score = score;
        this.virusName = virusName;
        this.category = category;
        this.summary = summary;
        this.legitState = legitState;
    }

    public String getPackageName() {
        return item.getPackageName();
    }

    public String getApkPath() {
        return item.getApkPath();
    }

    public String getMd5() {
        return item.getMd5();
    }

    public int getScore() {
        return score;
    }

    public String getVirusNameInCloud() {
        return virusName;
    }

    public String getCategory() {
        return category;
    }

    public String[] getSummary() {
        return summary;
    }

    public e getLegitState() {
        return legitState;
    }
}

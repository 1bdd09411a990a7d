// Stand-in for the app-update library's model (not served by any registry here): the newest
// version as the server's update check describes it.
package com.appupdate.core.model;

public class UpdateInfo {
    private final int versionCode;
    private final String versionName;
    private final String title;
    private final String description;
    private final String url;
    private final boolean googlePlay;

    public UpdateInfo(int versionCode, String versionName, String title, String description, String url,
                      boolean googlePlay) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.title = title;
        this.description = description;
        this.url = url;
        this.googlePlay = googlePlay;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Where the new version is had (a store page when isGooglePlay()). */
    public String getUrl() {
        return url;
    }

    public boolean isGooglePlay() {
        return googlePlay;
    }
}

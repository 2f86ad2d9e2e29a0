/*
 * Immutable record of one release the server offers: publish date, version name, size text and
 * change log behind getters. The download address is left package-private, so only the updater in
 * this package reads it.
 */
package com.jalnotra.update;

/**
 * 服务器提供的新版本
 */
public final class AppInfo {
    private final String publishDate;
    private final String appVer;
    private final String appSize;
    private final String changeLog;
    /** 下载地址 */
    final String downUrl;

    AppInfo(String publishDate, String appVer, String appSize, String changeLog, String downUrl) {
        this.publishDate = publishDate;
        this.appVer = appVer;
        this.appSize = appSize;
        this.changeLog = changeLog;
        this.downUrl = downUrl;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getAppSize() {
        return appSize;
    }

    public String getChangeLog() {
        return changeLog;
    }
}

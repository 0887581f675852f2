package com.taptap.sdk.cloudsave;

/**
 * Stand-in for the TapTap cloud save's archive description (the TapTap SDK is not available
 * here).
 */
public class ArchiveMetadata {

    final String name;
    final String summary;
    final String extra;
    final int playtime;

    public ArchiveMetadata(String name, String summary, String extra, int playtime) {
        this.name = name;
        this.summary = summary;
        this.extra = extra;
        this.playtime = playtime;
    }
}

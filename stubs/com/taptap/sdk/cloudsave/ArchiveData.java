package com.taptap.sdk.cloudsave;

/**
 * Stand-in for the TapTap cloud save's stored archive record (the TapTap SDK is not available
 * here). Sizes are in bytes, times in milliseconds since the epoch.
 */
public class ArchiveData {

    private final String uuid;
    private final String fileId;
    private final String name;
    private final String summary;
    private final String extra;
    private final int playtime;
    private final long saveSize;
    private final long createdTime;
    private final long modifiedTime;

    ArchiveData(String uuid, String fileId, ArchiveMetadata metadata, long saveSize,
                long createdTime, long modifiedTime) {
        this.uuid = uuid;
        this.fileId = fileId;
        this.name = metadata.name;
        this.summary = metadata.summary;
        this.extra = metadata.extra;
        this.playtime = metadata.playtime;
        this.saveSize = saveSize;
        this.createdTime = createdTime;
        this.modifiedTime = modifiedTime;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFileId() {
        return fileId;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getExtra() {
        return extra;
    }

    public int getPlaytime() {
        return playtime;
    }

    public long getSaveSize() {
        return saveSize;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }
}

package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.ArchiveData;

import java.util.List;

/**
 * Stand-in for the TapTap cloud save's request callback (the TapTap SDK is not available here).
 */
public interface TapCloudSaveRequestCallback {

    void onArchiveCreated(ArchiveData archiveData);

    void onArchiveDeleted(ArchiveData archiveData);

    void onArchiveUpdated(ArchiveData archiveData);

    void onArchiveListResult(List<ArchiveData> list);

    void onArchiveCoverResult(byte[] bytes);

    void onArchiveDataResult(byte[] bytes);

    void onRequestError(int code, String message);
}

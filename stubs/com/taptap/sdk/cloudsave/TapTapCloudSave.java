package com.taptap.sdk.cloudsave;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the TapTap cloud save service (the TapTap SDK is not available here).
 * A small in-memory store plays the game's save server: archives are kept in creation order,
 * each upload gets a new fileId (both numbered in order), and every answer comes on a later turn of the main looper, as
 * a server's reply would. The cover path is not used.
 */
public class TapTapCloudSave {

    private static final String TAG = "TapTapCloudSave";

    // uuid -> archive, in creation order (replacing a value keeps its place)
    private static final Map<String, ArchiveData> archives = new LinkedHashMap<>();
    // uuid -> bytes of the archive's current file
    private static final Map<String, byte[]> contents = new HashMap<>();
    // the server numbers archives and uploaded files in order
    private static int lastArchive = 0;
    private static int lastFile = 0;

    /**
     * Lists only archives created since this process started, because the store lives in memory;
     * the TapTap cloud save service also returns archives saved on its servers in earlier
     * sessions.
     */
    public static void getArchiveList(final TapCloudSaveRequestCallback callback) {
        post(() -> callback.onArchiveListResult(new ArrayList<>(archives.values())));
    }

    public static void createArchive(final ArchiveMetadata metadata, final String filePath,
                                     String coverPath, final TapCloudSaveRequestCallback callback) {
        post(() -> {
            byte[] bytes = readFile(filePath, callback);
            if (bytes == null) {
                return;
            }
            long now = System.currentTimeMillis();
            String uuid = "archive-" + (++lastArchive);
            ArchiveData data = new ArchiveData(uuid, "file-" + (++lastFile), metadata,
                    bytes.length, now, now);
            archives.put(uuid, data);
            contents.put(uuid, bytes);
            Log.d(TAG, "created " + uuid + ", " + bytes.length + " bytes");
            callback.onArchiveCreated(data);
        });
    }

    public static void updateArchive(final String uuid, final ArchiveMetadata metadata,
                                     final String filePath, String coverPath,
                                     final TapCloudSaveRequestCallback callback) {
        post(() -> {
            ArchiveData old = archives.get(uuid);
            if (old == null) {
                callback.onRequestError(404, "archive not found: " + uuid);
                return;
            }
            byte[] bytes = readFile(filePath, callback);
            if (bytes == null) {
                return;
            }
            ArchiveData data = new ArchiveData(uuid, "file-" + (++lastFile), metadata,
                    bytes.length, old.getCreatedTime(), System.currentTimeMillis());
            archives.put(uuid, data);
            contents.put(uuid, bytes);
            Log.d(TAG, "updated " + uuid + ", " + bytes.length + " bytes");
            callback.onArchiveUpdated(data);
        });
    }

    public static void getArchiveData(final String uuid, final String fileId,
                                      final TapCloudSaveRequestCallback callback) {
        post(() -> {
            ArchiveData data = archives.get(uuid);
            if (data == null || !data.getFileId().equals(fileId)) {
                callback.onRequestError(404, "archive file not found: " + uuid + "/" + fileId);
                return;
            }
            callback.onArchiveDataResult(contents.get(uuid).clone());
        });
    }

    public static void deleteArchive(final String uuid, final TapCloudSaveRequestCallback callback) {
        post(() -> {
            ArchiveData data = archives.remove(uuid);
            if (data == null) {
                callback.onRequestError(404, "archive not found: " + uuid);
                return;
            }
            contents.remove(uuid);
            Log.d(TAG, "deleted " + uuid);
            callback.onArchiveDeleted(data);
        });
    }

    /** Reads the uploaded file; on failure answers with an error and returns null. */
    private static byte[] readFile(String filePath, TapCloudSaveRequestCallback callback) {
        try {
            return Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "read archive file failed: " + filePath, e);
            callback.onRequestError(400, "read archive file failed: " + e.getMessage());
            return null;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

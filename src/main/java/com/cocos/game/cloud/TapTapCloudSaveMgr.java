/*
 * Bridges cloud-save commands from the JS layer to the TapTap cloud save SDK for a single archive
 * that is recognised by a fixed name. handleCommand parses the JSON params and routes them to
 * save, load, list or delete. Each of these checks readiness, runs the SDK call on the main thread
 * through runOnMain, and answers from the SDK callbacks with one *_result event carrying either
 * success or code plus errorMessage. The singleton holds three pieces of shared state. The
 * activity comes from attach, which must run before any command or every command fails with -1.
 * The cached archive uuid is refreshed or cleared by save, list and delete. The saving flag stays
 * set from the start of an upload until its callback fires.
 */
package com.cocos.game.cloud;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cocos.game.SdkDispatcher;
import com.cocos.game.TaptapLoginMgr;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TapTapCloudSaveMgr：桥接 TapTap Cloud Save SDK 到 JS 层。
 * <p>
 * 单存档模型：当前游戏只用一个云存档（按固定 name 识别），不做多槽位。
 * uuid 运行时从云端存档列表里解析，不硬编码。
 * <p>
 * 前置条件：TapTap SDK 已初始化（依赖 TaptapLoginMgr）。
 * <p>
 * 约定：
 * - 业务命令：cloud_save / cloud_load / cloud_list / cloud_delete
 * - 结果事件：*_result，回包 json 里带 success；失败时带 code + errorMessage
 * - code 规则：
 * -  负数：本 manager 私有错误；-3 为重入拒绝
 * -  SDK 错误码原样用 code 回传
 */
public class TapTapCloudSaveMgr {

    private static final String TAG = "TapTapCloudSaveMgr";

    // 业务命令（JS → Native）
    public static final String CMD_SAVE = "cloud_save";
    public static final String CMD_LOAD = "cloud_load";
    public static final String CMD_LIST = "cloud_list";
    public static final String CMD_DELETE = "cloud_delete";

    // 结果事件（Native → JS）
    public static final String EVENT_SAVE = "cloud_save_result";
    public static final String EVENT_LOAD = "cloud_load_result";
    public static final String EVENT_LIST = "cloud_list_result";
    public static final String EVENT_DELETE = "cloud_delete_result";

    // 固定存档名（按 name 识别唯一存档），不硬编码 uuid
    private static final String ARCHIVE_NAME = "mumu_island_save";
    // 默认存档摘要
    private static final String SUMMARY = "沐沐风海岛存档";
    // 临时文件：写在缓存目录
    private static final String CACHE_DIR = "cloudsave";
    /**
     * Every save writes to this same file name, so the path handed to the SDK is reused and its
     * content is replaced each time.
     */
    private static final String CACHE_FILE = "archive.json";

    /**
     * Created lazily by getInstance and never reset, so the activity, cached uuid and saving flag
     * live for the whole process.
     */
    private static TapTapCloudSaveMgr instance;

    /**
     * Stays null until attach is called; checkReady then rejects every command with -1, and
     * writeCacheFile resolves the cache directory from it.
     */
    private Activity activity;
    // 当前存档 uuid，运行时从列表里按 name 解析，不硬编码
    private String archiveUuid;
    // 用于把 SDK 调用切到主线程
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 重入防护：保存进行中时拒绝再次 save
    private boolean saving = false;

    /**
     * Private so that getInstance is the only way to obtain the shared state.
     */
    private TapTapCloudSaveMgr() {}

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized TapTapCloudSaveMgr getInstance() {
        if (instance == null) {
            instance = new TapTapCloudSaveMgr();
        }
        return instance;
    }

    /**
     * Must be called before any command; a later call switches the cache directory used by
     * subsequent saves.
     */
    public void attach(Activity activity) {
        this.activity = activity;
    }

    /**
     * 统一命令分发入口。
     */
    public void handleCommand(String command, String params) {
        // Empty or malformed params become an empty object, so every opt* read falls back to its
        // default; for example, a save then fails with -4.
        JSONObject p = parse(params);
        Log.d(TAG, "cloud command: " + command);
        // A switch on a null String throws NullPointerException, so command must be non-null.
        switch (command) {
            case CMD_SAVE:
                save(p);
                break;
            case CMD_LOAD:
                load(p);
                break;
            case CMD_LIST:
                list(p);
                break;
            case CMD_DELETE:
                delete(p);
                break;
            default:
                // Unknown commands are only logged and no result event is sent, so the JS side
                // receives no reply for them.
                Log.w(TAG, "unknown cloud command: " + command);
                break;
        }
    }

    // ==================== save ====================

    /**
     * params:
     *   { data: string, summary?: string, extra?: string, playtime?: int }
     * - 首次上传走 createArchive；已有存档走 updateArchive 覆盖
     * - 上传前 data 写临时文件（SDK 传文件路径）
     */
    private void save(final JSONObject params) {
        // The local checks run before saving is set, so any early return here leaves the flag
        // false and later saves are still accepted.
        if (!checkReady(EVENT_SAVE)) return;
        // The flag is cleared only inside SDK callbacks, so a second save issued before the first
        // one's callback arrives is answered with -3.
        if (saving) {
            sendError(EVENT_SAVE, -3, "saving");
            return;
        }
        final String data = params.optString("data", "");
        // A missing or non-string-convertible data field defaults to "", which is rejected here
        // with -4 before anything touches disk.
        if (data.isEmpty()) {
            sendError(EVENT_SAVE, -4, "empty_data");
            return;
        }
        // SDK 传文件路径，写临时文件到缓存目录
        final File file = writeCacheFile(data);
        // writeCacheFile returns null for both a directory failure and a write exception, and both
        // cases surface as -5.
        if (file == null) {
            sendError(EVENT_SAVE, -5, "write_cache_failed");
            return;
        }
        final ArchiveMetadata metadata = buildMetadata(params);
        // Set only after every local check has passed, so the flag is raised solely for requests
        // that will reach the SDK and get a callback.
        saving = true;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A uuid cached by an earlier create, list or save skips the list round trip and
                // overwrites that archive directly.
                if (archiveUuid != null && !archiveUuid.isEmpty()) {
                    // 已知 uuid：直接走 update（覆盖）
                    doUpdate(archiveUuid, metadata, file);
                    return;
                }
                // 未知 uuid：先拉列表，按 name 解析已有存档；有则复用 uuid 走 update，无则 create 首次上传
                TapTapCloudSave.getArchiveList(new CallbackAdapter() {
                    @Override
                    public void onArchiveListResult(List<ArchiveData> list) {
                        // Only the first archive named ARCHIVE_NAME is used, so a duplicate with
                        // the same name is never updated here.
                        ArchiveData existing = findArchive(list);
                        if (existing != null) {
                            // Caching the uuid means the next save takes the direct update branch
                            // above.
                            archiveUuid = existing.getUuid();
                            Log.d(TAG, "save: 复用已有存档 " + archiveUuid);
                            doUpdate(archiveUuid, metadata, file);
                        } else {
                            doCreate(metadata, file);
                        }
                    }

                    @Override
                    public void onRequestError(int code, String message) {
                        // A failed list request must clear the flag too, or every later save would
                        // be refused with -3.
                        saving = false;
                        sendError(EVENT_SAVE, code, message);
                    }
                });
            }
        });
    }

    /** 创建首份存档，成功后更新本地缓存的 uuid。 */
    private void doCreate(ArchiveMetadata metadata, File file) {
        TapTapCloudSave.createArchive(metadata, file.getAbsolutePath(), "", new CallbackAdapter() {
            @Override
            public void onArchiveCreated(ArchiveData data) {
                saving = false;
                // A null result clears the cache, so the next save resolves the uuid through the
                // list again instead of updating.
                archiveUuid = data == null ? null : data.getUuid();
                Log.d(TAG, "createArchive success uuid=" + archiveUuid);
                sendSaveResult(data);
            }

            @Override
            public void onRequestError(int code, String message) {
                saving = false;
                sendError(EVENT_SAVE, code, message);
            }
        });
    }

    /** 覆盖已有存档。 */
    private void doUpdate(final String uuid, ArchiveMetadata metadata, File file) {
        // The uuid parameter is final so that the success callback can log the uuid it updated.
        TapTapCloudSave.updateArchive(uuid, metadata, file.getAbsolutePath(), "", new CallbackAdapter() {
            @Override
            public void onArchiveUpdated(ArchiveData data) {
                saving = false;
                Log.d(TAG, "updateArchive success uuid=" + uuid);
                sendSaveResult(data);
            }

            @Override
            public void onRequestError(int code, String message) {
                saving = false;
                // 存档不存在（404 / 300404）时清掉缓存的 uuid，下次 save 重新解析或走 createArchive
                if (code == 404 || code == 300404) {
                    // Clearing the cache makes the next save call getArchiveList again and fall
                    // through to createArchive if the archive is gone.
                    archiveUuid = null;
                }
                sendError(EVENT_SAVE, code, message);
            }
        });
    }

    /**
     * Any JSONException from put propagates to the caller; in list this lands in the catch that
     * sends -6.
     */
    private JSONObject archiveToJson(ArchiveData a) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("uuid", a.getUuid());
        item.put("fileId", a.getFileId());
        item.put("name", a.getName());
        item.put("summary", a.getSummary());
        item.put("extra", a.getExtra());
        item.put("playtime", a.getPlaytime());
        item.put("saveSize", a.getSaveSize());
        item.put("createdTime", a.getCreatedTime());
        item.put("modifiedTime", a.getModifiedTime());
        return item;
    }

    private ArchiveMetadata buildMetadata(JSONObject params) {
        // An empty or missing summary is replaced by SUMMARY, then capped at 60 chars; for
        // example, a 75-char summary keeps its first 60.
        String summary = params.optString("summary", "");
        if (summary.isEmpty()) summary = SUMMARY;
        if (summary.length() > 60) summary = summary.substring(0, 60);

        String extra = params.optString("extra", "");
        if (extra.isEmpty()) extra = "{}";
        // An empty extra becomes "{}" and anything longer than 1000 chars is cut to its first
        // 1000.
        if (extra.length() > 1000) extra = extra.substring(0, 1000);

        // optInt returns 0 when playtime is absent or cannot be read as a number.
        int playtime = params.optInt("playtime", 0);
        // name 固定，用于在存档列表里识别本存档
        return new ArchiveMetadata(ARCHIVE_NAME, summary, extra, playtime);
    }

    // ==================== load ====================

    /**
     * params: { uuid, fileId }
     * - uuid/fileId 从 list 返回的存档信息获取
     */
    private void load(final JSONObject params) {
        // Load does not consult the cached uuid; the caller must pass both values, for example
        // from a cloud_list result.
        if (!checkReady(EVENT_LOAD)) return;
        final String uuid = params.optString("uuid", "");
        final String fileId = params.optString("fileId", "");
        // If either value is missing, -7 is sent and no SDK request is made.
        if (uuid.isEmpty() || fileId.isEmpty()) {
            sendError(EVENT_LOAD, -7, "missing_uuid_or_file_id");
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                TapTapCloudSave.getArchiveData(uuid, fileId, new CallbackAdapter() {
                    @Override
                    public void onArchiveDataResult(byte[] bytes) {
                        // Null bytes are reported as success with an empty data string; otherwise
                        // the bytes are decoded as UTF-8, matching how save encoded them.
                        String text = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("success", true);
                            ret.put("data", text);
                        } catch (Exception e) {
                            // A failure while building the JSON result is reported as -6 instead
                            // of leaving the request unanswered.
                            sendError(EVENT_LOAD, -6, "build_result_failed");
                            return;
                        }
                        Log.d(TAG, "getArchiveData success, " + (bytes == null ? 0 : bytes.length) + " bytes");
                        send(EVENT_LOAD, ret);
                    }

                    @Override
                    public void onRequestError(int code, String message) {
                        sendError(EVENT_LOAD, code, message);
                    }
                });
            }
        });
    }

    // ==================== list ====================

    private void list(JSONObject params) {
        // The params object is not read; list always returns every archive the SDK reports.
        if (!checkReady(EVENT_LIST)) return;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                TapTapCloudSave.getArchiveList(new CallbackAdapter() {
                    @Override
                    public void onArchiveListResult(List<ArchiveData> list) {
                        // 顺手更新本地缓存 uuid
                        ArchiveData existing = findArchive(list);
                        // The cache is overwritten with the lookup result, including null when no
                        // archive has the fixed name, so the next save creates a new one.
                        archiveUuid = existing == null ? null : existing.getUuid();
                        JSONObject ret = new JSONObject();
                        JSONArray arr = new JSONArray();
                        try {
                            // A null list yields success with an empty array and hasArchive false.
                            if (list != null) {
                                for (int i = 0; i < list.size(); i++) {
                                    arr.put(archiveToJson(list.get(i)));
                                }
                            }
                            ret.put("success", true);
                            ret.put("list", arr);
                            // hasArchive reflects only the fixed-name match, not whether the list
                            // is non-empty.
                            ret.put("hasArchive", existing != null);
                        } catch (Exception e) {
                            Log.e(TAG, "list result build failed", e);
                            sendError(EVENT_LIST, -6, "build_result_failed");
                            return;
                        }
                        send(EVENT_LIST, ret);
                    }

                    @Override
                    public void onRequestError(int code, String message) {
                        sendError(EVENT_LIST, code, message);
                    }
                });
            }
        });
    }

    // ==================== delete ====================

    private void delete(JSONObject params) {
        if (!checkReady(EVENT_DELETE)) return;
        // A uuid in params takes precedence; otherwise the cached uuid is used, and if neither
        // exists the result is "".
        final String uuid = params.optString("uuid", archiveUuid == null ? "" : archiveUuid);
        if (uuid.isEmpty()) {
            // 参数/缓存里都没有存档 uuid，视为空态，直接回成功
            JSONObject ok = new JSONObject();
            // With no uuid available, success is sent with skipped true so that the JS side can
            // tell that no request was made.
            try { ok.put("success", true); ok.put("skipped", true); } catch (Exception ignored) {}
            send(EVENT_DELETE, ok);
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                TapTapCloudSave.deleteArchive(uuid, new CallbackAdapter() {
                    @Override
                    public void onArchiveDeleted(ArchiveData data) {
                        // The cache is cleared after any successful delete, so the next save
                        // resolves the uuid from the list again.
                        archiveUuid = null;
                        JSONObject ok = new JSONObject();
                        try { ok.put("success", true); } catch (Exception ignored) {}
                        send(EVENT_DELETE, ok);
                    }

                    @Override
                    public void onRequestError(int code, String message) {
                        sendError(EVENT_DELETE, code, message);
                    }
                });
            }
        });
    }

    // ==================== helpers ====================

    /** 校验前置条件：activity 非空 + TapTap SDK 已初始化 */
    private boolean checkReady(String event) {
        // Checks run in order, activity first and SDK second, so a missing activity always reports
        // -1 even when the SDK is also uninitialised.
        if (activity == null) {
            sendError(event, -1, "no_activity");
            return false;
        }
        // Readiness depends on TaptapLoginMgr having initialised the TapTap SDK.
        if (!TaptapLoginMgr.getInstance().isInitialized()) {
            sendError(event, -2, "sdk_not_initialized");
            return false;
        }
        return true;
    }

    /** 在存档列表里按 name 过滤，返回首个匹配的存档；无则 null */
    private ArchiveData findArchive(List<ArchiveData> list) {
        // A null list counts as no match, and null entries inside the list are skipped.
        if (list == null) return null;
        for (int i = 0; i < list.size(); i++) {
            ArchiveData a = list.get(i);
            if (a != null && ARCHIVE_NAME.equals(a.getName())) return a;
        }
        return null;
    }

    /** 在主线程执行：已在主线程则直接运行，否则 post 到主线程 */
    private void runOnMain(Runnable r) {
        // On the main thread the runnable runs inline, so the SDK call starts before the command
        // method returns; from any other thread it is queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** data 写临时文件（SDK 传文件路径） */
    private File writeCacheFile(String data) {
        try {
            // The file lives in a subfolder of the activity's cache directory; if that folder
            // cannot be created, the method returns null and save reports -5.
            File dir = new File(activity.getCacheDir(), CACHE_DIR);
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "create cache dir failed: " + dir.getAbsolutePath());
                return null;
            }
            File file = new File(dir, CACHE_FILE);
            // FileOutputStream truncates an existing file, so each save fully replaces the
            // previous upload content.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data.getBytes(StandardCharsets.UTF_8));
                fos.flush();
            } finally {
                // Closing in finally releases the handle even when write throws; that exception is
                // then caught below and turns into null.
                fos.close();
            }
            return file;
        } catch (Exception e) {
            Log.e(TAG, "write cache file failed", e);
            return null;
        }
    }

    /** 解析 command params；空串/非法统一返回空对象 */
    private JSONObject parse(String params) {
        // Null and "" skip parsing and both yield an empty object.
        if (params == null || params.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(params);
        } catch (Exception e) {
            Log.e(TAG, "parse params failed", e);
            return new JSONObject();
        }
    }

    private void send(String event, JSONObject json) {
        // Every result, success or error, leaves through SdkDispatcher.sendToCocos as a JSON
        // string keyed by the event name.
        SdkDispatcher.sendToCocos(event, json.toString());
    }

    private void sendError(String event, int code, String message) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("success", false);
            ret.put("code", code);
            // A null message is sent as "", so errorMessage is always present in error payloads.
            ret.put("errorMessage", message == null ? "" : message);
        } catch (Exception ignored) {
        }
        Log.w(TAG, "cloud error: " + event + " code=" + code + " msg=" + message);
        send(event, ret);
    }

    private void sendSaveResult(ArchiveData data) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("success", true);
            // When the SDK returns null data, the payload carries only success true, without uuid
            // or fileId.
            if (data != null) {
                ret.put("uuid", data.getUuid());
                ret.put("fileId", data.getFileId());
                ret.put("modifiedTime", data.getModifiedTime());
                ret.put("saveSize", data.getSaveSize());
            }
        } catch (Exception e) {
            sendError(EVENT_SAVE, -6, "build_result_failed");
            return;
        }
        send(EVENT_SAVE, ret);
    }

    /**
     * No-op callback adapter: implements every TapCloudSaveRequestCallback method
     * with an empty body so each call site overrides only the callbacks it needs.
     */
    private static abstract class CallbackAdapter implements TapCloudSaveRequestCallback {
        @Override public void onArchiveCreated(ArchiveData archiveData) {}
        @Override public void onArchiveDeleted(ArchiveData archiveData) {}
        @Override public void onArchiveUpdated(ArchiveData archiveData) {}
        @Override public void onArchiveListResult(List<ArchiveData> list) {}
        @Override public void onArchiveCoverResult(byte[] bytes) {}
        @Override public void onArchiveDataResult(byte[] bytes) {}
        /**
         * The default error handler sends nothing; every call site in this class overrides it, so
         * each failed request still answers the JS side.
         */
        @Override public void onRequestError(int code, String message) {}
    }
}

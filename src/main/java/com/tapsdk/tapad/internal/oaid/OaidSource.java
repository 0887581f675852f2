/*
 * Contract of one OAID collector: the chain calls fetchAsync to refresh it and getCached to read
 * its last value without waiting.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;

/**
 * OaidSource - 单个 OAID 采集源
 * <p>
 * fetchAsync 可以在任意线程、同步或稍后回调；getCached 只读内存缓存，不阻塞。
 */
public interface OaidSource {

    String getName();

    /**
     * 采集 OAID，结果（可能为空字符串）通过 callback 返回。
     */
    void fetchAsync(Context context, OaidFetchCallback callback);

    /**
     * @return 已缓存的 OAID，没有时返回空字符串
     */
    String getCached();

    interface OaidFetchCallback {
        void onComplete(String oaid);
    }
}

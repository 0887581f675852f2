/*
 * Combines OAID sources in the order they were added. getBestAvailable reads caches only and
 * returns the first non-empty value. prefetchAll starts every source at once and runs onDone once,
 * after each source has either answered or thrown. build copies the list and makes it
 * unmodifiable, so later Builder calls do not change a built chain.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * OaidSourceChain - 按优先级排列的 OAID 源链
 */
public final class OaidSourceChain {

    private final List<OaidSource> sources;

    private OaidSourceChain(List<OaidSource> sources) {
        this.sources = sources;
    }

    /**
     * @return 按顺序第一个非空的缓存值，都为空时返回空字符串
     */
    public String getBestAvailable() {
        // Order decides: caches "", "abc" and "def" give "abc".
        for (OaidSource source : sources) {
            String cached = source.getCached();
            if (!TextUtils.isEmpty(cached)) {
                return cached;
            }
        }
        return "";
    }

    /**
     * 请求每个源采集一次，所有源都回调后执行一次 onDone。
     */
    public void prefetchAll(Context context, Runnable onDone) {
        // An empty chain runs onDone at once, on the calling thread.
        if (sources.isEmpty()) {
            onDone.run();
            return;
        }
        // The counter starts at the number of sources; with three sources, onDone runs on
        // whichever thread delivers the third first answer.
        AtomicInteger pending = new AtomicInteger(sources.size());
        for (OaidSource source : sources) {
            // Each source counts once, even if it answers twice or throws after answering.
            AtomicBoolean answered = new AtomicBoolean(false);
            OaidSource.OaidFetchCallback callback = oaid -> {
                // onDone waits for every source, so a source that never calls back keeps it
                // pending.
                if (answered.compareAndSet(false, true) && pending.decrementAndGet() == 0) {
                    onDone.run();
                }
            };
            try {
                // When sources answer synchronously, onDone can run inside this call, before the
                // loop has finished.
                source.fetchAsync(context, callback);
            } catch (Throwable ignored) {
                // A source that throws counts as answering an empty value.
                callback.onComplete("");
            }
        }
    }

    public static final class Builder {

        private final List<OaidSource> sources = new ArrayList<>();

        public Builder addSource(OaidSource source) {
            sources.add(source);
            return this;
        }

        public OaidSourceChain build() {
            return new OaidSourceChain(Collections.unmodifiableList(new ArrayList<>(sources)));
        }
    }
}

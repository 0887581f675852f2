/*
 * Reads an OAID stored in plain text under "oaid" in the "tap_cache" preferences, sanitises it and
 * keeps non-empty results in memory. getCached hands that value out only while the privacy policy
 * allows OAID use.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.storage.SafeSP;

/**
 * LegacyCacheSource - 读取旧版本明文保存在 SafeSP "tap_cache" 中的 "oaid"
 */
public final class LegacyCacheOaidSource implements OaidSource {

    /**
     * Holds only non-empty sanitized values.
     */
    private volatile String cachedValue = "";

    @Override
    public String getName() {
        return "LegacyCache";
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        SafeSP sp = SafeSP.getSP("tap_cache");
        // getSP answers null before SafeSP.initialize, and the fetch then reports "".
        String value = sp == null ? "" : OaidValidator.sanitize(sp.getString("oaid", ""));
        // An empty read leaves any earlier cached value in place instead of clearing it.
        if (!TextUtils.isEmpty(value)) {
            cachedValue = value;
        }
        notifyCallback(callback, value);
    }

    @Override
    public String getCached() {
        // The value is withheld, not erased, while the switch is off, so it comes back once OAID
        // use is allowed again.
        return AndroidPrivacyPolicy.allowsOaid() ? cachedValue : "";
    }

    private void notifyCallback(OaidFetchCallback callback, String result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}

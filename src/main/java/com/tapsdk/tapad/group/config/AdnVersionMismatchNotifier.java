/*
 * Shows a long Toast naming the network and both its pinned and actual SDK versions, but only when
 * show is true. The Toast is posted to the main looper, so notify may be called from any thread.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tapsdk.tapad.group.AdNetworkType;

/**
 * Tells the developer, with a Toast, that a network's SDK is not the version this SDK pins.
 */
public final class AdnVersionMismatchNotifier {

    private AdnVersionMismatchNotifier() {
    }

    public static void notify(final Context context, AdNetworkType network, String pinned,
                              String actual, boolean show) {
        if (!show) {
            return;
        }
        // The network prints as its constant name, such as AD_TAP.
        final String message = network + " SDK 版本不匹配：需要 " + pinned + "，当前 " + actual;
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
}

/*
 * Static entry point of the SDK. init records the application context, then installs the privacy
 * controller, which starts a new OAID generation, and then starts mediation with the config. The
 * caller's listener is wrapped so that its callbacks always arrive on the main looper.
 */
package com.tapsdk.tapad.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

/**
 * Dirichlet 广告 SDK 入口。
 */
public final class DirichletSdk {

    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int code, String message);
    }

    private DirichletSdk() {
    }

    /**
     * The listener is answered on the main looper, whichever thread the mediation start-up ends on.
     */
    public static void init(Context context, DirichletAdConfig config, InitListener listener) {
        // The context is stored before mediation starts, so it is already in place when mediation
        // runs.
        AppContextHolder.appContext = context.getApplicationContext();
        // Even a null controller moves the generation, so OAID results requested before this call
        // are no longer accepted.
        AndroidPrivacyPolicy.setCustomController(config.mCustomController);
        MediationCompositionRoot.getInstance().init(context, config,
                listener == null ? null : onMainLooper(listener));
    }

    public static String getVersionName() {
        return "5.3.0.4";
    }

    /**
     * Each callback is posted, not run in place, so the listener runs later on the main thread
     * even when mediation answers on the main thread already.
     */
    private static InitListener onMainLooper(final InitListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        return new InitListener() {
            @Override
            public void onInitSuccess() {
                main.post(listener::onInitSuccess);
            }

            @Override
            public void onInitFail(int code, String message) {
                main.post(() -> listener.onInitFail(code, message));
            }
        };
    }
}

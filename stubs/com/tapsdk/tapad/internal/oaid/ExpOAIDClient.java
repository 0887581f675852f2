package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Stand-in for the host app's OAID service client (not available here).
 * The service is there when the serving app is installed; it then answers one OAID per process.
 */
public final class ExpOAIDClient {

    private static final String HOST_PACKAGE = "com.taptap";
    private static final int CODE_OK = 0;
    private static final int CODE_HOST_MISSING = 1;
    private static final String PROCESS_OAID = UUID.randomUUID().toString();

    public interface InitCallback {
        void onInitComplete(Result result);
    }

    public interface FetchCallback {
        void onFetchComplete(Result result, String oaid);
    }

    public static final class Result {

        private final int responseCode;

        Result(int responseCode) {
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }

    public void init(InitCallback callback, Context context) {
        callback.onInitComplete(new Result(hostInstalled(context) ? CODE_OK : CODE_HOST_MISSING));
    }

    public void fetchOAID(FetchCallback callback, Context context) {
        if (hostInstalled(context)) {
            callback.onFetchComplete(new Result(CODE_OK), PROCESS_OAID);
        } else {
            callback.onFetchComplete(new Result(CODE_HOST_MISSING), "");
        }
    }

    private static boolean hostInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(HOST_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

package com.taptap.sdk.compliance;

import java.util.Map;

/**
 * Stand-in for the TapTap SDK's anti-addiction callback (the TapTap SDK is not available here).
 */
public interface TapTapComplianceCallback {

    void onComplianceResult(int code, Map<String, ?> extra);
}

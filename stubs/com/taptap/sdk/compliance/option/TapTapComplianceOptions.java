package com.taptap.sdk.compliance.option;

/**
 * Stand-in for the TapTap SDK's anti-addiction options (the TapTap SDK is not available here).
 * The stand-in service has no settings to apply, so the two switches are accepted and unused.
 */
public class TapTapComplianceOptions {

    public TapTapComplianceOptions(boolean first, boolean second) {
    }
}

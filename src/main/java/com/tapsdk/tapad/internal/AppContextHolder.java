/*
 * Process-wide holder of the application context, written by DirichletSdk.init; get answers null
 * before that.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

/**
 * 持有 SDK 初始化时传入的 Application Context。
 */
public final class AppContextHolder {

    public static volatile Context appContext;

    private AppContextHolder() {
    }

    public static Context get() {
        return appContext;
    }
}

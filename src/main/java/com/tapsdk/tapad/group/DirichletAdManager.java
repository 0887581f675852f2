/*
 * Process-wide singleton whose only job is to create a DirichletAdNative bound to a given
 * Activity; each call makes a new instance and nothing is cached.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;

/**
 * 广告管理入口：为 Activity 创建 DirichletAdNative。
 */
public final class DirichletAdManager {

    private static final DirichletAdManager INSTANCE = new DirichletAdManager();

    private DirichletAdManager() {
    }

    public static DirichletAdManager get() {
        return INSTANCE;
    }

    public DirichletAdNative createAdNative(Activity activity) {
        return new DirichletAdNative(activity);
    }
}

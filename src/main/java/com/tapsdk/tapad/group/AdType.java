/*
 * Ad formats that mediation can load; reward video is the only one.
 */
package com.tapsdk.tapad.group;

public enum AdType {
    REWARD_VIDEO
}

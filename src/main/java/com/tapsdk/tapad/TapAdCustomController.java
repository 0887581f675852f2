/*
 * Privacy switches the SDK reads before it collects each kind of device data. Every switch
 * defaults to allowed, and the IMEI and OAID supplied by the developer default to null, so a
 * subclass overrides only what it wants to restrict or provide.
 */
package com.tapsdk.tapad;

/**
 * 开发者隐私合规控制器：SDK 在采集各项设备信息前读取对应开关。
 */
public abstract class TapAdCustomController {

    public boolean isCanUseLocation() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public String getDevImei() {
        return null;
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    /**
     * AndroidPrivacyPolicy.allowsOaid reads this switch, and it gates both cached and freshly
     * accepted OAIDs.
     */
    public boolean isCanUseOaid() {
        return true;
    }

    /** 开发者自行获取的 OAID；null 表示不提供。 */
    public String getDevOaid() {
        return null;
    }

    public boolean isCanUseSensor() {
        return true;
    }

    public boolean isCanUsePhoneMacAddress() {
        return true;
    }

    public boolean isCanUseBssid() {
        return true;
    }

    public boolean isCanUseSsid() {
        return true;
    }

    public boolean alist() {
        return true;
    }
}

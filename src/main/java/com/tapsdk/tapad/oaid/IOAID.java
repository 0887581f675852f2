package com.tapsdk.tapad.oaid;

import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;

/**
 * IOAID - 设备标识服务的统一接口
 */
public interface IOAID {

    /**
     * @return 设备上是否有该服务
     */
    boolean supported();

    /**
     * 获取标识，结果通过 callback 返回。
     */
    void doGet(OaidRequestCallback callback);
}

/*
 * Answer to one IOAID.doGet request, either an OAID or an exception, carrying the OAID generation
 * that was current when the request was made.
 */
package com.tapsdk.tapad.internal.oaid;

/**
 * OaidRequestCallback - IOAID.doGet 的结果回调，记录发起请求时的 OAID generation
 */
public abstract class OaidRequestCallback {

    private final long generation;

    public OaidRequestCallback(long generation) {
        this.generation = generation;
    }

    public abstract void onOAIDGetComplete(String oaid);

    public abstract void onOAIDGetError(Exception e);
}

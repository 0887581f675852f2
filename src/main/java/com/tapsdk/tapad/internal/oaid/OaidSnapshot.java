/*
 * Immutable set of three OAIDs: developer, MSA and manufacturer. A null is stored as "", so the
 * getters never return null. A change makes a new snapshot through the with methods, which keep
 * the other fields as they are.
 */
package com.tapsdk.tapad.internal.oaid;

/**
 * OaidSnapshot - 不可变的 OAID 快照，null 按空字符串保存
 */
public final class OaidSnapshot {

    private final String developerOaid;
    private final String msaOaid;
    private final String manufacturerOaid;

    /**
     * Because the constructor normalises, null arguments passed to either with method also become
     * "".
     */
    public OaidSnapshot(String developerOaid, String msaOaid, String manufacturerOaid) {
        this.developerOaid = orEmpty(developerOaid);
        this.msaOaid = orEmpty(msaOaid);
        this.manufacturerOaid = orEmpty(manufacturerOaid);
    }

    public String getDeveloperOaid() {
        return developerOaid;
    }

    public String getMsaOaid() {
        return msaOaid;
    }

    public String getManufacturerOaid() {
        return manufacturerOaid;
    }

    /**
     * @return 替换 MSA 与厂商 OAID 的新快照，开发者 OAID 不变
     */
    public OaidSnapshot withProviderOaids(String msaOaid, String manufacturerOaid) {
        return new OaidSnapshot(developerOaid, msaOaid, manufacturerOaid);
    }

    /**
     * @return 替换开发者 OAID 的新快照
     */
    public OaidSnapshot withDeveloperOaid(String developerOaid) {
        return new OaidSnapshot(developerOaid, msaOaid, manufacturerOaid);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}

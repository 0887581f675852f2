/*
 * Per-adapter initialisation settings: a fixed media id, and publisher settings that can be
 * swapped later through the factory in this package.
 */
package com.tapsdk.tapad.group.adapter;

import org.json.JSONObject;

/**
 * What an adapter is initialised with: its media id and the publisher settings, which
 * AdapterInitConfigFactory.refreshPublisherSettings replaces.
 */
public final class AdapterInitConfig {

    private final long mediaId;
    /**
     * Volatile, so a replacement made on one thread is seen by readers on other threads.
     */
    private volatile JSONObject publisherSettings;

    AdapterInitConfig(long mediaId, JSONObject publisherSettings) {
        this.mediaId = mediaId;
        this.publisherSettings = publisherSettings;
    }

    public long getMediaId() {
        return mediaId;
    }

    public JSONObject getPublisherSettings() {
        return publisherSettings;
    }

    void setPublisherSettings(JSONObject publisherSettings) {
        this.publisherSettings = publisherSettings;
    }
}

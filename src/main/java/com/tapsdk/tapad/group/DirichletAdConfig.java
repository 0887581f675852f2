/*
 * Immutable SDK start-up configuration, made by its Builder. build copies the media id and the
 * debug flag into fields, and packs the media id, name, key, game channel and client id into one
 * JSON object, data, which mediation receives. The custom controller stays package-private so that
 * DirichletSdk.init can pass it on to AndroidPrivacyPolicy.
 */
package com.tapsdk.tapad.group;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 初始化配置。data holds the media settings that the mediation core projects.
 */
public final class DirichletAdConfig {

    public final long mMediaId;
    public final boolean mIsDebug;
    public final JSONObject data;
    /**
     * Only code in this package reads it. It is null when the builder got no controller, and the
     * TapAdCustomController defaults then apply.
     */
    final DirichletAdCustomController mCustomController;

    private DirichletAdConfig(Builder builder, JSONObject data) {
        this.mMediaId = builder.mediaId;
        this.mIsDebug = builder.debug;
        this.data = data;
        this.mCustomController = builder.customController;
    }

    /**
     * Nothing is validated, and unset fields keep Java defaults: media id 0, debug false, strings
     * null.
     */
    public static final class Builder {
        private long mediaId;
        private String mediaName;
        private String mediaKey;
        private String gameChannel;
        private String tapClientId;
        private boolean debug;
        private DirichletAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder withMediaName(String mediaName) {
            this.mediaName = mediaName;
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            this.mediaKey = mediaKey;
            return this;
        }

        public Builder withGameChannel(String gameChannel) {
            this.gameChannel = gameChannel;
            return this;
        }

        public Builder withTapClientId(String tapClientId) {
            this.tapClientId = tapClientId;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withCustomController(DirichletAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        public DirichletAdConfig build() {
            try {
                // JSONObject.put with a null value drops the key, so an unset name, key, channel
                // or client id is absent from data instead of stored as null.
                return new DirichletAdConfig(this, new JSONObject()
                        .put("media_id", mediaId)
                        .put("media_name", mediaName)
                        .put("media_key", mediaKey)
                        .put("game_channel", gameChannel)
                        .put("tap_client_id", tapClientId));
            } catch (JSONException e) {
                // The checked JSONException is rethrown unchecked, so build needs no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }
}

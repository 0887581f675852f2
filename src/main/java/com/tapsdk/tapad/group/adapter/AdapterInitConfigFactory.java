/*
 * Builds and updates AdapterInitConfig objects, which only this package can create or change. The
 * media id comes either from the SDK config or from a Core command, and the publisher settings
 * pass through as given.
 */
package com.tapsdk.tapad.group.adapter;

import com.tapsdk.tapad.group.DirichletAdConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdapterInitConfigFactory {

    private AdapterInitConfigFactory() {
    }

    /** The Tap adapter runs under the media's own id. */
    public static AdapterInitConfig direct(DirichletAdConfig config, JSONObject publisherSettings) {
        return new AdapterInitConfig(config.mMediaId, publisherSettings);
    }

    /** A third-party adapter runs under the network's media id carried by its Core command. */
    public static AdapterInitConfig fromCoreProjection(JSONObject command,
                                                       DirichletAdConfig config,
                                                       JSONObject publisherSettings) throws JSONException {
        // getLong throws JSONException when the command lacks ad_network_media_id or its value is
        // not numeric, and the caller must handle it.
        return new AdapterInitConfig(command.getLong("ad_network_media_id"), publisherSettings);
    }

    public static void refreshPublisherSettings(AdapterInitConfig config, JSONObject publisherSettings) {
        // The settings are replaced in place, so every holder of this config object sees the new
        // ones.
        config.setPublisherSettings(publisherSettings);
    }
}

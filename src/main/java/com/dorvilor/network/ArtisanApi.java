package com.dorvilor.network;

import android.net.Uri;

import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.DeviceInfo;

/**
 * Builds the URLs of the Artisan API. Each is the configured api host plus a path, followed by
 * the query parameters appId, version and deviceId, for example
 * "http://host:8080/configuration?appId=1&amp;version=1.0&amp;deviceId=...".
 */
public final class ArtisanApi {

    private final ArtisanConfiguration config;
    private final DeviceInfo deviceInfo;

    /**
     * @param config     supplies the api host, app id and version (read on every call, so later
     *                   changes to it show up in the URLs)
     * @param state      the service's state; the URLs take nothing from it
     * @param deviceInfo supplies the device id
     */
    public ArtisanApi(ArtisanConfiguration config, ArtisanState state, DeviceInfo deviceInfo) {
        this.config = config;
        this.deviceInfo = deviceInfo;
    }

    /**
     * @return the URL of the configuration (GET, replies a JSON object)
     */
    public String getConfigurationUrl() {
        return buildUrl("/configuration");
    }

    /**
     * @return the URL of this device's playlist (GET, replies a playlist)
     */
    public String getPlaylistUrl() {
        return buildUrl("/playlist");
    }

    /**
     * @return the URL that names the everybody playlist (GET, replies {"url": "..."})
     */
    public String getEverybodyPlaylistUrl() {
        return buildUrl("/playlist/everybody");
    }

    /**
     * @return the analytics intake URL (POST a JSON array of events, replies {"accepted": n})
     */
    public String getAnalyticsUrl() {
        return buildUrl("/analytics");
    }

    /**
     * @return the login URL (POST {"username": .., "password": ..}, replies {"token": ..} or 401)
     */
    public String getAuthUrl() {
        return buildUrl("/auth");
    }

    private String buildUrl(String path) {
        return Uri.parse(config.buildApiUrl(path)).buildUpon()
                .appendQueryParameter("appId", config.getAppId())
                .appendQueryParameter("version", config.getVersion())
                .appendQueryParameter("deviceId", deviceInfo.getDeviceId())
                .build().toString();
    }
}

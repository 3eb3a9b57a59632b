package com.dorvilor.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Json upload message body
 */
@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanAPIJsonUploadBody {

    @JsonProperty("version")
    private String version;

    @JsonProperty("auth_token")
    private String authToken;

    @JsonProperty("app_id")
    private String appId;

    /**
     * Device data is serialized under the short key "t".
     */
    @JsonProperty("t")
    private DeviceData deviceData;

    // No-argument constructor for Jackson
    @SuppressWarnings("unused")
    public ArtisanAPIJsonUploadBody() {

    }

    /**
     * @param appId     The target app id
     * @param authToken The Authorization Token For The User
     * @param version   The version
     */
    public ArtisanAPIJsonUploadBody(String appId, String authToken, String version) {
        this.appId = appId;
        this.authToken = authToken;
        this.version = version;
        // Device data is created only by this constructor. The no-argument constructor leaves it
        // null.
        this.deviceData = new DeviceData();
    }

    public String getVersion() {
        return version;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAppId() {
        return appId;
    }

    public DeviceData getDeviceData() {
        return deviceData;
    }

    /**
     * App build, app version and SDK version sent with the upload
     */
    @SuppressWarnings("unused")
    public final class DeviceData {
        /**
         * These are fixed values with no setters. sdk_version matches the "2.2.3" sent in the
         * socket query and in the request header.
         */
        @SuppressWarnings("FieldCanBeLocal")
        @JsonProperty("app_build")
        private String appBuild = "1.0";

        @SuppressWarnings("FieldCanBeLocal")
        @JsonProperty("app_version")
        private String appVersion = "1.0";

        @SuppressWarnings("FieldCanBeLocal")
        @JsonProperty("sdk_version")
        private String sdkVersion = "2.2.3";
    }
}

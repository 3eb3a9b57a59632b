package com.dorvilor.manager;

/**
 * The host app's start options, passed to
 * {@link ArtisanManager#startArtisan(android.app.Application, String, ArtisanConfigOption)}.
 * The api host (for example "http://127.0.0.1:8080") serves configuration, playlists, analytics
 * and auth; the message host (for example "ws://127.0.0.1:8081") is the editor's websocket.
 */
public class ArtisanConfigOption {

    /**
     * The analytics property the host's analytics are kept under; copied onto the
     * configuration.
     */
    public enum AnalyticsProperty {
        /** No analytics property. */
        NONE,
        /** The app's default analytics property. */
        DEFAULT
    }

    private String appId;
    private String appVersion;
    private String apiHost;
    private String messageHost;
    private AnalyticsProperty analyticsProperty;
    private String localIpAddress;
    private String pushSenderId;
    private boolean pushEnabled = false;
    private boolean showLoginOnForeground = false;
    private boolean disableAutoEventCollection = false;

    /** @return the app id */
    public String getAppId() {
        return appId;
    }

    /** @param appId the app id */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** @return the app version sent to the API */
    public String getAppVersion() {
        return appVersion;
    }

    /** @param appVersion the app version sent to the API */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /** @return the API base url, scheme, host and port */
    public String getApiHost() {
        return apiHost;
    }

    /** @param apiHost the API base url, for example "http://127.0.0.1:8080" */
    public void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    /** @return the websocket base url of the editor */
    public String getMessageHost() {
        return messageHost;
    }

    /** @param messageHost the websocket base url, for example "ws://127.0.0.1:8081" */
    public void setMessageHost(String messageHost) {
        this.messageHost = messageHost;
    }

    /** @return the analytics property, or null */
    public AnalyticsProperty getAnalyticsProperty() {
        return analyticsProperty;
    }

    /** @param analyticsProperty the analytics property */
    public void setAnalyticsProperty(AnalyticsProperty analyticsProperty) {
        this.analyticsProperty = analyticsProperty;
    }

    /** @return the address that replaces "localhost" in playlist urls, or null */
    public String getLocalIpAddress() {
        return localIpAddress;
    }

    /** @param localIpAddress the address that replaces "localhost" in playlist urls */
    public void setLocalIpAddress(String localIpAddress) {
        this.localIpAddress = localIpAddress;
    }

    /** @return the push sender id, or null */
    public String getPushSenderId() {
        return pushSenderId;
    }

    /** @param pushSenderId the push sender id */
    public void setPushSenderId(String pushSenderId) {
        this.pushSenderId = pushSenderId;
    }

    /** @return whether push registration is enabled */
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /** @param pushEnabled whether push registration is enabled */
    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    /** @return whether the login dialog opens when the app comes to the foreground */
    public boolean isShowLoginOnForeground() {
        return showLoginOnForeground;
    }

    /** @param showLoginOnForeground whether the login dialog opens on foreground */
    public void setShowLoginOnForeground(boolean showLoginOnForeground) {
        this.showLoginOnForeground = showLoginOnForeground;
    }

    /** @return whether views are left untagged, so no control events are collected */
    public boolean isDisableAutoEventCollection() {
        return disableAutoEventCollection;
    }

    /** @param disableAutoEventCollection whether to leave views untagged */
    public void setDisableAutoEventCollection(boolean disableAutoEventCollection) {
        this.disableAutoEventCollection = disableAutoEventCollection;
    }
}

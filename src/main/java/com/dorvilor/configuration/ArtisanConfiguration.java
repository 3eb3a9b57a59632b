package com.dorvilor.configuration;

import com.dorvilor.manager.ArtisanConfigOption;

/**
 * Represents Artisan configuration options.
 */
public final class ArtisanConfiguration {
    /**
     * These defaults apply until a setter runs; the host fields and analyticsId stay null if never
     * set.
     */
    private String version = "1.0";
    private String appId = "1";
    private String apiHostPort;
    private String messageHostPort;
    private String messageApiHostPort;
    private String staticContentHostPort;
    private boolean optedOut = false;
    private String analyticsId;
    private boolean analyticsAlwaysOn = true;
    private boolean autoUpdateEnabled = true;
    private boolean debugEnabled = false;
    /**
     * Left at the Java default of false until setTwoFactorEnabled is called.
     */
    private boolean twoFactorEnabled;
    /**
     * Null until setAnalyticsProperty is called.
     */
    private ArtisanConfigOption.AnalyticsProperty analyticsProperty;

    /**
     * The configuration object used to value settable attributes;
     */
    public ArtisanConfiguration() {

    }

    /**
     * Gets the Artisan API version, in the format X.Y
     *
     * @return Artisan API version
     */
    public final String getVersion() {
        return this.version;
    }

    /**
     * Sets the API version in format X.Y
     *
     * @param version Version String in the format X.Y
     */
    public final void setVersion(final String version) {
        this.version = version;
    }

    /**
     * Gets the configured Application Id
     *
     * @return Application ID
     */
    public final String getAppId() {
        return this.appId;
    }

    /**
     * Sets the Application ID.
     *
     * @param appId Application ID
     */
    public final void setAppId(final String appId) {
        this.appId = appId;
    }

    @Override
    public final String toString() {
        // Lists only the app id, version and host settings; the flags and analytics fields are
        // left out.
        return String.format("ArtisanConfiguration {appId:%s,version:%s,apiHostPort:%s,messageHostPort:%s," +
                "messageAPIHostPort:%s,staticContentHostPort:%s}",
                appId, version, apiHostPort, messageHostPort, messageApiHostPort, staticContentHostPort);
    }

    /**
     * Gets whether the user has opted out of analytics reporting
     *
     * @return If user has opted out of analytics, true; else false;
     */
    public final boolean isOptedOut() {
        return this.optedOut;
    }

    /**
     * Sets whether the user has opted out of analytics.
     *
     * @param optedOut True if the user has opted out of analytics; false otherwise
     */
    public final void setOptedOut(final boolean optedOut) {
        this.optedOut = optedOut;
    }

    /**
     * Gets the API hostname in the format baseUrl:port
     *
     * @return API HostPort
     */
    public final String getApiHostPort() {
        return this.apiHostPort;
    }

    /**
     * Sets the API hostname
     *
     * @param apiHostPort HostPort format baseUrl:port
     */
    public final void setApiHostPort(final String apiHostPort) {
        this.apiHostPort = apiHostPort;
    }

    /**
     * Sets the message API host and port.
     *
     * @param messageApiHostPort message API HostPort
     */
    public final void setMessageApiHostPort(final String messageApiHostPort) {
        this.messageApiHostPort = messageApiHostPort;
    }

    /**
     * Sets the message host and port.
     *
     * @param messageHostPort message HostPort
     */
    public final void setMessageHostPort(final String messageHostPort) {
        this.messageHostPort = messageHostPort;
    }

    /**
     * Sets the static content host and port.
     *
     * @param staticContentHostPort static content HostPort
     */
    public final void setStaticContentHostPort(final String staticContentHostPort) {
        this.staticContentHostPort = staticContentHostPort;
    }

    /**
     * Sets whether the debug console is enabled or not
     * DEBUG console is disabled by default
     *
     * @param debugEnabled boolean indicating if debug console is enabled
     */
    public final void setDebugEnabled(final boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Whether automatic Artisan update downloads are enabled. Default: true.
     *
     * @return Whether auto updates are enabled
     */
    public final boolean isAutoUpdateEnabled() {
        return this.autoUpdateEnabled;
    }

    /**
     * Sets whether auto updates are enabled.
     *
     * @param autoUpdateEnabled whether auto updates are enabled
     */
    public final void setAutoUpdateEnabled(final boolean autoUpdateEnabled) {
        this.autoUpdateEnabled = autoUpdateEnabled;
    }

    /**
     * Whether analytics should always record and be downloaded, or only when devs use them.
     *
     * @return true if analytics are always on else false
     */
    public final boolean isAnalyticsAlwaysOn() {
        return this.analyticsAlwaysOn;
    }

    /**
     * Whether analytics should always record and be downloaded, or only when devs use them. Defaults true.
     *
     * @param analyticsAlwaysOn sets analytics always on value.
     */
    public final void setAnalyticsAlwaysOn(final boolean analyticsAlwaysOn) {
        // ConfigurationManager.applyConfiguration overwrites this from the "analytics_always_on"
        // key of every configuration it applies.
        this.analyticsAlwaysOn = analyticsAlwaysOn;
    }

    /**
     * Plain concatenation with no separator added, so path must bring its own leading slash:
     * "host:8080" plus "/v1/msg" gives "host:8080/v1/msg". An unset host yields a URL starting
     * with "null".
     */
    public final String buildMessageUrl(final String path) {
        return String.format("%s%s", this.messageHostPort, path);
    }

    /**
     * Same joining rule as buildMessageUrl, using apiHostPort.
     */
    public final String buildApiUrl(final String path) {
        return String.format("%s%s", this.apiHostPort, path);
    }

    /**
     * Sets the two-factor authentication status.
     * By default, it is false
     *
     * @param twoFactorEnabled boolean representing if two-factor authentication is enabled
     */
    public void setTwoFactorEnabled(boolean twoFactorEnabled) {
        // ConfigurationManager.applyConfiguration overwrites this from the "two_factor_enabled"
        // key.
        this.twoFactorEnabled = twoFactorEnabled;
    }

    /**
     * Gets the two-factor authentication status.
     *
     * @return whether two-factor authentication is enabled
     */
    public boolean isTwoFactorEnabled() {
        return this.twoFactorEnabled;
    }

    public void setAnalyticsProperty(ArtisanConfigOption.AnalyticsProperty analyticsProperty) {
        this.analyticsProperty = analyticsProperty;
    }

    public ArtisanConfigOption.AnalyticsProperty getAnalyticsProperty() {
        return this.analyticsProperty;
    }

    public String getAnalyticsId() {
        return this.analyticsId;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }
}

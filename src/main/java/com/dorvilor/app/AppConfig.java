package com.dorvilor.app;

/**
 * Process-wide facts about the host app: its Artisan app id and the activity in the foreground.
 */
public final class AppConfig {

    /**
     * The holder class creates the single instance on the first getInstance call.
     */
    private static final class InstanceHolder {
        private static final AppConfig INSTANCE = new AppConfig();
    }

    private volatile String appId;
    private volatile String currentActivity;

    private AppConfig() {
    }

    /**
     * @return the single instance
     */
    public static AppConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * @return the app id set when Artisan started, or null
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @param appId the app id of the host app
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * @return the canonical class name of the last connected activity, or null
     */
    public String getCurrentActivity() {
        return currentActivity;
    }

    /**
     * @param currentActivity the canonical class name of the activity now in the foreground
     */
    public void setCurrentActivity(String currentActivity) {
        this.currentActivity = currentActivity;
    }
}

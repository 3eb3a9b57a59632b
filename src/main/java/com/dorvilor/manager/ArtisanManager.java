package com.dorvilor.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dorvilor.app.AppConfig;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.push.ArtisanPushNotificationSettings;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;

/**
 * The host app's entry point ({@link #startArtisan}) and the SDK's process-wide flags. The
 * service hands its configuration and state over and calls {@link #startArtisanManager()},
 * which applies the host's start options.
 */
public class ArtisanManager {

    private static final String TAG = "ArtisanManager";

    /** True while a read configuration marks Artisan active and not permanently disabled. */
    public static boolean ARTISAN_ACTIVE = false;

    /** True when the configuration disables Artisan for good; the service then builds nothing. */
    public static boolean ARTISAN_PERMANENTLY_DISABLED = false;

    /** Whether the login dialog opens when the app comes to the foreground. */
    public static boolean ARTISAN_SHOW_LOGIN_ON_FOREGROUND = false;

    /** Whether views are left untagged, so no control events are collected. */
    public static boolean ARTISAN_DISABLE_AUTO_EVENT_COLLECTION = false;

    /** The options given to {@link #startArtisan}; null before it is called. */
    public static ArtisanConfigOption ARTISAN_STARTUP_CONFIG = null;

    /** True once startArtisanManager() ran; cleared when the app goes to the background. */
    public static boolean started = false;

    /** Built from the options by startArtisan; push stays off until then. */
    private static ArtisanPushNotificationSettings pushNotificationSettings =
            new ArtisanPushNotificationSettings(null, false);

    /**
     * The holder class creates the single instance on the first getInstance call.
     */
    private static final class InstanceHolder {
        private static final ArtisanManager INSTANCE = new ArtisanManager();
    }

    private ArtisanConfiguration configuration;

    private ArtisanManager() {
    }

    /**
     * @return the single instance
     */
    public static ArtisanManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Starts Artisan: keeps the options (with the app id set on them) and starts ArtisanService.
     *
     * @param application the host application
     * @param appId       the app id
     * @param options     the start options: hosts, version, push and behaviour flags
     */
    public static void startArtisan(Application application, String appId, ArtisanConfigOption options) {
        options.setAppId(appId);
        ARTISAN_STARTUP_CONFIG = options;
        pushNotificationSettings = new ArtisanPushNotificationSettings(options.getPushSenderId(), options.isPushEnabled());
        ArtisanDebug.d(TAG, "Starting Artisan service for app " + appId);
        application.startService(new Intent(application, ArtisanService.class));
    }

    /**
     * The push settings built from the start options. The host may set a custom notification
     * builder on {@code getPushNotificationSettings().getBuilder()} after startArtisan.
     *
     * @return the push settings
     */
    public static ArtisanPushNotificationSettings getPushNotificationSettings() {
        return pushNotificationSettings;
    }

    /**
     * Hands over the service's configuration and state; called before startArtisanManager().
     *
     * @param configuration the service's configuration
     * @param state         the service's state
     */
    public void setArtisanConfigurationAndState(ArtisanConfiguration configuration, ArtisanState state) {
        this.configuration = configuration;
    }

    /**
     * Copies the start options onto the configuration (app id, version, api host, message host,
     * analytics property) and the app id onto AppConfig, sets the behaviour flags and marks the
     * manager started. Without start options (the service started before startArtisan) the
     * configuration keeps its defaults.
     */
    public void startArtisanManager() {
        ArtisanConfigOption options = ARTISAN_STARTUP_CONFIG;
        if (options == null) {
            ArtisanDebug.w(TAG, "No start options: ArtisanManager.startArtisan was not called.");
        } else {
            configuration.setAppId(options.getAppId());
            // Without a host version the configuration keeps its own.
            if (options.getAppVersion() != null) {
                configuration.setVersion(options.getAppVersion());
            }
            configuration.setApiHostPort(options.getApiHost());
            configuration.setMessageHostPort(options.getMessageHost());
            configuration.setAnalyticsProperty(options.getAnalyticsProperty());
            AppConfig.getInstance().setAppId(options.getAppId());

            ARTISAN_SHOW_LOGIN_ON_FOREGROUND = options.isShowLoginOnForeground();
            ARTISAN_DISABLE_AUTO_EVENT_COLLECTION = options.isDisableAutoEventCollection();
        }
        started = true;
        ArtisanDebug.d(TAG, "Artisan manager started: " + configuration);
    }

    /**
     * Called when a client activity disconnects. The manager keeps no per-activity callbacks,
     * so there is nothing to drop.
     *
     * @param activity the activity that left
     */
    public void removeCallbacksFor(Activity activity) {
        ArtisanDebug.d(TAG, "No manager callbacks held for " + activity);
    }
}

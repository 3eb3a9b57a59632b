package com.dorvilor.state;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.ArtisanDebug;

/**
 * The SDK's run-time state: the flags the configuration sets (active, permanently disabled,
 * gesture enabled), the editor flags (edit mode, preview mode, connecting, connected) and the
 * user and device ids of the editor connection.
 */
public class ArtisanState {

    /** Local broadcast sent when edit mode changes. */
    public static final String ACTION_STATE_CHANGED = "com.dorvilor.ACTION_STATE_CHANGED";

    /** The same action as {@link #ACTION_STATE_CHANGED}; the playlist manager listens for it. */
    public static final String PLAYLIST_UPDATE_ACTION = ACTION_STATE_CHANGED;

    /** Extra of a state change sent while the device is in edit mode. */
    public static final String EXTRA_ENTER_EDIT_MODE = "com.dorvilor.EXTRA_ENTER_EDIT_MODE";

    /** Extra of a state change sent while the device is out of edit mode. */
    public static final String EXTRA_EXIT_EDIT_MODE = "com.dorvilor.EXTRA_EXIT_EDIT_MODE";

    private static final String TAG = "ArtisanState";

    private volatile boolean configurationRead = false;
    /**
     * Active until a configuration says otherwise, so the first run (nothing read yet) is not
     * held back by the inactive app's 10-minute download throttle.
     */
    private volatile boolean active = true;
    private volatile boolean permanentlyDisabled = false;
    private volatile boolean gestureEnabled = false;
    private volatile boolean inEditMode = false;
    private volatile boolean inPreviewMode = false;
    private volatile boolean connecting = false;
    private volatile boolean connected = false;
    private volatile String userId;
    private volatile String deviceId;

    /**
     * @return whether the configuration marks Artisan active (true before any configuration)
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Set when a configuration is applied; marks the configuration as read.
     *
     * @param active whether the configuration marks Artisan active
     */
    public void setActive(boolean active) {
        this.active = active;
        this.configurationRead = true;
    }

    /**
     * @return whether the configuration disables Artisan for good
     */
    public boolean isPermanentlyDisabled() {
        return permanentlyDisabled;
    }

    /**
     * Set when a configuration is applied; marks the configuration as read.
     *
     * @param permanentlyDisabled whether the configuration disables Artisan for good
     */
    public void setPermanentlyDisabled(boolean permanentlyDisabled) {
        this.permanentlyDisabled = permanentlyDisabled;
        this.configurationRead = true;
    }

    /**
     * @return whether the login gesture is enabled
     */
    public boolean isGestureEnabled() {
        return gestureEnabled;
    }

    /**
     * @param gestureEnabled whether the login gesture is enabled
     */
    public void setGestureEnabled(boolean gestureEnabled) {
        this.gestureEnabled = gestureEnabled;
    }

    /**
     * @return true once a configuration (from disk or the server) has been applied
     */
    public boolean isConfigurationRead() {
        return configurationRead;
    }

    /**
     * @return true when a configuration was read, is active and is not permanently disabled
     */
    public boolean isEnabled() {
        return configurationRead && active && !permanentlyDisabled;
    }

    /**
     * Before any configuration is read Artisan is neither enabled nor disabled, so a first run
     * still downloads one.
     *
     * @return true when permanently disabled, or when a read configuration is not active
     */
    public boolean isDisabled() {
        return permanentlyDisabled || (configurationRead && !active);
    }

    /**
     * @return whether the device is in edit mode
     */
    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * A change sends the local broadcast {@link #ACTION_STATE_CHANGED}.
     *
     * @param inEditMode whether the device is in edit mode
     */
    public void setInEditMode(boolean inEditMode) {
        if (this.inEditMode != inEditMode) {
            this.inEditMode = inEditMode;
            broadcastStateChanged();
        }
    }

    /**
     * @return whether the editor previews its draft on the device
     */
    public boolean isInPreviewMode() {
        return inPreviewMode;
    }

    /**
     * @return whether a login to the editor is under way
     */
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * @param connecting whether a login to the editor is under way
     */
    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    /**
     * @return whether the device is logged in to the editor
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * @param connected whether the device is logged in to the editor
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * @return true when the gesture is enabled and no editor connection exists or is under way
     */
    public boolean isReady() {
        return gestureEnabled && !connecting && !connected;
    }

    /**
     * @return whether the login dialog may be shown, which is when the state is ready
     */
    public boolean shouldShowLogin() {
        return isReady();
    }

    /**
     * @return the editor user id, or null
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param userId the editor user id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the device id of the editor connection, or null
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the device id of the editor connection
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Sends ACTION_STATE_CHANGED with EXTRA_ENTER_EDIT_MODE while in edit mode, otherwise with
     * EXTRA_EXIT_EDIT_MODE. Nothing is sent before the service has set its context.
     */
    private void broadcastStateChanged() {
        if (ArtisanService.APP_CONTEXT == null) {
            return;
        }
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(inEditMode ? EXTRA_ENTER_EDIT_MODE : EXTRA_EXIT_EDIT_MODE, true);
        ArtisanDebug.d(TAG, String.format("State changed: edit mode %s, preview mode %s", inEditMode, inPreviewMode));
        LocalBroadcastManager.getInstance(ArtisanService.APP_CONTEXT).sendBroadcast(intent);
    }
}

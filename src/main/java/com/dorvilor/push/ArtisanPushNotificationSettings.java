package com.dorvilor.push;

import android.support.v4.app.NotificationCompat;

/**
 * Push settings from the host's start options: the sender id, whether push is enabled, and an
 * optional notification builder of the host's own.
 */
public final class ArtisanPushNotificationSettings {

    private final String pushSenderId;
    private final boolean pushEnabled;
    private final NotificationBuilder builder = new NotificationBuilder();

    /**
     * @param pushSenderId the push sender id, or null
     * @param pushEnabled  whether push registration is enabled
     */
    public ArtisanPushNotificationSettings(String pushSenderId, boolean pushEnabled) {
        this.pushSenderId = pushSenderId;
        this.pushEnabled = pushEnabled;
    }

    /**
     * @return true when push is enabled and a non-empty sender id is set
     */
    public boolean isPushEnabledAndSenderIdSet() {
        return pushEnabled && pushSenderId != null && !pushSenderId.isEmpty();
    }

    /**
     * @return the push sender id, or null
     */
    public String getPushSenderId() {
        return pushSenderId;
    }

    /**
     * @return the holder of the host's notification builder
     */
    public NotificationBuilder getBuilder() {
        return builder;
    }

    /**
     * Holds a notification builder the host app sets to style push notifications. Without one,
     * the SDK builds its own.
     */
    public static final class NotificationBuilder {

        private NotificationCompat.Builder customBuilder;

        /**
         * @param customBuilder the host's builder, used for every push notification; null
         *                      restores the SDK's own
         */
        public void setCustomBuilder(NotificationCompat.Builder customBuilder) {
            this.customBuilder = customBuilder;
        }

        /**
         * @return whether the host set a builder
         */
        public boolean hasCustomization() {
            return customBuilder != null;
        }

        /**
         * @return the host's builder, or null when none is set
         */
        public NotificationCompat.Builder build() {
            return customBuilder;
        }
    }
}

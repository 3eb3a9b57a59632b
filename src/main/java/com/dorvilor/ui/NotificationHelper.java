/*
 * Posts the SDK's notifications through the system NotificationManager: a persistent
 * connection-status entry whose tap logs out, and push notifications whose tap and dismissal go
 * back to ArtisanService as intents carrying the message JSON. Both kinds go through
 * buildNotification, which applies text, intents and flags to either a fresh builder or an
 * app-customized one. The manager is static, so getNotificationManager returns null until an
 * instance has been constructed.
 */
package com.dorvilor.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.DeviceInfo;

public final class NotificationHelper {

    /**
     * Shared across instances; each constructor overwrites it.
     */
    private static NotificationManager notificationManager;
    private Context context;

    public NotificationHelper(Context context) {

        this.context = context;
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public final void showConnectionNotification(int smallIconId, String messageText) {

        ArtisanDebug.d("Artisan going to show Artisan Notification");
        Intent intent = new Intent(context, ArtisanService.class);
        intent.setAction("com.dorvilor.ACTION_LOGOUT");

        DeviceInfo deviceInfo = new DeviceInfo(context);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // No delete intent and no custom builder, so a new builder with the given icon is used.
        Notification notificationInstance = buildNotification(
                "Artisan Connection Status",
                deviceInfo.getAppName().toString(),
                messageText,
                smallIconId,
                pendingIntent,
                null,
                true,
                null);

        notificationInstance.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(2784726, notificationInstance);
    }

    public final void showPushNotification(ArtisanPushMessage artisanPushMessage) {

        String pushMessageJson = artisanPushMessage.toJson();
        Intent serviceIntent = new Intent(context, ArtisanService.class);
        // Order matters. A deep link, a missing payload or a payload with no action all launch an
        // activity even when a power hook is present; the power hook action is used only
        // otherwise. In the final case the intent is sent with no action.
        if (artisanPushMessage.hasDeepLink() || artisanPushMessage.getPayload() == null || artisanPushMessage.getPayload().hasNoAction()) {
            serviceIntent.setAction("com.dorvilor.ACTION_LAUNCH_ACTIVITY");
        } else if (artisanPushMessage.hasPowerHookBlock()) {
            serviceIntent.setAction("com.dorvilor.ACTION_EXECUTE_POWERHOOK");
        } else {
            ArtisanDebug.w("Unknown action for ArtisanPushMessage: " + pushMessageJson);
        }

        serviceIntent.putExtra("com.dorvilor.EXTRA_MESSAGE", pushMessageJson);
        // The notification id as request code gives each shown push its own intents; with one
        // shared code FLAG_UPDATE_CURRENT would hand every earlier notification the latest message.
        PendingIntent notificationActionIntent = PendingIntent.getService(context, artisanPushMessage.getPushIdHash(), serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent clearIntent = new Intent(context, ArtisanService.class);
        clearIntent.setAction("com.dorvilor.ACTION_PUSH_CLEARED");
        clearIntent.putExtra("com.dorvilor.EXTRA_MESSAGE", pushMessageJson);
        // Same request code as the content intent; the action keeps the two distinct.
        PendingIntent clearPendingIntent = PendingIntent.getService(context, artisanPushMessage.getPushIdHash(), clearIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // fallback system drawable when the app has no icon
        int smallIconId = 17301611;
        if (context.getApplicationInfo().icon != 0) {
            smallIconId = context.getApplicationInfo().icon;
        }

        boolean autoCancel = artisanPushMessage.isAutoCancel();
        NotificationCompat.Builder customBuilder = null;
        // A custom builder skips setSmallIcon in buildNotification, so its own icon is kept and
        // smallIconId goes unused.
        if (ArtisanManager.getPushNotificationSettings().getBuilder().hasCustomization()) {
            customBuilder = ArtisanManager.getPushNotificationSettings().getBuilder().build();
        }

        Notification notification = buildNotification(
                artisanPushMessage.getMessageText(),
                artisanPushMessage.getAppName(),
                artisanPushMessage.getAlertMessage(),
                smallIconId,
                notificationActionIntent,
                clearPendingIntent,
                autoCancel,
                customBuilder
        );

        ArtisanDebug.d("ArtisanPush - ", "Posting push notification now");
        // The push id hash is reused as the notification id, so a repeat of the same push replaces
        // the earlier entry instead of adding one.
        notificationManager.notify(artisanPushMessage.getPushIdHash(), notification);
    }

    private static Notification buildNotification(String tickerText
            , String contentTitle
            , String contentText
            , int smallIconId
            , PendingIntent pendingContentIntent
            , PendingIntent pendingDeleteIntent
            , boolean autoCancel
            , NotificationCompat.Builder customBuilder)
    {
        // Ticker, title, text and content intent always override whatever a custom builder holds;
        // the delete intent does so only when given. A fresh builder uses
        // ArtisanService.APP_CONTEXT rather than the instance's context. Auto-cancel and lights
        // are added as flags on the built Notification.
        NotificationCompat.Builder builder = customBuilder;
        if (builder == null) {
            builder = new NotificationCompat.Builder(ArtisanService.APP_CONTEXT.getApplicationContext());
            builder.setSmallIcon(smallIconId);
        }

        builder.setTicker(tickerText);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setContentIntent(pendingContentIntent);
        if (pendingDeleteIntent != null) {
            builder.setDeleteIntent(pendingDeleteIntent);
        }

        Notification initialNotification = builder.build();
        if (autoCancel) {
            initialNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        // Lights are requested for every notification, custom or not.
        initialNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        initialNotification.defaults |= Notification.DEFAULT_LIGHTS;

        return initialNotification;
    }

    public static NotificationManager getNotificationManager() {

        return notificationManager;
    }
}

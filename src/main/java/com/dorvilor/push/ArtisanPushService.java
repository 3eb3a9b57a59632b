package com.dorvilor.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanPushReceivedEvent;
import com.dorvilor.ui.NotificationHelper;
import com.dorvilor.utils.ArtisanDebug;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the Push
 * notification. It posts a received event and shows a notification.
 */
public class ArtisanPushService extends IntentService {

  /**
   * Constructor for this service.
   */
  public ArtisanPushService() {
    super("ArtisanPushService");
  }

  /**
   * The service that handles the pushes.
   * Will use the {@link NotificationHelper} to show the notifications.
   *
   * @param intent, the intent that contains data.
   * 
   */
  @Override
  protected void onHandleIntent(Intent intent) {

	  if (!ArtisanManager.ARTISAN_ACTIVE) {
	      return;
	  }

	  ArtisanDebug.d("ArtisanPush" + " - ", "PushService received intent");
      Bundle extras = intent.getExtras();
      
      // Empty extras skip all handling but still reach the wake lock release below.
      if (!extras.isEmpty()) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        
        // Only GCM data messages are handled; other message types are just logged.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
          ArtisanDebug.i("ArtisanPush" + " - ", "Received push w/ extras: " + extras.toString());
          // The app's visible label is passed along as the app name for the message.
          String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
          ArtisanPushMessage artMsg = new ArtisanPushMessage(extras, appName);
          // The received event is posted before the notification is shown, so subscribers see each
          // message the helper displays.
          EventBus.post(new ArtisanPushReceivedEvent(artMsg));
          ArtisanDebug.i("ArtisanPush" + " - ", "Artisan pushing notificiation w/ msg: " + artMsg.getAlertMessage());
          new NotificationHelper(this).showPushNotification(artMsg);
          
        } else {
          ArtisanDebug.w("ArtisanPush" + " - ", "Artisan doesn't handle messageType: " + messageType);
        }
      }

      // Release the wake lock provided by the WakefulBroadcastReceiver.
      ArtisanPushReceiver.completeWakefulIntent(intent);
    }

}

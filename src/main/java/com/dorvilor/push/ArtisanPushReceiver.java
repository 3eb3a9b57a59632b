package com.dorvilor.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.utils.ArtisanDebug;

public class ArtisanPushReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    // With Artisan inactive the broadcast is ignored and no service or wake lock is started.
    if (!ArtisanManager.ARTISAN_ACTIVE) {
      return;
    }
    
    ArtisanDebug.d("ArtisanPush" + " - ", "WakefulReceiver - onReceive");
    // Explicitly specify that ArtisanPushService will handle the intent.
    ComponentName comp = new ComponentName(context.getPackageName(),
        ArtisanPushService.class.getName());
    // Start the service, keeping the device awake while it is launching.
    startWakefulService(context, (intent.setComponent(comp)));
    // Reports the broadcast as handled to an ordered-broadcast sender.
    setResultCode(Activity.RESULT_OK);
  }
}

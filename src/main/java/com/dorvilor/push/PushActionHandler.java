package com.dorvilor.push;

import android.content.Context;
import android.content.Intent;

import com.squareup.otto.Subscribe;
import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.otto.event.ArtisanPushExecutePowerHookEvent;
import com.dorvilor.otto.event.ArtisanPushLaunchActivityEvent;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.utils.ArtisanDebug;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles actions and calls the designated component to perform the action
 */
public final class PushActionHandler {
  /**
   * Launches the host app when the message is read.
   */
  @Subscribe
  public final void handleLaunchActivityAction(ArtisanPushLaunchActivityEvent pushevent) {
    ArtisanDebug.d("ArtisanPush" + " - ", "Received launch activity intent");

    ArtisanPushMessage msgObj = pushevent.getMessage();
    if (msgObj != null) {
      // The message is not used beyond this check; a non-null message is only the condition for
      // launching.
      launchApp(pushevent.getService().getContext());
    }
  }
  
  /**
   * Launches the host app and executes the power hook block of the push message.
   */
  @Subscribe
  public final void handleExecutePowerHookAction(ArtisanPushExecutePowerHookEvent pushevent) {
    ArtisanDebug.d("ArtisanPush" + " - ", "Received push execute powerhook action");
    ArtisanPushMessage msgObj = pushevent.getMessage();
    if (msgObj != null) {
      // Launch the app
      launchApp(pushevent.getService().getContext());
      ArtisanDebug.d("ArtisanPush" + " - ", "Push Message Block Id: " + msgObj.getPayload().getOpenAction().getPowerHookBlockId());
      // execute powerhook block
      String blockId = msgObj.getPayload().getOpenAction().getPowerHookBlockId();
      Map<String, String> blockParameters = msgObj.getPayload().getOpenAction().getPowerHookBlockParameters();
      // An unknown block id is logged and nothing runs, though the app has already been launched.
      if (PowerHookManager.getAllBlocks().containsKey(blockId)) {
        // The PHP parameters go through as parsed and may be null; the second map always starts
        // empty.
        PowerHookManager.getBlock(blockId).getBlock().execute(blockParameters, new HashMap<>(), pushevent.getService().getContext());
      } else {
        ArtisanDebug.e("ArtisanPush" + " - ", "Error - Couldn't find block w/ blockId: " + blockId);
      }
    }
  }
  
  /**
   * Simply logs that the message was cleared.
   */
  @Subscribe
  public final void handlePushClearedAction(ArtisanPushClearedEvent pushevent) {
    ArtisanDebug.d("ArtisanPush" + " - ", "Received push cleared action");
  }

  private static void launchApp(Context context) {
    String packageName = context.getPackageName();
    // The package's launcher intent opens the app at its main entry activity.
    Intent launchIntent =
    context.getPackageManager().getLaunchIntentForPackage(packageName);
    context.startActivity(launchIntent);
  }

}

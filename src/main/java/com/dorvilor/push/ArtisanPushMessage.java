/*
 * Builds a push message from a received Bundle: the JSON "payload" string is parsed into an
 * ArtisanPushPayload with the helper's Gson, and the push id, campaign id and reporting length are
 * read from their own keys. The accessors then answer from these fields and fall back to defaults
 * when the payload is missing or could not be parsed. The SerializedName fields let toJson write
 * the whole object back out with the same helper Gson.
 */
package com.dorvilor.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.dorvilor.json.JsonHelper;
import com.google.gson.annotations.SerializedName;
import com.dorvilor.utils.ArtisanDebug;

public class ArtisanPushMessage {

  @SerializedName("alertMessage")
  private String alertMessage;

  @SerializedName("payload")
  private ArtisanPushPayload payload;

  @SerializedName("artisanPushId")
  private String artisanPushId;
  
  @SerializedName("campaignId")
  private String campaignId;
  
  @SerializedName("secondsToReport")
  private int secondsToReport;
  
  @SerializedName("appName")
  private String appName;

  /**
   * Creates a new push message object from the push message bundle.
   * Expected structure of the bundle object is: 
   * {
   *    String alert,
   *    String payload, payload is in json format:
   *    "ANA":{
   *      "URL":"your_deep_link_url_format_http://www.myapp.example/goodies/id1234",
   *      "D":"1" [auto cancel selected or not]
   *      "PH":"your_power_hook_block_id"
   *      "PHP":{
   *         "PH_Param1":"parameter_name1"
   *         "Arg 1": "Parameter_value1" 
   *         } [parameters passed to block]
   *    }
   *    String ARTPID,
   *    String CAMPAIGN_ID,
   *    String LENGTH_TO_REPORT
   * }
   */
  public ArtisanPushMessage(Bundle message, String appName) {

    this.appName = appName;
    this.alertMessage = message.getString("alert");
    String payloadChain = message.getString("payload");
    // A null or empty payload string skips parsing and leaves payload null, so hasPowerHookBlock
    // and hasDeepLink return false and isAutoCancel returns true.
    if (!TextUtils.isEmpty(payloadChain)) {
    
      // A parse failure is only logged, so the message is still built, just with a null payload.
      try {
        this.payload = JsonHelper.createGson().fromJson(payloadChain, ArtisanPushPayload.class);
      } catch (Exception e) {
          ArtisanDebug.e("Error parsing push payload " +
              "Error: " + e.getLocalizedMessage() +
              " - Payload: " + payloadChain);
           
      }
    }
    
    this.artisanPushId = message.getString("ARTPID");
    this.campaignId = message.getString("CAMPAIGN_ID");
    String secondsToReport = message.getString("LENGTH_TO_REPORT");
    // When LENGTH_TO_REPORT is absent the field keeps its default of 0; a value that is not a
    // whole number makes parseInt throw NumberFormatException out of the constructor.
    if(secondsToReport != null) {
    	this.secondsToReport = Integer.parseInt(secondsToReport);
    }
  }

  public final boolean hasPowerHookBlock() {
    return payload != null && payload.hasPowerHookBlock();
  }

  public final boolean hasDeepLink() {
    return payload != null && payload.hasDeepLink();
  }

  public final String toJson() {
    return JsonHelper.createGson().toJson(this);
  }
  
  public final String getAlertMessage() {
    return alertMessage;
  }

  public final ArtisanPushPayload getPayload() {
    return payload;
  }
  

  public final String getPushId() {
    return artisanPushId;
  }
  
  /**
   * Returns the same field as getAlertMessage.
   */
  public final String getMessageText() {
    return alertMessage;
  }
  
  public final String getAppName() {
    return appName;
  }

  /**
   * Defaults to true when there is no payload or no open action; otherwise the payload's "D" flag
   * decides.
   */
  public final boolean isAutoCancel() {
    boolean autoCancel = true;
    if (payload != null && payload.getOpenAction() != null) {
      autoCancel = payload.getOpenAction().isAutoCancelNotification();
    }
    return autoCancel;
  }

  /**
   * Yields 0 when there is no push id, otherwise String.hashCode of the id, so two messages with
   * the same id give the same value.
   */
  public final int getPushIdHash() {

    int hash = 0;
    if (artisanPushId != null) {
      hash = artisanPushId.hashCode();
    }

    return hash;
  }
  
  public final String getCampaignId() {
	  return this.campaignId;
  }
  
  public final int getSecondsToReport() {
	  return this.secondsToReport;
  }
}

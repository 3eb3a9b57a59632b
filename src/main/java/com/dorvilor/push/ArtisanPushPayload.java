/*
 * Gson target for the push payload JSON, holding a primary "ANA" action and a fallback "ANAF"
 * action. Every query goes through getOpenAction, which picks the fallback only when ANA is
 * absent. The inner action class exposes the block id, its parameters, the deep link and the "D"
 * auto-cancel flag.
 */
package com.dorvilor.push;

import com.dorvilor.json.JsonHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Class represent the json payload from push message.
 */
public class ArtisanPushPayload {

  @SerializedName("ANA")
  private ArtisanPushOpenAction openAction;

  @SerializedName("ANAF")
  private ArtisanPushOpenAction fallbackOpenAction;

  public final ArtisanPushOpenAction getOpenAction() {
    // Example: {"ANAF":{"URL":"x"}} with no ANA returns the fallback, so hasDeepLink is true; when
    // both are present, ANAF is ignored.
    if (openAction == null && fallbackOpenAction != null) {
      return fallbackOpenAction;
    }
    return openAction;
  }

  public final boolean hasPowerHookBlock() {
    return getOpenAction() != null
                  && getOpenAction().getPowerHookBlockId() != null;
  }

  public final boolean hasDeepLink() {
    return getOpenAction() != null
                  && getOpenAction().getDeepLinkURL() != null;
  }

  /**
   * True both when no action exists and when the chosen action has neither a block id nor a URL.
   */
  public final boolean hasNoAction() {
    return getOpenAction() == null ||
        getOpenAction().isNeitherPowerHookNorDeepLink();
  }

  /**
   * Inner type that handles the ANA or ANAF actions in the push message.
   */
  public class ArtisanPushOpenAction {
    @SerializedName("D") private String autoCancelFlag;
    @SerializedName("PH") private String powerHookBlockId;
    @SerializedName("PHP") private Map<String, String> powerHookBlockParameters;
    @SerializedName("URL") private String deepLinkURL;

    public String getPowerHookBlockId() {
      return powerHookBlockId;
    }
    
    public Map<String, String> getPowerHookBlockParameters() {
        return powerHookBlockParameters;
      }

    public String getDeepLinkURL() {
      return deepLinkURL;
    }

    public boolean isAutoCancelNotification() {
      // A missing "D" counts as auto-cancel; any other value than "1", such as "0", turns it off.
      return autoCancelFlag == null || "1".equals(autoCancelFlag);

    }

    public boolean isNeitherPowerHookNorDeepLink() {
      return powerHookBlockId == null && deepLinkURL == null;
    }
  }

  @Override
  public String toString() {
    return JsonHelper.createGson().toJson(this, ArtisanPushPayload.class);
  }
}

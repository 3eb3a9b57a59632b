package com.dorvilor.powerhooks;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * A power hook holding a map of data and the block that runs with it.
 */
public class PowerHookBlock extends PowerHook {

    @SerializedName("friendly_name")
    private String friendlyName;
    @SerializedName("default_data")
    private Map<String, String> defaultData;
    @SerializedName("value")
    private Map<String, String> publishedValue;
    @SerializedName("exp_value")
    private Map<String, String> experimentalValue;
    /**
     * transient keeps the runnable block out of serialization, so an instance built by the no-arg
     * constructor has a null block.
     */
    transient private ArtisanBlock block;

    /**
     * Create a PowerHookBlock. This constructor is public since we need to do deserialization and it's
     * easier to do that if the class is public.
     */
    public PowerHookBlock() {
        // Every map starts empty and non-null, so fields absent from the input keep these empty
        // values instead of null.
        friendlyName = new String();
        defaultData = new HashMap<String, String>();
        publishedValue = new HashMap<String, String>();
        experimentalValue = new HashMap<String, String>();
        this.setVariationId(new String());
    }

    /**
     * Create a new PowerHookBlock.
     * <p>
     * @param variableDescription A description that helps you remember what this hook does.
     * @param defaultData Some default data for this block
     * @param block The block that runs with the default data
     */
    public PowerHookBlock(String variableDescription, Map<String, String> defaultData, ArtisanBlock block) {
        this.friendlyName = variableDescription;
        // defaultData and experimentalValue are the same map instance, so changing the contents of
        // one shows in the other. publishedValue stays null, so getCurrentData falls back to
        // defaultData.
        this.defaultData = defaultData;
        this.experimentalValue = defaultData;
        this.block = block;
    }

    /**
     * Get the current data of this power hook.
     * <p>
     * This could be the block's default data, a published value, or an updated value
     * from a running experiment
     *
     * @return The 'current' data of this PowerHookBlock
     */
    public Map<String, String> getCurrentData() {
        // Same precedence as variables: a running experiment first, then a published map, then the
        // defaults. An empty but non-null published map still wins over the defaults.
        if (isRunning()) {
            return experimentalValue;
        }
        else if (publishedValue != null) {
            return publishedValue;
        }
        return defaultData;
    }

    /**
     * Get the user friendly name of the hook (i.e. backup computer name, db admin endpoint, etc).
     *
     * @return The user friendly name of this PowerHook block.
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    public Map<String, String> getDefaultData() {
        return defaultData;
    }

    public ArtisanBlock getBlock() {
        return block;
    }

    public Map<String, String> getPublishedValue() {
        return publishedValue;
    }

    public void setPublishedValue(Map<String, String> publishedValue) {
        this.publishedValue = publishedValue;
    }

    public Map<String, String> getExperimentalValue() {
        return experimentalValue;
    }

    public void setExperimentalValue(Map<String, String> experimentalValue) {
        this.experimentalValue = experimentalValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((defaultData == null) ? 0 : defaultData.hashCode());
        result = prime * result + ((experimentalValue == null) ? 0 : experimentalValue.hashCode());
        result = prime * result + ((friendlyName == null) ? 0 : friendlyName.hashCode());
        result = prime * result + ((publishedValue == null) ? 0 : publishedValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Exact-class check, so a PowerHookBlock never equals an ArtisanPowerHookVariable that has
        // the same experiment fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PowerHookBlock other = (PowerHookBlock) obj;
        if (defaultData == null) {
            if (other.defaultData != null) {
                return false;
            }
        } else if (!defaultData.equals(other.defaultData)) {
            return false;
        }
        if (experimentalValue == null) {
            if (other.experimentalValue != null) {
                return false;
            }
        } else if (!experimentalValue.equals(other.experimentalValue)) {
            return false;
        }
        if (friendlyName == null) {
            if (other.friendlyName != null) {
                return false;
            }
        } else if (!friendlyName.equals(other.friendlyName)) {
            return false;
        }
        if (publishedValue == null) {
            if (other.publishedValue != null) {
                return false;
            }
        } else if (!publishedValue.equals(other.publishedValue)) {
            return false;
        }
        return true;
    }

}

package com.dorvilor.powerhooks;

import com.google.gson.annotations.SerializedName;

/**
 * A power hook holding a single string value.
 */
public class ArtisanPowerHookVariable extends PowerHook {

    /**
     * These serialized names are the keys the fields are read from and written under. Renaming one
     * changes the wire format, not just the Java code.
     */
    @SerializedName("hook_id")
    private String hookId;
    @SerializedName("friendly_name")
    private String friendlyName;
    @SerializedName("default_value")
    private String defaultValue;
    /**
     * "value" fills the published value and "exp_value" the experiment value. Both stay null until
     * something sets them.
     */
    @SerializedName("value")
    private String publishedValue;
    @SerializedName("exp_value")
    private String experimentalValue;

    /**
     * Create an empty ArtisanPowerHookVariable.
     */
    protected ArtisanPowerHookVariable() {
        // This gets called during deserialization.
    }

    /**
     * Create a new ArtisanPowerHookVariable.
     * <p>
     * @param hookId A unique id for this hook.
     * @param variableDescription A description that helps you remember what this hook does.
     * @param value The initial value of this Artisan PowerHook
     */
    protected ArtisanPowerHookVariable(String hookId, String variableDescription, String value) {
        // Only the id, name and default are set here, so getCurrentValue returns the default until
        // a published or experimental value arrives.
        this.hookId = hookId;
        this.friendlyName = variableDescription;
        this.defaultValue = value;
    }

    /**
     * Get the published value of this PowerHook.
     * <p>
     * @return the published value of this PowerHook.
     */
    protected String getPublishedValue() {
        return this.publishedValue;
    }

    protected void setPublishedValue(String publishedValue) {
        this.publishedValue = publishedValue;
    }

    protected String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Get the userfriendly name of the hook (i.e. release time, backup public api key, etc).
     * @return The userfriendly name of this PowerHook variable.
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Get the current value of this power hook.
     * <p>
     * This could be a default value, a published value, or a experimental value.
     * a default value is the default value defined in the app. this value will
     * only be used if the phones have never gotten new values OTA. if a published
     * values exists, that is used unless an experiment is running.
     * If an experiment is currently running, use that value.
     * <p>
     * @return The 'current' value of this PowerHook.
     */
    public String getCurrentValue() {
        // Precedence is running experiment, then published value, then default. While an
        // experiment runs, experimentalValue is returned even if it is null, with no fallback.
        if (isRunning()) {
            return experimentalValue;
        } else if (publishedValue != null) {
            return publishedValue;
        }
        return defaultValue;
    }

    /**
     * Get the experimental value of this PowerHook.
     * <p>
     * @return The value used while an experiment is running.
     */
    protected String getExperimentalValue() {
        return experimentalValue;
    }

    protected void setExperimentalValue(String experimentalValue) {
        this.experimentalValue = experimentalValue;
    }

    /**
     * Get the PowerHook Id for this ArtisanPowerHookVariable.
     * @return The PowerHook id specified when the hook was defined.
     */
    public String getHookId() {
        return this.hookId;
    }

    /**
     * Make a copy of this ArtisanPowerHookVariable.
     * @return A copy of this ArtisanPowerHookVariable instance.
     */
    protected ArtisanPowerHookVariable copy() {
        // The constructor covers only id, name and default, so the other fields are assigned one
        // by one. A new field in this class or PowerHook must be added here for copies to carry
        // it.
        ArtisanPowerHookVariable result = new ArtisanPowerHookVariable(this.getHookId(), this.getFriendlyName(), this.getDefaultValue());
        result.end = this.getEnd();
        result.experimentalValue = this.getExperimentalValue();
        result.publishedValue = this.getPublishedValue();
        result.start = this.getStart();
        result.variationId = this.getVariationId();
        result.experimentId = this.getExperimentId();
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash starts from the PowerHook hash, so the experiment dates and ids take part,
        // matching equals, which also calls super.equals first.
        int result = super.hashCode();
        result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
        result = prime * result + ((experimentalValue == null) ? 0 : experimentalValue.hashCode());
        result = prime * result + ((friendlyName == null) ? 0 : friendlyName.hashCode());
        result = prime * result + ((hookId == null) ? 0 : hookId.hashCode());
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
        // super.equals accepts any PowerHook, so this exact-class check stops a PowerHookBlock or
        // a subclass from comparing equal. super.equals has already rejected null, so getClass
        // here is safe.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ArtisanPowerHookVariable other = (ArtisanPowerHookVariable) obj;
        if (defaultValue == null) {
            if (other.defaultValue != null) {
                return false;
            }
        } else if (!defaultValue.equals(other.defaultValue)) {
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
        if (hookId == null) {
            if (other.hookId != null) {
                return false;
            }
        } else if (!hookId.equals(other.hookId)) {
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

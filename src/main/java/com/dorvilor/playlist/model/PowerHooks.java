/*
 * Holds the two power hook collections parsed from the JSON keys "code_blocks" and
 * "single_values", both keyed by name. Each getter returns a new empty map in place of a null
 * field, so callers can iterate without a null check. Adding to that returned empty map does not
 * change the stored field.
 */
package com.dorvilor.playlist.model;

import com.google.gson.annotations.SerializedName;
import com.dorvilor.powerhooks.ArtisanPowerHookVariable;
import com.dorvilor.powerhooks.PowerHookBlock;

import java.util.HashMap;
import java.util.Map;

public class PowerHooks
{
    @SerializedName("code_blocks")
    private Map<String, PowerHookBlock> powerBlocks = new HashMap<>();

    @SerializedName("single_values")
    private Map<String, ArtisanPowerHookVariable> singleValues = new HashMap<>();

    public Map<String, PowerHookBlock> getPowerBlocks() {
        if (powerBlocks == null) {
            return new HashMap<>();
        }
        return powerBlocks;
    }

    public void setPowerBlocks(Map<String, PowerHookBlock> powerBlocks) {
        this.powerBlocks = powerBlocks;
    }

    public Map<String, ArtisanPowerHookVariable> getSingleValues() {
        if (singleValues == null) {
            return new HashMap<>();
        }
        return singleValues;
    }

    public void setSingleValues(Map<String, ArtisanPowerHookVariable> singleValues) {
        this.singleValues = singleValues;
    }
}

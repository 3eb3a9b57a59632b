/*
 * Holds one playlist as read by Gson: experiment details, in-code experiment entries and power
 * hooks, under the snake_case names given. Getters return a new empty map when a section is
 * absent, so callers can iterate without null checks, but anything put into such a map is not
 * kept. getVariationIds gathers the variation ids of entries whose start-to-end window contains
 * the current UTC time. equals and hashCode look only at the four map sections.
 */
package com.dorvilor.playlist.model;

import android.text.TextUtils;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ExperimentDetails;
import com.dorvilor.powerhooks.ArtisanPowerHookVariable;
import com.dorvilor.powerhooks.PowerHookBlock;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ArtisanPlaylist {

    @SerializedName(value = "experiment_details")
    private Map<String, ExperimentDetails> experimentDetails;

    /**
     * Created here so a playlist built in code already has power hooks for the setters to fill.
     * getPowerHookVariables and getPowerHookBlocks still check it for null.
     */
    @SerializedName(value = "power_hooks")
    private PowerHooks powerhooks = new PowerHooks();

    @SerializedName(value = "in_code")
    private Map<String, ArtisanPlaylistInCodeEntry> inCodeExperiments;

    /**
     * Defaults to true. It is not transient, so Gson reads it from JSON and writes it out.
     */
    private boolean valid = true;

    /**
     * Transient, so Gson neither reads nor writes it; only setFromDisk changes it.
     */
    private transient boolean fromDisk;

    public void setPowerhooks(PowerHooks powerhooks) {
        this.powerhooks = powerhooks;
    }

    public Map<String, ArtisanPlaylistInCodeEntry> getInCodeExperiments() {
        if (inCodeExperiments == null) {
            return new HashMap<String, ArtisanPlaylistInCodeEntry>();
        }
        return inCodeExperiments;
    }

    public void setInCodeExperiments(Map<String, ArtisanPlaylistInCodeEntry> inCodeExperiments) {
        this.inCodeExperiments = inCodeExperiments;
    }

    /**
     * A Set, so an id shared by several entries appears once. An entry counts only when isRunning
     * accepts now, its start and its end. In-code entries need a non-null id; power hook blocks
     * and variables also need a non-empty one.
     */
    public Set<String> getVariationIds() {
        Set<String> variationIds = new HashSet<String>();
        Date now = ArtisanExperimentManager.getNowUTC();

        //add variation ids for inCodeExperiments
        if (inCodeExperiments != null) {
            for (ArtisanPlaylistInCodeEntry entry : inCodeExperiments.values()) {
                if (entry.getVariationId() != null && ArtisanExperimentManager.isRunning(now, entry.getStartDate(), entry.getEndDate())) {
                    variationIds.add(entry.getVariationId());
                }
            }
        }

        //add variation ids for power hook blocks
        for (PowerHookBlock block : powerhooks.getPowerBlocks().values()) {
            String variationId = block.getVariationId();
            if (variationId != null && !variationId.isEmpty() && ArtisanExperimentManager.isRunning(now, block.getStart(), block.getEnd())) {
                variationIds.add(variationId);
            }
        }

        //add variation ids for power hook variables
        for (ArtisanPowerHookVariable variable : powerhooks.getSingleValues().values()) {
            String variationId = variable.getVariationId();
            if (variationId != null && !variationId.isEmpty() && ArtisanExperimentManager.isRunning(now, variable.getStart(), variable.getEnd())) {
                variationIds.add(variationId);
            }
        }
        return variationIds;
    }

    /**
     * Joins with commas in the set's iteration order, so {"a","b"} may give "a,b" or "b,a". An
     * empty set gives null, not "".
     */
    public String getVariationIdsAsString() {
        String variationIdStr = null;
        Set<String> variationIds = getVariationIds();
        if (!variationIds.isEmpty()) {
            variationIdStr = TextUtils.join(",", variationIds);
        }
        return variationIdStr;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public Map<String, ArtisanPowerHookVariable> getPowerHookVariables() {
        if (powerhooks == null) {
            return new HashMap<String, ArtisanPowerHookVariable>();
        }
        return powerhooks.getSingleValues();
    }

    /**
     * Writes through to the current PowerHooks object rather than replacing it.
     */
    public void setPowerHookVariables(Map<String, ArtisanPowerHookVariable> powerHookVariables) {
        powerhooks.setSingleValues(powerHookVariables);
    }

    public Map<String, PowerHookBlock> getPowerHookBlocks() {
        if (powerhooks == null) {
            return new HashMap<String, PowerHookBlock>();
        }
        return powerhooks.getPowerBlocks();
    }

    public void setPowerHookBlocks(Map<String, PowerHookBlock> powerHookBlocks) {
        powerhooks.setPowerBlocks(powerHookBlocks);
    }

    public Map<String, ExperimentDetails> getExperimentDetails() {
        if (experimentDetails == null) {
            return new HashMap<String, ExperimentDetails>();
        }
        return experimentDetails;
    }

    /**
     * Only experiment details, in-code entries, blocks and variables are compared; valid and
     * fromDisk are ignored. Because the getters turn a missing experiment-details or in-code map
     * into an empty one, a playlist lacking those sections equals one with empty sections.
     */
    @Override
    public boolean equals(Object otherObj) {
        if(this == otherObj){
            return true;
        }
        if(otherObj == null){
            return false;
        }
        if(!(otherObj instanceof ArtisanPlaylist)){
            return false;
        }
        ArtisanPlaylist otherPlaylist = (ArtisanPlaylist) otherObj;
        if(this.getExperimentDetails() == null){
            if(otherPlaylist.getExperimentDetails() != null){
                return false;
            }
        }else if(!this.getExperimentDetails().equals(otherPlaylist.getExperimentDetails())) {
            return false;
        }
        if(this.getInCodeExperiments() == null){
            if(otherPlaylist.getInCodeExperiments() != null){
                return false;
            }
        }else if(!this.getInCodeExperiments().equals(otherPlaylist.getInCodeExperiments())) {
            return false;
        }
        if(this.getPowerHookBlocks() == null){
            if(otherPlaylist.getPowerHookBlocks() != null){
                return false;
            }
        }else if(!this.getPowerHookBlocks().equals(otherPlaylist.getPowerHookBlocks())) {
            return false;
        }
        if(this.getPowerHookVariables() == null){
            if(otherPlaylist.getPowerHookVariables() != null){
                return false;
            }
        } else if(!this.getPowerHookVariables().equals(otherPlaylist.getPowerHookVariables())) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same getters that equals compares, so valid and fromDisk are left out.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + getExperimentDetails().hashCode();
        result = PRIME * result + getInCodeExperiments().hashCode();
        result = PRIME * result + getPowerHookBlocks().hashCode();
        result = PRIME * result + getPowerHookVariables().hashCode();
        return result;
    }

    /**
     * Marks whether this playlist was loaded from storage; the flag takes no part in equality or
     * JSON.
     */
    public void setFromDisk(boolean fromDisk) {
        this.fromDisk = fromDisk;
    }

    public boolean getFromDisk() {
        return fromDisk;
    }
}

package com.dorvilor.powerhooks;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Base for variables and blocks, holding the experiment window and the ids shared by both.
 */
public class PowerHook {
	
    /**
     * Is this PowerHook currently running an experiment.
     *
     * @return True when this PowerHook is part of an AB Test.
     */
    public boolean isRunning() {
        // Both dates are required; if either is missing, the hook is never treated as running an
        // experiment.
        Date now = ArtisanExperimentManager.getNowUTC();
        if ((end == null) || (start == null)) {
            return false;
        }
        // The window is open at both ends. With start 10:00 and end 12:00, the hook runs at 11:00
        // but not at exactly 10:00 or 12:00.
        if (now.after(start) && now.before(end)) {
            return true;
        }
        return false;
    }

    /**
     * Get the start date for an AB Testing experiment.
     *
     * @return The date this experiment is scheduled to start
     */
    public Date getStart() {
        return start;
    }

    protected void setStart(Date start) {
        this.start = start;
    }

    /**
     * Get the end date for an AB Testing experiment.
     *
     * @return The date this experiment is scheduled to end.
     */
    public Date getEnd() {
        return end;
    }

    protected void setEnd(Date end) {
        this.end = end;
    }

    /**
     * Get the variation id of this PowerHook.
     * <p>
     * @return The variation id of the experiment.
     */
    public String getVariationId() {
        return variationId;
    }

    protected void setVariationId(String variationId) {
        this.variationId = variationId;
    }

    /**
     * Get the experiment id for this PowerHook.
     * <p>
     * @return The experiment id.
     */
    public String getExperimentId() {
        return experimentId;
    }

    protected void setExperimentId(String experimentId) {
        this.experimentId = experimentId;
    }

    @SerializedName("start_date")
    Date start;
    @SerializedName("end_date")
    Date end;
    @SerializedName("variation_id")
    String variationId = new String();
    @SerializedName("experiment_name")
    String experimentId;

    /**
     * Copies only the experiment fields, while callers handle the value fields. The Date objects
     * are shared, not cloned, so changing one in place changes both hooks.
     */
    protected void copyFields(PowerHook powerHook){
        this.start = powerHook.start;
        this.end = powerHook.end;
        this.experimentId = powerHook.experimentId;
        this.variationId = powerHook.variationId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((end == null) ? 0 : end.hashCode());
        result = prime * result + ((experimentId == null) ? 0 : experimentId.hashCode());
        result = prime * result + ((start == null) ? 0 : start.hashCode());
        result = prime * result + ((variationId == null) ? 0 : variationId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof lets subclasses pass this check, and each subclass adds its own exact-class
        // check after calling this.
        if (!(obj instanceof PowerHook)) {
            return false;
        }
        PowerHook other = (PowerHook) obj;
        if (end == null) {
            if (other.end != null) {
                return false;
            }
        } else if (!end.equals(other.end)) {
            return false;
        }
        if (experimentId == null) {
            if (other.experimentId != null) {
                return false;
            }
        } else if (!experimentId.equals(other.experimentId)) {
            return false;
        }
        if (start == null) {
            if (other.start != null) {
                return false;
            }
        } else if (!start.equals(other.start)) {
            return false;
        }
        if (variationId == null) {
            if (other.variationId != null) {
                return false;
            }
        } else if (!variationId.equals(other.variationId)) {
            return false;
        }
        return true;
    }

}

/*
 * Holds one in-code experiment entry that Gson fills from snake_case JSON keys: a variant, a
 * published fallback, a variation id and a start and end date. getVariant asks
 * ArtisanExperimentManager on each call whether the current UTC time falls in the date range, so
 * the value it returns can change over time without any setter being called. equals and hashCode
 * both cover the same five stored fields, keeping equal entries in the same hash bucket.
 */
package com.dorvilor.playlist.model;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.google.gson.annotations.SerializedName;
import com.dorvilor.utils.NullSafeEquals;

import java.util.Date;

/**
 * One in-code experiment: the variant is served while it runs, and the published value is served
 * otherwise.
 */
public class ArtisanPlaylistInCodeEntry {

    /**
     * The JSON key "value" fills the variant, while the fallback comes from "published_value".
     */
    @SerializedName(value = "value")
    private String variant;

    @SerializedName(value = "published_value")
    private String publishedValue;

    @SerializedName(value = "variation_id")
    private String variationId;

    /**
     * Start and end dates are passed to ArtisanExperimentManager.isRunning by getVariant and by
     * ArtisanPlaylist.getVariationIds, so both decide with the same range.
     */
    @SerializedName(value = "start_date")
    private Date startDate;

    @SerializedName(value = "end_date")
    private Date endDate;

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getVariant() {
        // If the tests are running but the time is out of range OR if the tests are
        // scheduled to run in the future return the original published value
        if (!ArtisanExperimentManager.isRunning(ArtisanExperimentManager.getNowUTC(), startDate, endDate)) {
            // Outside the running window callers get publishedValue even when a variant is stored.
            return publishedValue;
        }
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public String getPublishedValue() {
        return publishedValue;
    }

    public void setPublishedValue(String publishedValue) {
        this.publishedValue = publishedValue;
    }

    public String getVariationId() {
        return variationId;
    }

    public void setVariationId(String variationId) {
        this.variationId = variationId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * All five fields must match, and an entry is never equal to null or to another type.
     */
    @Override
    public boolean equals(Object otherObj) {
        if (otherObj == null) {
            return false;
        }
        if (otherObj == this) {
            return true;
        }
        if (!(otherObj instanceof ArtisanPlaylistInCodeEntry)) {
            return false;
        }

        ArtisanPlaylistInCodeEntry otherEntry = (ArtisanPlaylistInCodeEntry) otherObj;
        // The other entry's variant is read from the field rather than through getVariant, so the
        // comparison uses the stored variant regardless of the current time.
        boolean variantsEqual = NullSafeEquals.areEqual(variant, otherEntry.variant);

        boolean variationIdsEqual = NullSafeEquals.areEqual(variationId, otherEntry.getVariationId());

        boolean startDatesEqual = NullSafeEquals.areEqual(startDate, otherEntry.getStartDate());

        boolean endDatesEqual = NullSafeEquals.areEqual(endDate, otherEntry.getEndDate());

        boolean publishedValuesEqual = NullSafeEquals.areEqual(publishedValue, otherEntry.getPublishedValue());

        return variantsEqual && variationIdsEqual && startDatesEqual && endDatesEqual && publishedValuesEqual;
    }

    /**
     * Combines the same five fields that equals compares, using seed 1961 and multiplier 37. A
     * null field adds 0.
     */
    @Override
    public int hashCode() {
        final int PRIME = 37;
        int result = 1961;
        result = PRIME * result + ((variationId == null) ? 0 : variationId.hashCode());
        result = PRIME * result + ((variant == null) ? 0 : variant.hashCode());
        result = PRIME * result + ((startDate == null) ? 0 : startDate.hashCode());
        result = PRIME * result + ((endDate == null) ? 0 : endDate.hashCode());
        result = PRIME * result + ((publishedValue == null) ? 0 : publishedValue.hashCode());
        return result;
    }
}

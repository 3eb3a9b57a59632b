/*
 * Records one downloaded set of view property changes together with its timing, variation and name
 * tag, and applies it to an Android view and later reverses it. applyChangesToView reads each
 * property's current value through ViewPropertyResolver and stores it on the change value before
 * writing the new one, so unwindChangesFromView can later write those stored originals back. The
 * stored originals live on the PlaylistChangeSetValue objects, so apply must run before unwind on
 * the same change set. absorbChangesForView and merge fold another instance's changes into this
 * one and mark it as downloaded.
 */
package com.dorvilor.playlist.model;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.dorvilor.result.ConfigReadResult;
import com.dorvilor.reverseengineering.models.ViewMetaData;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.NullSafeEquals;
import com.dorvilor.viewmanagement.ViewPropertyResolver;

import java.sql.Date;
import java.util.Map;

public class PlaylistViewChanges {
    /**
     * Starts false and becomes true only through setDownloaded, absorbChangesForView or merge.
     */
    private boolean downloaded = false;
    /**
     * Marked transient, so Gson neither reads nor writes it; it has to be set through setNameTag
     * after parsing, before getNameTag, isExperimental, equals or hashCode use it.
     */
    private transient String nameTag;

    @SerializedName("end_date")
    private Date endDate;
    @SerializedName("downloaded_change_sets")
    private PlaylistChangeSet changeSet;
    @SerializedName("url")
    private String url;
    @SerializedName("variation_id")
    private String variationId;
    @SerializedName("start_date")
    private Date startDate;

    /**
     * Rejects a change only when its value is null and its type is not java.lang.CharSequence; a
     * null CharSequence value passes, so a text property can be cleared, while a null for any
     * other type is skipped.
     */
    private boolean isValueLegit(PlaylistChangeSetValue changeValue) {
        return !(changeValue.getValue() == null && !changeValue.getType().equals("java.lang.CharSequence"));
    }

    public Date getEndDate() {
        return endDate;
    }
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PlaylistChangeSet getChanges() {
        return changeSet;
    }
    public void setChanges(PlaylistChangeSet changes) {
        this.changeSet = changes;
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public String getNameTag() {
        // Removes every "exp_" from the tag, not just a leading one, so "exp_home" and "home" both
        // read as "home".
        return nameTag.replace("exp_", "");
    }
    public void setNameTag(String nameTag) {
        this.nameTag = nameTag;
    }
    public boolean isExperimental() {
        return nameTag.startsWith("exp_");
    }

    public Date getStartDate() {
        return startDate;
    }
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * The current value is read and stored before the new value is written; reversing that order
     * would record the new value as the original and make unwinding a no-op. A failure on one
     * property is logged and the loop moves on to the next property.
     */
    public void applyChangesToView(View view, ViewMetaData viewMetaData) {
        Map<String, PlaylistChangeSetValue> propertyValues = changeSet.getPropertyValues();

        for (String propertyName : propertyValues.keySet()) {
            try {
                PlaylistChangeSetValue changeValue = propertyValues.get(propertyName);
                if (isValueLegit(changeValue)) {
                    Object propertyValue = changeValue.getPropertyValue();
                    // The property description comes from viewMetaData by name, so a property
                    // missing from the metadata is looked up with a null description.
                    ConfigReadResult result = ViewPropertyResolver.getPropertyValue(viewMetaData.getProperties().get(propertyName), view);
                    if(result.isSuccess()) {
                        changeValue.setOriginalValue(result.getValue());
                    } else {
                        // When the current background can't be read, a ColorDrawable with color 0
                        // (fully transparent) is recorded, so unwinding clears the background. For
                        // any other property a failed read leaves the original value as it was,
                        // and unwind then skips it if it is null.
                        if("background".equals(propertyName)) {
                            changeValue.setOriginalValue(new ColorDrawable(0));
                        }
                    }
                    ViewPropertyResolver.setPropertyValue(propertyName, propertyValue, view);
                }
            } catch (Exception e) {
                ArtisanDebug.e("Problem getting original value for property before applying changes for " + propertyName, e);
            }
        }
    }

    /**
     * Restores each property to the original stored by applyChangesToView; a property whose
     * original was never recorded is logged and left as it is.
     */
    public void unwindChangesFromView(View view) {
        Map<String, PlaylistChangeSetValue> propertyValues = changeSet.getPropertyValues();
        for (String propName : propertyValues.keySet()) {
            try {
                PlaylistChangeSetValue changeValue = propertyValues.get(propName);
                Object originalValue = changeValue.getOriginalValue();
                if (originalValue == null) {
                    ArtisanDebug.e("problem unwinding " + propName + ": value is null");
                } else {
                    ViewPropertyResolver.setPropertyValue(propName, originalValue, view);
                }
            } catch (Exception e) {
                ArtisanDebug.e("Problem unwinding changes for property " + propName, e);
            }
        }
    }

    public String getVariationId() {
        return this.variationId;
    }
    public void setVariationId(String variationId) {
        this.variationId = variationId;
    }

    public boolean areChangeSetsDownloaded() {
        return false;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
    public void setDownloaded(boolean isDownloaded) {
        this.downloaded = isDownloaded;
    }

    /**
     * Takes the other instance's change set and sets the downloaded flag only when both have equal
     * URLs; with different URLs nothing changes.
     */
    public void absorbChangesForView(PlaylistViewChanges otherViewChanges) {
        if (getUrl().equals(otherViewChanges.getUrl())) {

            // absorb all changesets
            setChanges(otherViewChanges.getChanges());

            // mark these view changes as downloaded
            setDownloaded(true);
        }
    }

    /**
     * Compares the downloaded flag, change set, variation id, both dates and the stripped name
     * tag; url is not compared, so two instances with different URLs can be equal.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        } else if(o == this) {
            return true;
        } else if (!(o instanceof PlaylistViewChanges)) {
            return false;
        }

        PlaylistViewChanges obj = (PlaylistViewChanges)o;

        if(isDownloaded() != obj.isDownloaded())
            return false;

        boolean changesEquals = NullSafeEquals.areEqual(getChanges(), obj.getChanges());
        boolean variationEquals = NullSafeEquals.areEqual(getVariationId(), obj.getVariationId());
        boolean sdEquals = NullSafeEquals.areEqual(getStartDate(), obj.getStartDate());
        boolean edEquals = NullSafeEquals.areEqual(getEndDate(), obj.getEndDate());
        // Uses getNameTag, so tags that differ only by "exp_" compare as equal.
        boolean nameEquals = NullSafeEquals.areEqual(getNameTag(), obj.getNameTag());

        return (changesEquals && variationEquals && sdEquals && edEquals && nameEquals);
    }

    /**
     * Uses the same fields as equals, and hashes the stripped name tag so it stays consistent with
     * equals for tags that differ only by "exp_".
     */
    @Override
    public int hashCode() {
        int hashCode = 53; // prime
        int prime = 37;

        hashCode = prime * hashCode + ((isDownloaded()) ? 0 : 1);
        hashCode = prime * hashCode + ((variationId == null) ? 0 : variationId.hashCode());
        hashCode = prime * hashCode + ((changeSet == null) ? 0 : changeSet.hashCode());
        hashCode = prime * hashCode + ((startDate == null) ? 0 : startDate.hashCode());
        hashCode = prime * hashCode + ((endDate == null) ? 0 : endDate.hashCode());
        hashCode = prime * hashCode + ((nameTag == null) ? 0 : getNameTag().hashCode());

        return hashCode;
    }

    /**
     * Always marks this instance as downloaded, and creates an empty change set first if none
     * exists so the merge has a target.
     */
    public void merge(PlaylistViewChanges o) {
        if (this.changeSet == null) {
            this.changeSet = new PlaylistChangeSet();
        }

        this.setDownloaded(true);
        this.changeSet.merge(o.getChanges());
    }
}

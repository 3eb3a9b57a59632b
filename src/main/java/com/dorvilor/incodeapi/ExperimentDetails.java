/*
 * Holds a read-only copy of an experiment's name, description, variant list, default and current
 * variant, and running flag, as produced by Experiment.asExperimentDetails. equals and hashCode
 * compare those fields by value. Strings are compared with a null-tolerant helper, and the variant
 * list is always read through getVariants, which turns null into an empty list. toString renders
 * the same fields as a one-line summary for logs.
 */
package com.dorvilor.incodeapi;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Snapshot of an experiment's state. equals and hashCode cover every field except
 * currentVariationId.
 */
public class ExperimentDetails {

    private String name;
    private String description;
    private List<String> variants;
    private String defaultVariant;
    private String currentVariant;
    private boolean isRunning;
    /** Read from the playlist's experiment details; null for details built in code. */
    private String currentVariationId;

    /**
     * Each argument is stored as given, with no copying or validation, so a snapshot from
     * Experiment.asExperimentDetails holds the same variant list object as the experiment.
     * currentVariationId is not set here.
     */
    protected ExperimentDetails(String name,
                                String description,
                                List<String> variants,
                                String defaultVariant,
                                String currentVariant,
                                boolean isRunning) {

        this.name = name;
        this.description = description;
        this.variants = variants;
        this.defaultVariant = defaultVariant;
        this.currentVariant = currentVariant;
        this.isRunning = isRunning;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getVariants() {
        // A null list reads as a new empty list on every call, so callers, equals and hashCode can
        // use it without a null check. A non-null list is returned as the stored object.
        if (variants == null) {
            return new ArrayList<String>();
        } else {
            return variants;
        }
    }

    public String getDefaultVariant() {
        return defaultVariant;
    }

    public String getCurrentVariant() {
        return currentVariant;
    }

    public String getCurrentVariationId() {
        return currentVariationId;
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public boolean equals(Object obj) {
        // The checks run in order: null returns false, the same reference returns true, and any
        // object that is not an ExperimentDetails returns false, before the cast below.
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ExperimentDetails)) {
            return false;
        }

        ExperimentDetails other = (ExperimentDetails) obj;

        // The running flag is compared first, so a mismatch returns false without any string or
        // list comparisons.
        if (this.isRunning() != other.isRunning()) {
            return false;
        }

        boolean equalName = nullSafeEquals(this.getName(), other.getName());
        boolean equalDescription = nullSafeEquals(this.getDescription(), other.getDescription());
        // Going through getVariants makes a null list equal to an empty one, and hashCode does the
        // same, so such pairs also hash alike.
        boolean equalVariants = this.getVariants().equals(other.getVariants());
        boolean equalDefault = nullSafeEquals(this.getDefaultVariant(), other.getDefaultVariant());
        boolean equalCurrent = nullSafeEquals(this.getCurrentVariant(), other.getCurrentVariant());

        if (equalName && equalDescription && equalVariants && equalDefault && equalCurrent) {
            return true;
        }
        return false;
    }

    /**
     * Two nulls are equal, and null against a non-null value is unequal. Otherwise the result is
     * String.equals, so the comparison is case-sensitive.
     */
    private boolean nullSafeEquals(String str1, String str2) {
        if (str1 == null) {
            if (str2 == null) {
                return true;
            } else {
                return false;
            }
        }
        return str1.equals(str2);
    }

    @Override
    public int hashCode() {
        // Starts at 53 and folds in each field with multiplier 37, with null strings contributing
        // 0, over the same fields equals uses. Example: a running snapshot with an empty list
        // gives 37*53+0 = 1961, then 1961*37+1 = 72558 before the name is added.
        int result = 53;
        result = 37 * result + (this.isRunning() ? 0 : 1);
        result = 37 * result + this.getVariants().hashCode();
        result = 37 * result + (this.name == null ? 0 : this.name.hashCode());
        result = 37 * result + (this.description == null ? 0 : this.description.hashCode());
        result = 37 * result + (this.defaultVariant == null ? 0 : this.defaultVariant.hashCode());
        result = 37 * result + (this.currentVariant == null ? 0 : this.currentVariant.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Experiment ");
        sb.append(name);
        // The description and its parentheses are left out when it is null or empty. Example:
        // "Experiment X[RUNNING], Variations:[a, b], Default: a, Current: b".
        if (!TextUtils.isEmpty(description)) {
            sb.append(" (");
            sb.append(description);
            sb.append(")");
        }
        if (isRunning) {
            sb.append("[RUNNING]");
        } else {
            sb.append("[NOT RUNNING]");
        }
        // This reads the field directly rather than through getVariants, so a null list prints as
        // "null" here.
        sb.append(", Variations:").append(variants);
        sb.append(", Default: ").append(defaultVariant);
        sb.append(", Current: ").append(currentVariant);

        return sb.toString();
    }
}

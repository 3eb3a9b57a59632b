package com.dorvilor.incodeapi;

import android.text.TextUtils;

import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unknown JSON keys are skipped, so extra fields in a payload do not fail deserialization. Only
 * defaultVariant, name, description and variants map to JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Experiment {

    @JsonProperty("defaultVariant")
    private String defaultVariant;

    @JsonProperty("name")
    private final String experimentName;

    @JsonProperty("description")
    private final String description;

    @JsonProperty("variants")
    private List<String> variants;

    /**
     * Fields marked JsonIgnore are runtime state. They are set only through the start/stop methods
     * and the setters, and never come from JSON.
     */
    @JsonIgnore
    private String currentVariant;

    @JsonIgnore
    private boolean isRunning;

    @JsonIgnore
    private Date startDate;

    @JsonIgnore
    private Date endDate;

    @JsonIgnore
    private String variationId;

    @JsonIgnore
    private String publishedValue;

    public String getPublishedValue() {
        return publishedValue;
    }

    public void setPublishedValue(String publishedValue) {
        this.publishedValue = publishedValue;
    }

    public Experiment(String name) {
        this(name, "");
    }

    public Experiment(String name, String description) {
        this.experimentName = name;
        this.description = description;
        defaultVariant = "";
        currentVariant = "";
        isRunning = false;
        variants = new ArrayList<>();
    }

    /**
     * Add a new variant, specifying if it is the default for this experiment
     *
     * @param variantName The name of the variant to add
     * @param isDefault   Boolean indicating wether this variant should be the default variant
     */
    public void addVariant(String variantName, boolean isDefault) {

        // Sanity check first
        if (variants.contains(variantName)) {
            // Duplicates are logged and ignored, so the list never holds a name twice and the
            // default stays unchanged.
            ArtisanDebug.i(String.format("Attempt to add duplicate Variant: %s for Experiment: %s",
                    variantName, this.experimentName));
            return;
        }

        // The first variant added becomes the default even when isDefault is false. A later
        // variant with isDefault true replaces it. Example: add("A", false) then add("B", false)
        // gives default "A"; add("C", true) then makes it "C".
        if (isDefault || variants.isEmpty()) {
            defaultVariant = variantName;
        }
        variants.add(variantName);
    }

    /**
     * Check if the supplied Variant is the current variant for this Experiment
     */
    public boolean isCurrentVariant(String variantName) {

        // Names not in the list return false, even if they equal the published or default value.
        if (variants.contains(variantName)) {
            return getCurrentVariant().equals(variantName);
        } else {
            ArtisanDebug.e("", String.format("Attempt to check if non existent variant %s is the " +
                    "current variant for experiment %s ", variantName, experimentName));
        }
        return false;
    }

    /**
     * Start this experiment with the given variant.
     * If variantName is null or empty, the default variant is used instead.
     * The experiment is only marked as running if the resulting variant is not empty.
     */
    public void startExperiment(String variantName) {

        if (TextUtils.isEmpty(variantName)) {
            currentVariant = defaultVariant;
        } else {
            currentVariant = variantName;
        }

        // If the name and the default are both empty, the experiment stays not running.
        // getCurrentVariant then falls back to the published value or the default.
        if (TextUtils.isEmpty(currentVariant)) {
            isRunning = false;
        } else {
            isRunning = true;
        }
    }

    /**
     * Stop this experiment and reset it to its default variant
     */
    public void stopExperiment() {
        currentVariant = defaultVariant;
        isRunning = false;
    }

    /**
     * Get the value to be returned as the current variant for this Experiment:
     * the running variant, else the published value, else the default variant.
     */
    public String getCurrentVariant() {

        // Only null is checked, so an empty published value still takes precedence over the
        // default while not running.
        if (isRunning) {
            return currentVariant;
        } else if (publishedValue != null) {
            return publishedValue;
        } else {
            return defaultVariant;
        }
    }

    public String getDefaultVariant() {
        return defaultVariant;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Returns the live list, so changes made by the caller alter this experiment's variants.
     */
    public List<String> getVariants() {
        return variants;
    }

    public String getExperimentName() {
        return this.experimentName;
    }

    /**
     * Get the description of the experiment
     */
    public String getDescription() {
        return description;
    }

    protected void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    protected void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    protected Date getStartDate() {
        return startDate;
    }

    protected Date getEndDate() {
        return endDate;
    }

    /**
     * Identifier of the variation.
     */
    protected void setVariationId(String variationId) {
        this.variationId = variationId;
    }

    /**
     * Identifier of the variation.
     */
    protected String getVariationId() {
        return variationId;
    }

    /**
     * The details share the same variants list. They carry the stored currentVariant, not
     * getCurrentVariant(), so a published value is not reflected.
     */
    protected ExperimentDetails asExperimentDetails() {
        return new ExperimentDetails(experimentName, description, variants,
                defaultVariant, currentVariant, isRunning);
    }

}

package com.dorvilor.incodeapi;

import android.text.TextUtils;

import com.dorvilor.annotations.c;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Experiment {

    @c(a="name")
    private final String experimentName;

    @c(a="description")
    private final String description;

    @c(a="defaultVariant")
    private String defaultVariant;

    @c(a="variants")
    private List<String> variants;

    private transient String currentVariant;

    private transient boolean isRunning;

    private transient Date startDate;
    private transient Date endDate;
    private transient String variationId;
    private transient String publishedValue;


    public String getPublishedValue() {
        return publishedValue;
    }

    public void setPublishedValue(String publishedValue) {
        this.publishedValue = publishedValue;
    }

    public Experiment(String experimentName)
    {
        this(experimentName, "");
    }

    public Experiment(String experimentName, String description)
    {
        this.experimentName = experimentName;
        this.description = description;
        this.defaultVariant =  "";
        this.currentVariant = "";
        this.isRunning = false;
        // Starts empty, so the first addVariant call always sets the default.
        this.variants = new ArrayList();
    }

    public void addVariant(String variantName, boolean setDefault)
    {
        // A duplicate is ignored entirely, so passing setDefault=true with an existing name does
        // not change the default.
        if(variants.contains(variantName))
        {
            ArtisanDebug.i(String.format("Attempt to add duplicate Variant: %s for Experiment: %s",
                    variantName, experimentName));
            return;
        }

        // The first variant becomes the default even when setDefault is false. A later call with
        // setDefault=true replaces it.
        if(setDefault || variants.isEmpty())
        {
            defaultVariant =  variantName;
        }

        variants.add(variantName);
    }

    public boolean isCurrentVariant(String variantName)
    {
        boolean isCurrent = false;
        // Names not in the list always give false, even if they equal the current variant.
        if(variants.contains(variantName)) {
            isCurrent = getCurrentVariant().equals(variantName);
        } else {
            ArtisanDebug.e("", String.format("Attempt to check if non existent variant %s is the current variant for experiment %s ", variantName, experimentName));
        }

        return isCurrent;
    }

    public void startExperiment(String variantName)
    {
        // A null or empty name falls back to the default. Other names are accepted without
        // checking they are in the variant list.
        if(TextUtils.isEmpty(variantName))
        {
            currentVariant = defaultVariant;
        } else {
            currentVariant = variantName;
        }

        // With no default and no name given, the experiment stays stopped.
        if(TextUtils.isEmpty(currentVariant))
        {
            isRunning = false;
        } else {
            isRunning = true;
        }
    }

    public void stopExperiment()
    {
        currentVariant = defaultVariant;
        isRunning = false;
    }

    public String getDefaultVariant()
    {
        return defaultVariant;
    }

    public boolean isRunning()
    {
        return isRunning;
    }


    /**
     * Returns the live list, so changes made by the caller change this experiment.
     */
    public List<String> getVariants() {
        return variants;
    }


    public String getExperimentName()
    {
        return experimentName;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * Precedence is running variant, then published value, then default. For example, stopped with
     * published "B" and default "A" gives "B".
     */
    public String getCurrentVariant()
    {
        if (isRunning) {
            return currentVariant;
        }

        if (publishedValue != null) {
            return publishedValue;
        }

        return defaultVariant;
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

    protected void setVariationId(String variationId) {
        this.variationId = variationId;
    }

    protected String getVariationId() {
        return variationId;
    }
}

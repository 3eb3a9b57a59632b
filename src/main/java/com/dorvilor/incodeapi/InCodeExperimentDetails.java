package com.dorvilor.incodeapi;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Snapshot of an in-code experiment, taken when it is built. When the playlist also runs a
 * codeless experiment with the same variation id, that experiment's name and current variant are
 * kept too, and its description stands in for an empty in-code description.
 */
public class InCodeExperimentDetails {

    private final String experimentName;
    private final String description;
    private final List<String> variants;
    private final String defaultVariant;
    private final String currentVariant;
    private final boolean running;
    private final Date startDate;
    private final Date endDate;
    private final String variationId;
    private final String codelessExperimentName;
    private final String codelessVariant;

    /**
     * @param experiment the in-code experiment.
     * @param codelessDetails the codeless experiment whose current variation id is the in-code
     *                        experiment's variation id.
     */
    public InCodeExperimentDetails(Experiment experiment, ExperimentDetails codelessDetails) {
        this.experimentName = experiment.getExperimentName();
        if (codelessDetails != null && TextUtils.isEmpty(experiment.getDescription())) {
            this.description = codelessDetails.getDescription();
        } else {
            this.description = experiment.getDescription();
        }
        this.variants = new ArrayList<String>(experiment.getVariants());
        this.defaultVariant = experiment.getDefaultVariant();
        this.currentVariant = experiment.getCurrentVariant();
        this.running = experiment.isRunning();
        this.startDate = experiment.getStartDate();
        this.endDate = experiment.getEndDate();
        this.variationId = experiment.getVariationId();
        this.codelessExperimentName = codelessDetails == null ? null : codelessDetails.getName();
        this.codelessVariant = codelessDetails == null ? null : codelessDetails.getCurrentVariant();
    }

    /**
     * @param experiment the in-code experiment, with no codeless experiment to merge.
     */
    public InCodeExperimentDetails(Experiment experiment) {
        this(experiment, null);
    }

    /**
     * @return the name the experiment was registered under.
     */
    public String getExperimentName() {
        return experimentName;
    }

    /**
     * @return the experiment's description, or the codeless experiment's when it had none.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return a copy of the experiment's variant names.
     */
    public List<String> getVariants() {
        return variants;
    }

    /**
     * @return the default variant.
     */
    public String getDefaultVariant() {
        return defaultVariant;
    }

    /**
     * @return the variant served: the running one, else the published value, else the default.
     */
    public String getCurrentVariant() {
        return currentVariant;
    }

    /**
     * @return true when a variant was started.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @return the start of the experiment window, or null when it has none.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * @return the end of the experiment window, or null when it has none.
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * @return the variation id the playlist started the experiment with, or null.
     */
    public String getVariationId() {
        return variationId;
    }

    /**
     * @return the name of the codeless experiment with the same variation id, or null.
     */
    public String getCodelessExperimentName() {
        return codelessExperimentName;
    }

    /**
     * @return the current variant of the codeless experiment with the same variation id, or null.
     */
    public String getCodelessVariant() {
        return codelessVariant;
    }
}

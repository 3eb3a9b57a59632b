package com.dorvilor.powerhooks;

import java.util.Date;

/**
 * Snapshot of the experiment a power hook (variable or block) takes part in, taken when it is
 * built.
 */
public class PowerHookExperimentDetails {

    private final String hookId;
    private final String experimentName;
    private final String variationId;
    private final Date start;
    private final Date end;

    /**
     * @param hookId the id the hook is registered under.
     * @param hook the variable or block whose experiment fields are copied.
     */
    public PowerHookExperimentDetails(String hookId, PowerHook hook) {
        this.hookId = hookId;
        this.experimentName = hook.getExperimentId();
        this.variationId = hook.getVariationId();
        this.start = hook.getStart();
        this.end = hook.getEnd();
    }

    /**
     * @return the id the hook is registered under.
     */
    public String getHookId() {
        return hookId;
    }

    /**
     * @return the name of the experiment the hook takes part in.
     */
    public String getExperimentName() {
        return experimentName;
    }

    /**
     * @return the id of the variation the hook received.
     */
    public String getVariationId() {
        return variationId;
    }

    /**
     * @return the date the experiment starts.
     */
    public Date getStart() {
        return start;
    }

    /**
     * @return the date the experiment ends.
     */
    public Date getEnd() {
        return end;
    }
}

package com.dorvilor.incodeapi;

import android.util.Log;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsTracker;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The Artisan In-Code Experiment Manager is a singleton
 * in Artisan reponsible for tracking which experiments
 * the user could receive and which one they currently have
 */
public class ArtisanExperimentManager {

    /**
     * Static map keyed by scrubbed name and shared by every caller; HashMap has no
     * synchronization. The singleton instance itself carries no state.
     */
    private static HashMap<String, Experiment> experiments = new HashMap<String, Experiment>();
    private static IArtisanService service;

    private ArtisanExperimentManager() {
    }

    /**
     * The holder class is initialised on the first call, and class initialisation makes that
     * creation thread-safe.
     */
    public static ArtisanExperimentManager getInstance() {
        return ARExperimentManagerInstanceHolder.INSTANCE;
    }

    /**
     * Register an in-code experiment
     *
     * @param experimentName - the experiment name
     */
    public static void registerExperiment(String experimentName) {
        registerExperimentWithDescription(experimentName, "");
    }

    /**
     * Register an in-code experiment with a description
     *
     * @param experimentName        - the experiment name
     * @param experimentDescription - Description for the experiment
     */
    public static void registerExperimentWithDescription(String experimentName, String experimentDescription) {
        if (experimentName.matches(".*[.$].*")) {
            Log.e("ARTISAN_ERROR", "Artisan in-code experiment names should not include periods or dollar signs. Unexpected behaviour may result.");
        }

        experimentName = scrubExperimentName(experimentName);

        // A duplicate registration keeps the first experiment and its description; the new
        // description is dropped.
        if (experiments.containsKey(experimentName)) {
            ArtisanDebug.v("Attempt to register duplicate experiment name: " + experimentName);
            return;
        }

        Experiment experiment = new Experiment(experimentName, experimentDescription);
        experiments.put(experimentName, experiment);
    }

    /**
     * Add a variant for an in-code experiment
     *
     * @param name           - the name of the variant for that experiment
     * @param experimentName - the experiment name
     * @param isControl      - for the control set to true
     */
    public static void addVariantForExperiment(String name, String experimentName, boolean isControl) {
        // Lookups must scrub exactly as registration does, so "a.b " registers and is found as
        // "a_b".
        experimentName = scrubExperimentName(experimentName);
        Experiment experiment = getInstance().getExperiment(experimentName);
        if (experiment != null) {
            experiment.addVariant(name, isControl);
        } else {
            Log.e("ARTISAN_ERROR", String.format("Failed to add variant : %s in experiment name : %s", name, experimentName));
        }
    }

    /**
     * Add a new variant for an in-code experiment
     *
     * @param name           - the name of the variant for that experiment
     * @param experimentName - the experiment name
     */
    public static void addVariantForExperiment(String name, String experimentName) {
        addVariantForExperiment(name, experimentName, false);
    }

    /**
     * Check if the variant is the current variant of the
     * experiment. Also stops the experiment if outside of
     * the start and end dates.
     *
     * @param name                   - the variant being checked
     * @param experimentName         - the experiment being checked
     * @return whether the passed variant is the current one
     */
    public static boolean isCurrentVariantForExperiment(String name, String experimentName) {
        experimentName = scrubExperimentName(experimentName);
        Experiment experiment = getInstance().getExperiment(experimentName);
        // An unknown experiment never has a current variant.
        if (experiment == null) {
            return false;
        }

        // Side effect: checking outside the start and end window stops the experiment before
        // answering.
        stopIfOutsideDates(experiment);
        return experiment.isCurrentVariant(name);
    }

    /**
     * Register that the current experiment has reached its target
     *
     * @param experimentName the experiment name
     */
    public static void setTargetReachedForExperiment(String experimentName) {
        setTargetReachedForExperiment(experimentName, null);
    }

    /**
     * Register that the current experiment has reached
     * a custom target
     *
     * @param experimentName the experiment name
     * @param target         the target being reached
     */
    public static void setTargetReachedForExperiment(String experimentName, String target) {
        experimentName = scrubExperimentName(experimentName);
        String name = experimentName;
        // Null when the single-argument overload is used.
        String description = target;
        Set<AnalyticsVariable> variables = new HashSet<AnalyticsVariable>();

        AnalyticsVariable expNameVariable = new AnalyticsVariable("inCodeExperimentName", name, VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
        variables.add(expNameVariable);
        // Always sent as "1", marking this as a user-defined target.
        AnalyticsVariable targetVariable = new AnalyticsVariable("userDefinedTarget", "1", VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
        variables.add(targetVariable);

        AnalyticsTracker.trackEvent(String.format("Target Reached for %s", name), description, variables, null, name);
    }

    /**
     * Register that the current experiment has been viewed
     *
     * @param experimentName the experiment name
     */
    public static void setExperimentViewedForExperiment(String experimentName) {
        experimentName = scrubExperimentName(experimentName);

        AnalyticsTracker.trackExperimentView(experimentName, AnalyticsEvent.ViewOrigin.INCODE);
    }

    /**
     * Starts the experiment with the variant name
     * regardless of the time period
     *
     * @param experimentName - the experiment to start
     * @param variantName    - the name of the variant being started in the experiment
     */
    public static void startExperiment(String experimentName, String variantName) {
        startExperiment(experimentName, variantName, null, null, null);
    }

    /**
     * Starts the experiment with the variant name, start
     * and end dates provided
     *
     * @param experimentName  - the experiment to start
     * @param variantName     - the name of the variant being started in the experiment
     * @param startDate       - the expected start date
     * @param endDate         - the expected end date
     */
    public static void startExperiment(String experimentName, String variantName, Date startDate, Date endDate, String variationId) {
        Experiment experiment = getInstance().getExperiment(scrubExperimentName(experimentName));
        if (experiment != null) {
            // Dates and the variation id are overwritten on every call, including with nulls. Null
            // dates mean there is no time window.
            experiment.setStartDate(startDate);
            experiment.setEndDate(endDate);
            experiment.setVariationId(variationId);
            // Outside the window, the dates are stored but no variant is started.
            if (shouldBeStarted(experiment)) {
                experiment.startExperiment(variantName);
            }
        } else {
            Log.e("ARTISAN_ERROR", String.format("Failed to start variant: %s for experiment: %s", variantName, experimentName));
        }
    }

    private static boolean shouldBeStarted(Experiment experiment) {
        Date dateNow = ArtisanExperimentManager.getNowUTC();
        return isRunning(dateNow, experiment.getStartDate(), experiment.getEndDate());
    }

    /**
     * Either date null counts as running. Both bounds are exclusive: now equal to startDate or
     * endDate counts as not running.
     */
    public static boolean isRunning(Date now, Date startDate, Date endDate) {
        if (endDate == null || startDate == null) {
            return true;
        }

        if (now.after(startDate) && now.before(endDate)) {
            return true;
        }

        return false;
    }

    /**
     * The UTC zone does not change the result; a Date is an instant in milliseconds since the
     * epoch.
     */
    public static Date getNowUTC() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return cal.getTime();
    }

    /**
     * Returns the list of experiments to be
     * used by other classes
     *
     * @return HashMap of the Experiment name with its associated object
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Experiment> getExperiments() {
        // Shallow copy. The map is new, but the Experiment objects are the registered ones, so
        // changes to them affect the live experiments.
        return ((HashMap<String, Experiment>) experiments.clone());
    }

    private Experiment getExperiment(String experimentName) {
        // Logs and returns null for unregistered names; every caller checks for null.
        if (!experiments.containsKey(experimentName)) {
            Log.e("ARTISAN_ERROR", String.format("Attempt to get unregistered experiment : %s", experimentName));
            return null;
        }

        return experiments.get(experimentName);
    }

    public static void clearAll() {
        experiments.clear();
    }

    /**
     * Stops all of the experiments
     *
     */
    public static void stopAllExperiments() {
        // Iterates a copy of the map, while stopExperiment acts on the shared Experiment objects.
        HashMap<String, Experiment> experiments = getInstance().getExperiments();
        if (experiments != null) {
            for (Experiment experiment : experiments.values()) {
                experiment.stopExperiment();
            }
        }
    }

    private static void stopIfOutsideDates(Experiment experiment) {
        if (!shouldBeStarted(experiment)) {
            ArtisanDebug.d("Stopping experiment '" + experiment.getExperimentName() + "' due to dates");
            experiment.stopExperiment();
        }
    }

    /**
     * Example: " a.b$c " logs an error and becomes "a_b_c". A null name throws
     * NullPointerException.
     */
    public static String scrubExperimentName(String experimentName) {
        String trimmedName = experimentName.trim();
        if (trimmedName.length() != experimentName.length()) {
            Log.e("ARTISAN_ERROR", String.format("Trimmed experiment name that had leading or trailing whitespace : %s", experimentName));
        }
        return trimmedName.replaceAll("[$.]", "_");
    }

    /**
     * Returns an empty list when no service, change manager or playlist is set. Otherwise it
     * returns a new list copied from the playlist's values.
     */
    public static List<ExperimentDetails> getCurrentExperimentDetails() {
        if (service != null && service.getChangeManager() != null &&
                service.getChangeManager().getPlaylist() != null) {
            return new ArrayList<ExperimentDetails>(service.getChangeManager().getPlaylist().getExperimentDetails().values());
        }

        return new ArrayList<ExperimentDetails>();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, InCodeExperimentDetails> getInCodeExperimentDetails() {
        Map<String, InCodeExperimentDetails> result = new HashMap<String, InCodeExperimentDetails>();
        // Works on a snapshot, so registrations made during the loop are not seen.
        HashMap<String, Experiment> localExperiments = (HashMap<String, Experiment>) experiments.clone();
        for (String experimentName : localExperiments.keySet()) {
            Experiment exp = localExperiments.get(experimentName);
            InCodeExperimentDetails details = null;
            // Prefers combining with codeless details whose current variation id matches, and
            // falls back to the in-code experiment alone.
            if (exp.getVariationId() != null) {
                ExperimentDetails codelessExperiment = getExperimentDetailWithVariationId(exp.getVariationId());
                if (codelessExperiment != null) {
                    details = new InCodeExperimentDetails(exp, codelessExperiment);
                }
            }
            if (details == null) {
                details = new InCodeExperimentDetails(exp);
            }
            result.put(experimentName, details);
        }
        return result;
    }

    private static ExperimentDetails getExperimentDetailWithVariationId(String variationId) {
        List<ExperimentDetails> allDetails = ArtisanExperimentManager.getCurrentExperimentDetails();
        for (ExperimentDetails details : allDetails) {
            // The first matching entry wins.
            if (variationId.equals(details.getCurrentVariationId())) {
                return details;
            }
        }
        return null;
    }

    public static Set<String> getCurrentVariationIds() {
        Set<String> result = new HashSet<String>();
        // Returns an empty set until setArtisanService has been called.
        if (service != null) {
            result = service.getPlaylistManager().getVariationIds();
        }
        return result;
    }

    /**
     * Until this is called, getCurrentExperimentDetails and getCurrentVariationIds return empty
     * results.
     */
    public static void setArtisanService(IArtisanService artisanService) {
        ArtisanExperimentManager.service = artisanService;
    }

    private static class ARExperimentManagerInstanceHolder {
        private static final ArtisanExperimentManager INSTANCE = new ArtisanExperimentManager();
    }
}

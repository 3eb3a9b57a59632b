/*
 * Keeps the app's registered power hook variables and blocks in one singleton and routes reads,
 * server updates and resets through it. Apps register hooks with their defaults through the static
 * methods, then read values or run blocks. Each read or run that falls inside a running experiment
 * also records an experiment view with AnalyticsTracker. Updates copy published and experiment
 * fields onto the registered objects, and a variable whose current value changes is announced on
 * EventBus. Activities can each register one callback, which executeOnPowerHooksChangedBlocks runs
 * on their UI threads; that callback map is the only state guarded by a lock.
 */
package com.dorvilor.powerhooks;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsTracker;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.PowerHookVariableUpdatedEvent;
import com.dorvilor.result.ConfigReadResult;
import com.dorvilor.services.ArtisanService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerHookManager {

    private static class PowerHookManagerInstanceHolder {
        /**
         * The JVM builds INSTANCE the first time getInstance touches this nested class, and class
         * initialisation makes that happen once.
         */
        private static final PowerHookManager INSTANCE = new PowerHookManager();
    }

    public static PowerHookManager getInstance() {
        return PowerHookManagerInstanceHolder.INSTANCE;
    }

    /**
     * Keyed by hook id and filled only by registration. initialize and stopping all experiments
     * replace these maps wholesale, so a map handed out earlier by getAllVariables or getAllBlocks
     * no longer tracks the manager after that.
     */
    private Map<String, ArtisanPowerHookVariable> variables = null;
    private Map<String, PowerHookBlock> blocks = null;
    /**
     * One callback per activity: registering again for the same activity replaces the earlier
     * callback. Every access locks on this map.
     */
    private Map<Activity, PowerHookCallback> powerHooksChangedBlocks = new HashMap<Activity, PowerHookCallback>();

    private PowerHookManager() {
        this.initialize();
    }

    /**
     * Reset blocks and variables to empty maps.
     */
    protected void initialize() {
        // Registered hooks are dropped entirely, not reverted; callbacks in
        // powerHooksChangedBlocks are kept.
        this.variables = new HashMap<String, ArtisanPowerHookVariable>();
        this.blocks = new HashMap<String, PowerHookBlock>();
    }

    public static void registerVariable(String hookId, String description, String defaultValue) {
        PowerHookManager.getInstance()._registerVariable(hookId, description, defaultValue);
    }

    private void _registerVariable(String hookId, String description, String defaultValue) {
        // All three must be non-null, so getCurrentValue can fall back to a non-null default and
        // the revert loop can call equals on the default.
        if ((hookId == null) || (description == null) || (defaultValue == null)) {
            Log.e("ARTISAN_ERROR", "Artisan Power Hook ids, friendly names and default values cannot be null. This registration (hookId:" + hookId + "friendlyName:" + description + ") will be ignored.");
            return;
        }
        // Registering an id that already exists replaces the entry and discards any published or
        // experiment values it had received.
        this.variables.put(hookId, new ArtisanPowerHookVariable(hookId, description, defaultValue));
    }

    public static void registerBlock(String blockId, String description, Map<String, String> defaultData, ArtisanBlock block) {
        PowerHookManager.getInstance()._registerBlock(blockId, description, defaultData, block);
    }

    private void _registerBlock(String blockId, String description, Map<String, String> defaultData, ArtisanBlock block) {
        // Null keys or values inside defaultData are rejected too, because this map is handed to
        // the block as its data.
        if ((blockId == null) || (description == null) || (defaultData == null) || (block == null) || (defaultData.keySet().contains(null)) || (defaultData.values().contains(null))) {
            Log.e("ARTISAN_ERROR", "Artisan Power Hook Block id, friendly name, default data (including keys and values), and ArtisanBlock cannot be null. The registration (blockId:" + blockId + " friendlyName:" + description + ") will be ignored.");
            return;
        }
        // The block stores the caller's map itself, not a copy, as both its default data and its
        // initial experimental data.
        this.blocks.put(blockId, new PowerHookBlock(description, defaultData, block));
    }

    public static void executeBlock(String blockId) {
        // The call reaches _executeBlock with an empty map and no context, so the context fallback
        // there applies.
        Map<String, Object> extraData = new HashMap<String, Object>();
        executeBlock(blockId, extraData, null);
    }

    public static void executeBlock(String blockId, Map<String, Object> extraData) {
        PowerHookManager.getInstance()._executeBlock(blockId, extraData, null);
    }

    public static void executeBlock(String blockId, Map<String, Object> extraData, Context context) {
        PowerHookManager.getInstance()._executeBlock(blockId, extraData, context);
    }

    private void _executeBlock(String blockId, Map<String, Object> extraData, Context context) {
        // An unregistered id is ignored: nothing runs and no view is tracked.
        PowerHookBlock block = blocks.get(blockId);
        if (block == null) {
            return;
        }
        if (context == null) {
            // Blocks run with the application context held by ArtisanService when the caller gives
            // none.
            context = ArtisanService.APP_CONTEXT;
        }
        ArtisanBlock toExecute = block.getBlock();
        if (toExecute != null) {
            // getCurrentData picks the experiment data while start < now < end, else the published
            // map if present, else the defaults.
            toExecute.execute(block.getCurrentData(), extraData, context);
        }
        // The view is tracked after the block has run, and only when the block's experiment window
        // contains the current time.
        ConfigReadResult<String> experimentIdForBlock = PowerHookManager.getInstance().getExperimentIdForBlock(blockId);
        if (experimentIdForBlock.isSuccess()) {
            AnalyticsTracker.trackExperimentView(experimentIdForBlock.getValue(), AnalyticsEvent.ViewOrigin.POWERHOOK);
        }
    }

    private ConfigReadResult<String> getExperimentIdForBlock(String blockId)  {
        PowerHookBlock block = blocks.get(blockId);
        // There is no null check here; the only caller has already returned for unknown ids.
        if (block.isRunning()) {
            return ConfigReadResult.of(block.getExperimentId());
        }
        return ConfigReadResult.empty();
    }

    public static String getVariableValue(String hookId) {
        return PowerHookManager.getInstance()._getPowerHookVariableValue(hookId);
    }

    protected void recordExperimentViewedForVariableIfNeeded(ArtisanPowerHookVariable var) {
        // Example: a variable with start 10:00 and end 11:00 read at 10:30 records its experiment
        // id. Read at exactly 11:00, isRunning is false and nothing is tracked, because both
        // bounds are exclusive.
        ConfigReadResult<String> experimentIdForVariable = PowerHookManager.getInstance().getExperimentIdForVariable(var);
        if (experimentIdForVariable.isSuccess()) {
            AnalyticsTracker.trackExperimentView(experimentIdForVariable.getValue(), AnalyticsEvent.ViewOrigin.POWERHOOK);
        }
    }

    private ConfigReadResult<String> getExperimentIdForVariable(ArtisanPowerHookVariable var)  {
        if ((var == null) || !var.isRunning()) {
            return ConfigReadResult.empty();
        }
        return ConfigReadResult.of(var.getExperimentId());
    }

    private String _getPowerHookVariableValue(String hookId) {
        // Unknown ids give null; a registered id records the view before returning the value that
        // getCurrentValue picks.
        ArtisanPowerHookVariable variable = this.variables.get(hookId);
        if (variable == null) {
            return null;
        }
        PowerHookManager.getInstance().recordExperimentViewedForVariableIfNeeded(variable);
        return variable.getCurrentValue();
    }

    public static boolean setValueForVariable(String hookId, ArtisanPowerHookVariable newValue) {
        return PowerHookManager.getInstance()._setValueForVariable(hookId, newValue);
    }

    /**
     * If the current value changes, this will post a PowerHookVariableUpdatedEvent to EventBus.
     * hasPowerHookValueChanged(..) is used to determine whether the value has changed.
     * @param hookId The id of the variable to update.
     * @param newValue The variable holding the new values.
     * @return True when the current value has changed.
     */
    private boolean _setValueForVariable(String hookId, ArtisanPowerHookVariable newValue) {
        // Only ids already registered accept updates, and newValue must be non-null for them. Its
        // hook id, friendly name and default are not copied.
        ArtisanPowerHookVariable variable = this.variables.get(hookId);
        if (variable == null) {
            return false;
        }
        // Captured before any field is overwritten, because start and end also change which value
        // getCurrentValue picks.
        String oldValue = variable.getCurrentValue();
        variable.setExperimentalValue(newValue.getExperimentalValue());
        variable.setPublishedValue(newValue.getPublishedValue());
        variable.setStart(newValue.getStart());
        variable.setEnd(newValue.getEnd());
        variable.setVariationId(newValue.getVariationId());
        variable.setExperimentId(newValue.getExperimentId());

        // Example: with default "blue", no published value and no experiment, the old value is
        // "blue". A newValue published as "red" makes the current value "red", so an event is
        // posted and true returned. If only the experiment window moves and the current value
        // stays the same, nothing is posted.
        boolean valueChanged = hasPowerHookValueChanged(oldValue, variable.getCurrentValue());

        if (valueChanged) {
            // Listeners get a copy, so later setter calls on the stored variable do not change the
            // object they received.
            EventBus.post(new PowerHookVariableUpdatedEvent(variable.copy()));
        }
        return valueChanged;
    }

    /**
     * Two nulls count as unchanged and exactly one null as changed; otherwise equals decides.
     */
    private boolean hasPowerHookValueChanged(String oldValue, String newValue) {
        if ((oldValue == null) && (newValue == null)) {
            return false;
        } else if ((oldValue == null) || (newValue == null)) {
            return true;
        } else if (!oldValue.equals(newValue)) {
            return true;
        } else {
            return false;
        }
    }

    public static void setDataForBlock(String blockId, PowerHookBlock newValue) {
       PowerHookManager.getInstance()._setDataForBlock(blockId, newValue);
    }

    private void _setDataForBlock(String blockId, PowerHookBlock newValue) {
        PowerHookBlock block = this.blocks.get(blockId);
        if (block != null) {
            // Experimental data is always replaced, even by null, while a null published map
            // leaves the earlier published data in place. copyFields then takes start, end,
            // experiment id and variation id. No event is posted for blocks.
            block.setExperimentalValue(newValue.getExperimentalValue());
            if (null != newValue.getPublishedValue()) {
                block.setPublishedValue(newValue.getPublishedValue());
            }
            block.copyFields(newValue);
        }
    }

    public static Map<String, ArtisanPowerHookVariable> getAllVariables() {
        return PowerHookManager.getInstance()._getAllVariables();
    }

    private Map<String, ArtisanPowerHookVariable> _getAllVariables() {
        // Returns the live map itself, so changes made through it alter the manager's state.
        return this.variables;
    }

    public static Map<String, PowerHookBlock> getAllBlocks() {
        return PowerHookManager.getInstance()._getAllBlocks();
    }

    private Map<String, PowerHookBlock> _getAllBlocks() {
        return blocks;
    }

    /**
     * @return the PowerHookBlock experiments currently in progress.
     */
    public static  Map<String, PowerHookExperimentDetails> getPowerHookBlockExperimentDetails() {
        return PowerHookManager.getInstance()._getPowerHookBlockExperimentDetails();
    }

    private Map<String, PowerHookExperimentDetails> _getPowerHookBlockExperimentDetails() {
        Map<String, PowerHookExperimentDetails> experimentDetails = new HashMap<String, PowerHookExperimentDetails>();
        // Only hooks whose experiment window contains the current time are included; an empty
        // result means none is running.
        for (String id : blocks.keySet()) {
            PowerHookBlock block = blocks.get(id);
            if (block.isRunning()) {
                PowerHookExperimentDetails details = new PowerHookExperimentDetails(id, block);
                experimentDetails.put(id, details);
            }
        }
        return experimentDetails;
    }

    /**
     * @return the PowerHookVariable experiments currently in progress.
     */
    public static Map<String, PowerHookExperimentDetails> getPowerHookVariableExperimentDetails() {
        return PowerHookManager.getInstance()._getPowerHookVariableExperimentDetails();
    }

    private Map<String, PowerHookExperimentDetails> _getPowerHookVariableExperimentDetails() {
        Map<String, PowerHookExperimentDetails> experimentDetails = new HashMap<String, PowerHookExperimentDetails>();
        // Same filtering as for blocks, applied to the registered variables.
        for (String id : variables.keySet()) {
            ArtisanPowerHookVariable variable = variables.get(id);
            if (variable.isRunning()) {
                PowerHookExperimentDetails details = new PowerHookExperimentDetails(id, variable);
                experimentDetails.put(id, details);
            }
        }
        return experimentDetails;
    }

    public static void onPowerHooksChanged(Activity activity, PowerHookCallback block) {
        PowerHookManager.getInstance()._onPowerHooksChanged(activity, block);
    }

    private void _onPowerHooksChanged(Activity activity, PowerHookCallback block) {
        synchronized(this.powerHooksChangedBlocks) {
            this.powerHooksChangedBlocks.put(activity, block);
        }
    }

    public void executeOnPowerHooksChangedBlocks() {
        synchronized(this.powerHooksChangedBlocks) {
            for (final Activity activity : this.powerHooksChangedBlocks.keySet()) {
                final PowerHookCallback block = this.powerHooksChangedBlocks.get(activity);
                // onPowerHooksChanged can store a null activity or callback, so such entries are
                // skipped rather than run.
                if ((activity == null) || (block == null)) {
                    continue;
                }
                // Each callback runs on its activity's UI thread, always with false: at once when
                // this runs there, else queued to run later.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        block.execute(false);
                    }
                });
            }
        }
    }

    public static PowerHookVariable getPowerHookVariable(String hookId) {
        return PowerHookManager.getInstance()._getPowerHookVariable(hookId);
    }

    private PowerHookVariable _getPowerHookVariable(String hookId) {
        ArtisanPowerHookVariable ahv = this.variables.get(hookId);
        if (ahv == null) {
            return null;
        }
        // Each call wraps the registered variable in a new PowerHookVariable; unknown ids return
        // null.
        return new PowerHookVariable(ahv);
    }

    public static PowerHookBlock getBlock(String blockId) {
        return PowerHookManager.getInstance()._getBlock(blockId);
    }

    private PowerHookBlock _getBlock(String blockId) {
        // Returns the registered object itself, not a copy.
        return this.blocks.get(blockId);
    }

    public void removeAllCallbacks() {
        synchronized(this.powerHooksChangedBlocks) {
            this.powerHooksChangedBlocks.clear();
        }
    }

    public void removeCallbacksFor(Activity activity) {
        synchronized(this.powerHooksChangedBlocks) {
            // Removing an activity that has no callback does nothing.
            this.powerHooksChangedBlocks.remove(activity);
        }
    }

    public static void stopAllExperimentsAndRevertToDefaults() {
        PowerHookManager.getInstance()._stopAllExperimentsAndRevertToDefaults();
    }

    private void _stopAllExperimentsAndRevertToDefaults() {
        Map<String, ArtisanPowerHookVariable> revertedVariablesMap = new HashMap<String, ArtisanPowerHookVariable>();
        Map<String, PowerHookBlock> revertedBlocksMap = new HashMap<String, PowerHookBlock>();

        // Revert all existing blocks
        for (Map.Entry<String, PowerHookBlock> entry : this.blocks.entrySet()) {
            PowerHookBlock block = entry.getValue();
            // The rebuilt block has no published map and no start or end, so isRunning is false
            // and getCurrentData returns the defaults.
            PowerHookBlock revertedBlock = new PowerHookBlock(block.getFriendlyName(), block.getDefaultData(), block.getBlock());
            revertedBlocksMap.put(entry.getKey(), revertedBlock);
        }

        // Revert all existing variables
        List<ArtisanPowerHookVariable> postAsEvents = new ArrayList<ArtisanPowerHookVariable>();
        for (ArtisanPowerHookVariable variable : this.variables.values()){
            // The rebuilt variable has no published or experimental value and no dates, so its
            // current value is its default.
            ArtisanPowerHookVariable revertedVariable = new ArtisanPowerHookVariable(variable.getHookId(), variable.getFriendlyName(), variable.getDefaultValue());
            revertedVariablesMap.put(variable.getHookId(), revertedVariable);
            // If the current value is different than the default value, we should post it as an event
            if (!variable.getDefaultValue().equals(variable.getCurrentValue())) {
                // Example: a default of "10" with a published "20" gives a current value of "20",
                // so an event carrying "10" is posted. A variable already showing its default
                // posts nothing.
                postAsEvents.add(revertedVariable);
            }
        }

        // Both maps are swapped in only after every entry is rebuilt, and events are posted after
        // the swap, so listeners reading through the manager see the reverted values. Activity
        // callbacks are not run here.
        this.blocks = revertedBlocksMap;
        this.variables = revertedVariablesMap;

        for (ArtisanPowerHookVariable var : postAsEvents) {
            EventBus.post(new PowerHookVariableUpdatedEvent(var.copy()));
        }
    }
}

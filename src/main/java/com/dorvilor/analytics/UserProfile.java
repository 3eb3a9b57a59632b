package com.dorvilor.analytics;

import android.util.Log;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.UserProfileClearedEvent;
import com.dorvilor.otto.event.UserProfileUpdatedEvent;
import com.dorvilor.otto.event.UserProfileVariableClearedEvent;
import com.dorvilor.storage.StorageApi;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class UserProfile {
    private Object lock = new Object(); // locks variables
    private Map<String, AnalyticsVariable> variables = new HashMap<String, AnalyticsVariable>();
    private StorageApi storage;
    private long lastUpdateTime;

    /**
     * Construct a new instance of an UserProfile
     *
     * @param storage The storage the profile is loaded from and saved to.
     */
    public UserProfile(StorageApi storage) {
        this.storage = storage;
        // Backdated by 10 seconds so the first set or clearVariable is already past the 5000 ms
        // throttle and posts an update at once.
        this.lastUpdateTime = System.currentTimeMillis() - 10000L;

        synchronized (lock) {
            Map<String, AnalyticsVariable> newVariables = this.storage.getProfile();
            // An empty stored profile counts the same as none, so the base variables below are
            // built again.
            if (newVariables != null && newVariables.size() != 0) {
                variables = newVariables;
            } else {
                ArtisanDebug.d("ArtisanProfile - ", "No user profile on disk. Building base profile.");
                this.variables = new HashMap<String, AnalyticsVariable>();

                // register takes the same lock again, which Java allows, and saves on every call,
                // so building the base profile writes to storage once per variable.
                register("sharedUserId", null, VariableType.STRING, VariableSource.ARTISAN);
                register("age", null, VariableType.FLOAT, VariableSource.ARTISAN);
                register("address", null, VariableType.STRING, VariableSource.ARTISAN);
                register("gender", null, VariableType.STRING, VariableSource.ARTISAN);
                register("prefix", null, VariableType.STRING, VariableSource.ARTISAN);
                register("firstName", null, VariableType.STRING, VariableSource.ARTISAN);
                register("middleName", null, VariableType.STRING, VariableSource.ARTISAN);
                register("lastName", null, VariableType.STRING, VariableSource.ARTISAN);
                register("suffix", null, VariableType.STRING, VariableSource.ARTISAN);
                register("email", null, VariableType.STRING, VariableSource.ARTISAN);
                register("phoneNumber", null, VariableType.STRING, VariableSource.ARTISAN);
                register("company", null, VariableType.STRING, VariableSource.ARTISAN);
                register("firstSeen", null, VariableType.DATETIME, VariableSource.ARTISAN);
                register("signUpDate", null, VariableType.DATETIME, VariableSource.ARTISAN);
                register("twitterName", null, VariableType.STRING, VariableSource.ARTISAN);
                register("facebook", null, VariableType.STRING, VariableSource.ARTISAN);
                register("optedOutOfPush", null, VariableType.STRING, VariableSource.ARTISAN);
                register("optedOutOfText", null, VariableType.STRING, VariableSource.ARTISAN);
                register("optedOutOfEmail", null, VariableType.STRING, VariableSource.ARTISAN);
                register("streetAddress", null, VariableType.STRING, VariableSource.ARTISAN);
                register("streetAddress2", null, VariableType.STRING, VariableSource.ARTISAN);
                register("city", null, VariableType.STRING, VariableSource.ARTISAN);
                register("stateProvince", null, VariableType.STRING, VariableSource.ARTISAN);
                register("country", null, VariableType.STRING, VariableSource.ARTISAN);
                register("postalCode", null, VariableType.STRING, VariableSource.ARTISAN);
                register("referralSource", null, VariableType.STRING, VariableSource.ARTISAN);
                register("avatarUrl", null, VariableType.STRING, VariableSource.ARTISAN);
            }
        }
    }

    /**
     * Registers a variable with the profile, does nothing if the variable already exists.
     *
     * @param name The name of the user variable.
     * @param value The initial value of the user variable
     * @param type The {@link VariableType} of the variable
     * @param source The {@link VariableSource} of the variable
     */
    public final void register(String name, String value, VariableType type, VariableSource source) {
        if (name == null || name.length() == 0) {
            Log.e("ARTISAN_ERROR",
                    "Attempted to register a personalization profile variable with name of null or empty string.");
            return;
        }

        AnalyticsVariable variable;

        synchronized (lock) {
            // not already registered
            if (variables.get(name) == null) {
                variable = new AnalyticsVariable(name, value, VariableScope.EVENT, type, source);
                variables.put(name, variable);
                storage.saveProfile(variables);
            }
        }
    }

    /**
     * Sets the value of a variable in the profile.
     *
     * This should be used for updating user data.
     *
     * @param name The name of the user variable.
     * @param value The value of the user variable
     * @param type The {@link VariableType} of the variable
     * @param source The {@link VariableSource} of the variable
     */
    public final void set(String name, String value, VariableType type, VariableSource source) {
        // Check that the variable name is valid
        if (name == null || name.length() <= 0) {
            Log.e("ARTISAN_ERROR", "Attempted to set a user profile variable with name of nil or empty string");
            return;
        }

        AnalyticsVariable variable;
        synchronized (lock) {
            variable = variables.get(name);
        }

        // No variable with the name exist
        if (variable == null) {
            Log.e("ARTISAN_ERROR", "User profile variable was not registered: " + name);
            return;
        }

        // The type doesn't match what was registered
        if (variable.getType() != type) {
            Log.e("ARTISAN_ERROR", "Cannot set user profile variable " +
                    name + " of type " + variable.getType() + " to value of type " + type);
            return;
        }

        // The value wasn't changed, just return
        String oldValue = variable.getValue();
        // Null-safe comparison; an unchanged value neither saves nor posts any event.
        if (oldValue == null ? value == null : oldValue.equals(value)) {
            return;
        }

        // The type matches, we can set it
        variable = new AnalyticsVariable(name, value, VariableScope.EVENT, type, source);

        synchronized (lock) {
            variables.put(name, variable);
            save();
        }

        // Clearing through set always posts the cleared event, even when the update event is
        // throttled.
        if (value == null) {
            EventBus.post(new UserProfileVariableClearedEvent(name));
        }

        // Throttled updates are dropped, not deferred: with sets at 0 ms and 3000 ms, only the
        // first posts, and the second change is announced only when a later set comes after 5000
        // ms.
        if (System.currentTimeMillis() - lastUpdateTime > 5000) {
            // Let our observers know, at most once every five seconds
            EventBus.post(new UserProfileUpdatedEvent());
            this.lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns a copy of the current variables.
     *
     * @return A copy of the current variables.
     */
    public final Collection<AnalyticsVariable> getVariables() {
        Collection<AnalyticsVariable> variablesCopy = null;

        // The copy is made under the lock, so callers can iterate it while other threads keep
        // setting variables.
        synchronized (lock) {
            Collection<AnalyticsVariable> collection = variables.values();
            variablesCopy = new ArrayList<>();
            variablesCopy.addAll(collection);
        }

        return variablesCopy;
    }

    /**
     * Callers already holding the lock re-enter it here.
     */
    private void save() {
        synchronized (lock) {
            storage.saveProfile(variables);
        }
    }

    /**
     * Clears the variable from the user profile. Does nothing if no such variable exists.
     *
     * @param name The variable name.
     * @param postNotification True to post that the variable was cleared to the event bus, and to
     *                         post that the profile has been updated.
     */
    public final void clearVariable(String name, boolean postNotification) {
        synchronized (lock) {
            // Find the variable
            AnalyticsVariable variable = variables.get(name);
            if (variable == null) { return; }

            // Now build the replacement variable and steal the
            // current variable's settings
            AnalyticsVariable copy = new AnalyticsVariable(name, null, variable.getScope(),
                    variable.getType(), variable.getSource(), variable.isTag());

            // Insert the variable into the map
            variables.put(name, copy);
            save();
        }

        if (postNotification) {
            // Let our observers know
            EventBus.post(new UserProfileVariableClearedEvent(name));
            if (System.currentTimeMillis() - lastUpdateTime > 5000) {
                // Let our observers know, at most once every five seconds
                EventBus.post(new UserProfileUpdatedEvent());
                this.lastUpdateTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Saves once per variable and posts only UserProfileClearedEvent, even when the profile is
     * empty; lastUpdateTime is left unchanged.
     */
    public final void clearAll() {
        // don't notify for each
        for (String key : copyVariables().keySet()) {
            clearVariable(key, false);
        }

        // notify once at the end
        EventBus.post(new UserProfileClearedEvent());
    }

    private Map<String, AnalyticsVariable> copyVariables() {
        synchronized (lock) {
            // A shallow copy: the map is new, but it holds the same AnalyticsVariable objects.
            // This is enough because entries are always replaced, never changed in place.
            return new HashMap<>(variables);
        }
    }
}

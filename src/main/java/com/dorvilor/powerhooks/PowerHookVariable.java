package com.dorvilor.powerhooks;

import android.app.Activity;

import com.squareup.otto.Subscribe;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.PowerHookVariableUpdatedEvent;

/**
 * The java representation of a PowerHook Variable.
 */
public class PowerHookVariable extends PowerHook {
	private ArtisanPowerHookVariable powerHookVariable;
	private Activity activity;
	PowerHookCallback callback;
	/**
	 * Guards powerHookVariable, callback and activity, which the bus handler replaces while
	 * getValue and unregisterPowerHookChanged read or clear them.
	 */
	private Object lock = new Object();

	/**
	 * This constructor creates a new PowerHook based on an Artisan
	 * PowerHookVariable and registers it on the event bus so that it
	 * receives value updates.
	 */	
	PowerHookVariable(ArtisanPowerHookVariable powerHookVariable) {
		this.powerHookVariable = powerHookVariable;
		// Registered from construction, so the stored variable follows updates even when no
		// callback is ever set.
		EventBus.register(this);
	}

	/**
	 * This method will return the current value for this PowerHook VARIABLE
	 * and records the experiment view if needed.
	 * @return The current value of the variable.
	 */
	public String getValue() {
		synchronized (lock) {
			PowerHookManager.getInstance().recordExperimentViewedForVariableIfNeeded(this.powerHookVariable);
			return this.powerHookVariable.getCurrentValue();
		}
	}

	/**
	 * Registers a callback that is run on the UI thread of the given
	 * Activity when the value of this variable changes.
	 */
	public void onPowerHookChanged(Activity activity, PowerHookCallback callback) {
		synchronized (lock) {
			this.activity = activity;
			this.callback = callback;
		}
	}

	/**
	 * Removes the callback registered with onPowerHookChanged.
	 */
	public void unregisterPowerHookChanged() {
		synchronized (lock) {
			// The hook stays on the bus, so getValue keeps following updates without a callback.
			this.callback = null;
			this.activity = null;
		}
	}

	/**
	 * Takes over the updated variable when an update for this hook is
	 * received and notifies the callback on the UI thread.
	 */
	@Subscribe
	public void powerHookValueUpdatedFromPlaylist(PowerHookVariableUpdatedEvent event) {
	
		//Check to make sure this event applies to this hook
		if (event != null && event.getArtisanPowerHookVariable() != null &&
				this.powerHookVariable.getHookId().equals(event.getArtisanPowerHookVariable().getHookId())) {

			synchronized(lock) {
				// The event's variable replaces the stored one, so later getValue calls return the
				// new value.
				this.powerHookVariable = event.getArtisanPowerHookVariable();
	
				/* Can't update the view if it no longer exists */
				if(this.callback != null && this.activity != null) {
					
					// The callback runs on the activity's UI thread so it can update views. It is taken
					// now, as unregisterPowerHookChanged may clear the field before the runnable runs.
					final PowerHookCallback callback = this.callback;
					this.activity.runOnUiThread(new Runnable() {
						public void run() {
							callback.execute(false);				
						}
					});
	
				}
			}
		}
	}
}

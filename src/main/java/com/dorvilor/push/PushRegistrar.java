package com.dorvilor.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.PreferencesHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Handles the registration and re-registration of the application to GCM. </p>
 * 
 * <p>Once initialized, this class will register your app to GCM
 *  if push has been enabled and a sender id has been set.</p>
 *  
 *  <p>Push enabled preferences set before initialization are kept and
 *  stored once this class is initialized.</p>
 *
 */
public final class PushRegistrar {
	/** The Artisan Service layer. */
	IArtisanService artisanService;
	GoogleCloudMessaging gcm;
	private PreferencesHelper preferences;
	String registrationId;
	private String appVersion;
	// True from initialize until reset
	private boolean initialized = false;
	Context context;

	/**
	 * Holds a push preference set before initialize, to be stored once initialize runs.
	 */
	public final class PendingPreference {

	  private boolean enabled;

	  public PendingPreference(boolean enabled) {

	    this.enabled = enabled;
	  }

	  public final boolean isEnabled() {
	    return this.enabled;
	  }
	}

	private List<PendingPreference> pendingPreferences = new ArrayList<PendingPreference>();

	/**
	 * Holder idiom: the instance is created on first use of getInstance or setPushEnabled, and
	 * class loading makes that creation thread safe.
	 */
	private static final class InstanceHolder {
	  private static final PushRegistrar instance = new PushRegistrar();
	}

	private PushRegistrar() {}

	public static PushRegistrar getInstance() {
	  return InstanceHolder.instance;
	}

	/**
	 * Initializes the {@code PushRegistrar} with the context of the given
	 * service and the app version, then registers the device if push is enabled.
	 * Only called internally
	 * 
	 * @param service the service providing the context and system info.
	 * @param appVersion The version name of the app. This is used to determine if
	 * the pushing needs to reregister.
	 */
	public final void initialize(IArtisanService service, String appVersion) {

		artisanService = service;
		context = service.getContext();
		preferences = new PreferencesHelper(service.getContext());
		this.appVersion = appVersion;

		// Pending preferences can be stored only now, because storePushEnabled needs the
		// preferences and artisanService assigned above.
		initialized = true;

		// Replayed in call order, so the last value set before initialize is the one that ends up
		// stored.
		for (PendingPreference prefs : this.pendingPreferences) {
			storePushEnabled(prefs.isEnabled());
		}

		// The queue is emptied so later setPushEnabled calls store directly while initialized.
		pendingPreferences = new ArrayList<PushRegistrar.PendingPreference>();

		// Starts the registration process. Will register once GCM is loaded.
		if (ArtisanManager.getPushNotificationSettings().isPushEnabledAndSenderIdSet()) {
			boolean playServicesAvailable = checkPlayServices();
			
			// Push is reported enabled only when Play Services is available and the stored
			// preference is true.
			if (playServicesAvailable && preferences.getBoolean("pushEnabledPreference")) {
				artisanService.getSystemInfo().setPushEnabled(true);
			} else {
				artisanService.getSystemInfo().setPushEnabled(false);
			}

			if (playServicesAvailable) {
				String curRegistrationId = preferences.getString("registrationId", "");
				boolean appVersionChanged = !preferences.getString("appVersion", "").equals(appVersion);
				// The GCM sender id may differ from the one used for the last registration
				boolean gcmSenderIdChanged = !preferences.getString("gcmSenderId", "").equals(ArtisanManager.getPushNotificationSettings().getPushSenderId());

				// Re-registers when there is no stored id or the app version or sender id differs
				// from the stored one; otherwise the stored id is reused.
				if (curRegistrationId.isEmpty() || appVersionChanged || gcmSenderIdChanged) {

					ArtisanDebug.d("ArtisanPush" + " - ", "Need to register device");

					// The old id is cleared from system info and storage before the async
					// registration, so it is not reported while a new one is requested.
					artisanService.getSystemInfo().setPushRegistrationId(null);
					saveRegistration(null);
					// unregister first when there is a stored id and the sender id changed.
					final boolean unregisterOld = !curRegistrationId.isEmpty() && gcmSenderIdChanged;

					// GCM register and unregister block on network work, so they run off the main
					// thread; the result message is only logged.
					new AsyncTask<Void, Void, String>() {
						@Override
						protected final String doInBackground(Void... params) {
							return registerDevice();
						}

						@Override
						protected final void onPostExecute(String msg) {
							ArtisanDebug.d("ArtisanPush" + " - ", msg);
						}

						private String registerDevice() {
							String msg = "";
							try {
								if (gcm == null) {
									gcm = GoogleCloudMessaging.getInstance(context);
								}
								if (unregisterOld) {
									gcm.unregister();
									msg = "Successfully unregistered device. Re-registering now... ";
								}    
								ArtisanPushNotificationSettings settings = ArtisanManager.getPushNotificationSettings();
								// Settings are read again because push may have been disabled or
								// the sender cleared after the task started.
								if (settings.isPushEnabledAndSenderIdSet()) {
									registrationId = gcm.register(new String[] { settings.getPushSenderId() });
									msg += "Successful registration: " + registrationId;

									// persist the regID - no need to register again.
									saveRegistration(registrationId);
									// The new id is stored and reported only on success; after a
									// failure both stay cleared from the step above.
									artisanService.getSystemInfo().setPushRegistrationId(registrationId);
									
									Log.i("ArtisanPush" + " - ", "Artisan Push Device Registration Id: " + registrationId);
								}
								
							} catch (Exception ex) {
								// Any failure, including one from unregister, ends up only in the
								// logged message; nothing is retried here.
								msg += "Error: " + ex.getMessage();
							}
							return msg;
						}
					}.execute(null, null, null);
				} else {
					ArtisanDebug.d("ArtisanPush" + " - ", "Device registration " + curRegistrationId);
					
					Log.i("ArtisanPush" + " - ", "Artisan Push Device Registration Id: " + curRegistrationId);
					
					artisanService.getSystemInfo().setPushRegistrationId(curRegistrationId);
				}
	        }
		}
	}
	
	/**
	 * Clears the service and the initialized state.
	 */
	public final void reset() {
	  // Preferences and context stay set; after reset, setPushEnabled calls are queued again until
	  // the next initialize.
	  artisanService = null;
	  initialized = false;
	}

	/**
	 * Stores the registration ID, app version, and sender ID (used to determine
	 * whether we need to re-register).
	 * 
	 * @param regId The registration id of the device.
	 */
	protected final void saveRegistration(String regId) {

		preferences.putString("registrationId", regId);
		preferences.putString("appVersion", appVersion);
		// The sender id saved here is compared on the next initialize to tell whether it changed.
		preferences.putString("gcmSenderId", ArtisanManager.getPushNotificationSettings().getPushSenderId());
	}
	
	/**
	 * Sets the push preference. Before initialization the preference is
	 * kept and stored once {@link #initialize} is called.
	 */
	public static void setPushEnabled(boolean enabled) {

	  // Before initialize, preferences and artisanService are not set, so the value is queued
	  // instead.
	  if (InstanceHolder.instance.initialized) {
	    InstanceHolder.instance.storePushEnabled(enabled);
	  } else {
	    InstanceHolder.instance.pendingPreferences.add(InstanceHolder.instance.new PendingPreference(enabled));
	  }
	}
	
	private void storePushEnabled(boolean enabled) {

	  preferences.putBoolean("pushEnabledPreference", enabled);

	  // Only a disabled preference is passed on to the system info here
	  if (!enabled) {
	    // An enabled preference takes effect in system info only at the next initialize, after the
	    // Play Services check.
	    artisanService.getSystemInfo().setPushEnabled(enabled);
	  }
	}

	/**
	 * Check if Google Play Services is installed in the phone.
	 * 
	 * @return Boolean true if the phone successfully verified that it can 
	 * receive Google Play Services.
	 */  
	private boolean checkPlayServices() {
		boolean playServicesAvailable = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS) {
			ArtisanDebug.i("ArtisanPush" + " - ", "Play Services are enabled");
			playServicesAvailable = true;
		} else {
			// Both failure branches only log; the user is not prompted to install or update Play
			// Services.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				ArtisanDebug.d("ArtisanPush" + " - ", "User needs to install Google Play Services.");
			} else {
				ArtisanDebug.d("ArtisanPush" + " - ", "This device does not support Push Notifications.");
			}
		}
		return playServicesAvailable;
	}
}

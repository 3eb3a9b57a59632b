package com.dorvilor.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.analytics.AnalyticsState;
import com.dorvilor.analytics.ArtisanAnalyticsManager;
import com.dorvilor.analytics.CampaignAnalytics;
import com.dorvilor.analytics.CampaignAnalyticsImpl;
import com.dorvilor.analytics.UserProfile;
import com.dorvilor.app.AppConfig;
import com.dorvilor.auth.AuthCredentials;
import com.squareup.otto.Subscribe;
import com.dorvilor.holder.PlaylistHolder;
import com.dorvilor.holder.PlaylistHolderImpl;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.configuration.ConfigurationManager;
import com.dorvilor.dispatch.AnalyticsDispatcher;
import com.dorvilor.exceptions.PropertyBuildException;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.json.JsonHelper;
import com.dorvilor.localstore.AnalyticsLocalStore;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.network.ArtisanApi;
import com.dorvilor.network.ArtisanMessageManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanAppForegroundEvent;
import com.dorvilor.otto.event.ArtisanClientConnectionEvent;
import com.dorvilor.otto.event.ArtisanClientDisconnectionEvent;
import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.otto.event.ArtisanPushExecutePowerHookEvent;
import com.dorvilor.otto.event.ArtisanPushLaunchActivityEvent;
import com.dorvilor.otto.event.ArtisanServiceDestroyedEvent;
import com.dorvilor.otto.event.ArtisanServiceInitializedEvent;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.otto.event.ArtisanStopEditModeEvent;
import com.dorvilor.otto.event.ConfigurationUpdatedEvent;
import com.dorvilor.playlistmanagement.ArtisanPlaylistManager;
import com.dorvilor.playlistmanagement.PlaylistUpdateCallback;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.push.PushActionHandler;
import com.dorvilor.push.PushRegistrar;
import com.android.volley.RequestQueue;
import com.dorvilor.result.ConfigReadResult;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.storage.FileStorage;
import com.dorvilor.storage.StorageApi;
import com.android.volley.toolbox.Volley;
import com.dorvilor.trackevent.Session;
import com.dorvilor.ui.GestureAuthenticator;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.DeviceInfo;
import com.dorvilor.utils.ForegroundStarter;
import com.dorvilor.viewmanagement.ArtisanCanvasManager;
import com.dorvilor.viewmanagement.CanvasManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Android service that owns the Artisan managers and tracks the client activities in the
 * foreground. It is not bound; clients and managers talk to it through the event bus. With no
 * connected client, the background cleanup runs after 1000 ms and stopSelf() runs after 40
 * minutes.
 */
public class ArtisanService extends Service implements IArtisanService {

	public static final String LIFECYCLE_TAG = "ArtisanService::Lifecycle";

	// Graceful shutdown
	private static final TimeUnit SHUTDOWN_TIME_UNIT = TimeUnit.MINUTES;
	private static final TimeUnit BACKGROUND_TIME_UNIT = TimeUnit.MILLISECONDS;

	/**
	 * Starts at 0, so the first connection after boot counts as a cold foreground once the device
	 * has been up for more than a second.
	 */
	private long lastClientDisconnectTime = 0;

	private CountdownTimer<ServiceShutdownEvent> shutdownTimer;
	private CountdownTimer<ServiceBackgroundEvent> backgroundTimer;
	private Timer delayedShutdown;
	private Session session;
	
	/**
	 * Assigned in onCreate() unless Artisan is permanently disabled. It is static, so other code
	 * can read it without holding the service.
	 */
	public static Context APP_CONTEXT;

	// A list containing all of the connected client activities which are
	// currently in the foreground.
	private ArrayList<Activity> connectedClients = new ArrayList<Activity>();


	// Managers, Components, and Utilities used by the ArtisanService

	private ArtisanMessageManager messageManager = null;
	private ArtisanAnalyticsManager analyticsManager = null;
	private UserProfile userProfileManager = null;
	private ArtisanPlaylistManager playlistManager = null;
	private ArtisanExperimentManager experimentManager = null;
	private ArtisanConfiguration configuration = null;
	private ArtisanState state;
	private ArtisanManager artisanManager = null;
	
	// FileManager
	private FileStorage fileManager = null;

	private ArtisanCanvasManager canvasManager = null;
	
	private PlaylistHolderImpl changeManager = null;

	
	private PushRegistrar pushRegistrar = null;
	
	private PushActionHandler pushMessageHandler = new PushActionHandler();

	private ExecutorService executorService;
	private RequestQueue requestQueue;


	private ConfigurationManager startupController;

	private DeviceInfo systemInfo;
	
	private ArtisanApi artisanApi;
	
	private CampaignAnalytics campaignAnalytics;
	
	@Override
	public void onCreate () {
		super.onCreate();
		
		// If the Artisan Framework has not been disabled in code, then proceed with initializing Artisan.
		if (!ArtisanManager.ARTISAN_PERMANENTLY_DISABLED) {
		
			EventBus.register(this);
			EventBus.register(pushMessageHandler);
			ArtisanDebug.d(LIFECYCLE_TAG, "Artisan Service CREATED.");
	
			// No client for 40 minutes ends the service. The event type given here is the one the
			// matching timeout(...) overload receives.
			shutdownTimer = new CountdownTimer<ArtisanService.ServiceShutdownEvent>(40, SHUTDOWN_TIME_UNIT, new ServiceShutdownEvent());
			// Same 1000 ms as the grace window in isDisconnectGraceElapsed(), so the background
			// handler normally finds the grace period over.
			backgroundTimer = new CountdownTimer<ArtisanService.ServiceBackgroundEvent>(1000, BACKGROUND_TIME_UNIT, new ServiceBackgroundEvent());
			
			// Must be set before FileStorage and the other objects below, which are built with
			// APP_CONTEXT.
			APP_CONTEXT = getApplicationContext();
			configuration = new ArtisanConfiguration();
			state = new ArtisanState();
			fileManager = new FileStorage(configuration, APP_CONTEXT);

			artisanManager = ArtisanManager.getInstance();
			// Configuration and state must be handed over before startArtisanManager() runs.
			artisanManager.setArtisanConfigurationAndState(configuration, state);
			
			systemInfo =  new DeviceInfo(this);
			artisanApi = new ArtisanApi (configuration, state, systemInfo);
			
			artisanManager.startArtisanManager();
	
			startupController = new ConfigurationManager (this, getFileManager());
	
			// Disabled here means the executor and managers are never built, so their getters return
			// null. Passing false runs the cleanup but posts no stopSelf().
			if (state.isDisabled()) {
				// The state is disabled...we need to abort everything...
				// An inactive app (not permanently disabled) still checks its configuration, at most
				// once per 600 s, so the server can switch it back on for the next start.
				if (!state.isPermanentlyDisabled()) {
					requestQueue = Volley.newRequestQueue(APP_CONTEXT);
					startupController.downloadConfiguration();
				}
				scheduleShutdown (false);
				return;
			}
	
			requestQueue = Volley.newRequestQueue(APP_CONTEXT);
	
	
			// The isConfigurationRead() check below reads state after this call.
			startupController.downloadConfiguration();
	
	
			// Runs the cleanup, then posts the shutdown event 10 seconds later.
			if (!state.isConfigurationRead()) {
				// Configuration hasn't been successfully read yet...let's schedule a shutdown.
				scheduleShutdown (true);
				return;
			}
			
			// Set only once the configuration is read. onDeadEvent in the relay logs only while
			// this is true.
			ArtisanManager.ARTISAN_ACTIVE = true;
			Log.d("Artisan", String.format("Starting Artisan with App ID : %s Artisan SDK Version : %s", configuration.getAppId(), "2.4.7"));
			ArtisanDebug.init(APP_CONTEXT, "ArtisanLogFile.txt");
	
			// Configuration read.
			// Let's create our singletons...
			// The Service manages the singletons
			executorService = Executors.newFixedThreadPool(2);
	
			// Create the Artisan UserProfileManager object.
			userProfileManager = new UserProfile(fileManager);
			
			// Set the ArtisanService in Artisan Profile Manager to register the user profile for callbacks.
			ArtisanProfileManager.getInstance().setArtisanService(this);
	
			// Create the Artisan Playlist and Message Objects
			changeManager = new PlaylistHolderImpl();
			playlistManager = new ArtisanPlaylistManager(this);
			experimentManager = ArtisanExperimentManager.getInstance();
			
			// Set the ArtisanService in Artisan InCodeExperimentManager to register experiments for callbacks.
			ArtisanExperimentManager.setArtisanService(this);
	
			ArtisanDebug.d("API URL:" + configuration.getApiHostPort());
	
			pushRegistrar = PushRegistrar.getInstance();
			pushRegistrar.initialize(this, systemInfo.getVersionName());
			
			messageManager = new ArtisanMessageManager(this);
			analyticsManager = new ArtisanAnalyticsManager(this, new AnalyticsLocalStore(getContext()), new AnalyticsDispatcher(this));
			campaignAnalytics = new CampaignAnalyticsImpl(analyticsManager.getAnalyticsStore(), this);
	
	
			// Create the CanvasManager.
			canvasManager = new ArtisanCanvasManager(this);
	
			// The message manager only hears "EventActuated" broadcasts through the local
			// broadcast manager.
			LocalBroadcastManager.getInstance(this).registerReceiver(messageManager, new IntentFilter("EventActuated"));
	
	
			// Create an analytics filter so that the analytics manager receives screen-appeared broadcasts
			IntentFilter analyticsFilter = new IntentFilter();
			analyticsFilter.addAction("ActivityScreenAppeared");
			// Receives the "ActivityScreenAppeared" broadcast that connect() sends for each new
			// client.
			LocalBroadcastManager.getInstance(this).registerReceiver(analyticsManager, analyticsFilter);
	
			// Create a filter so that we can receive the playlist update broadcast from ArtisanState for updating the playlist
			IntentFilter playlistFilter = new IntentFilter();
			playlistFilter.addAction(ArtisanState.PLAYLIST_UPDATE_ACTION);
			LocalBroadcastManager.getInstance(this).registerReceiver(playlistManager, playlistFilter);
	
			// We now register the object for EventBus callbacks.
			EventBus.register(playlistManager);
			EventBus.register(analyticsManager);
			EventBus.register(artisanManager);
			EventBus.register(campaignAnalytics);
	
			// Start the analytics Manager
			analyticsManager.start();
			playlistManager.loadPlaylist();
	
			ArtisanDebug.d(LIFECYCLE_TAG, "******* Artisan service started *******");
			// Getting the instance builds the relay, and its constructor registers it on the bus.
			// It then exists to receive the initialized event posted below.
			ArtisanServiceRelay.getInstance();
			String json = JsonHelper.createGson().toJson(systemInfo);
			ArtisanDebug.d("Device Details = " + json);
			// Posted last, so connection events held by the relay are released only when every
			// manager is ready.
			publishServiceInitialized();
		}
	
	}
	
	/**
	 * Always runs the background cleanup in shutdown mode, which skips the background analytics
	 * event. Only when stopAfterDelay is true is a ServiceShutdownEvent posted 10000 ms later from a
	 * Timer thread, which leads to stopSelf().
	 */
	private void scheduleShutdown (boolean stopAfterDelay) {
		ArtisanDebug.d(LIFECYCLE_TAG, "Stopping ArtisanService");
		appEnteredIntoBackground (true);
		if (stopAfterDelay) {
			// Schedule a stopSelf but delay it by 10 seconds
			Date date = new Date(new Date().getTime() + 10000);

			if (delayedShutdown == null) {
				delayedShutdown = new Timer();
			}
			delayedShutdown.schedule(new TimerTask() {
				@Override
				public void run() {
					EventBus.post (new ServiceShutdownEvent ());
				}
			}, date);
		}
		
	}

	/**
	 * Fields may still be null here if onCreate() returned early, hence the null checks.
	 */
	@Override
	public void onDestroy() {
		EventBus.unregister(this);
		EventBus.unregister(pushMessageHandler);

		ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service DESTROYED.");

		if (executorService != null) {
			executorService.shutdownNow();
		}
		if (requestQueue != null) {
			requestQueue.stop();
		}
		// Countdowns still pending would post their events to the next service on the bus, and
		// download retries would run for this one.
		if (shutdownTimer != null) {
			shutdownTimer.cancel();
			backgroundTimer.cancel();
		}
		if (delayedShutdown != null) {
			delayedShutdown.cancel();
		}
		if (startupController != null) {
			startupController.cancelScheduledDownload();
		}
		if (playlistManager != null && playlistManager.getTimer() != null) {
			playlistManager.getTimer().cancel();
		}

		// Clear Artisan User Profile Manager and Experiment Manager
		ArtisanProfileManager.getInstance().setArtisanService(null);
		ArtisanExperimentManager.setArtisanService(null);
		
		PushRegistrar.getInstance().reset();

		// Place any other unsubscriptions here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(analyticsManager);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageManager);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(canvasManager);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManager);

		if (playlistManager != null){
			EventBus.unregister(playlistManager);
		}
		
		if (analyticsManager != null){
			EventBus.unregister(analyticsManager);
		}
		if (analyticsManager != null){
			EventBus.unregister(artisanManager);
		}
		if (campaignAnalytics != null){
			EventBus.unregister(campaignAnalytics);
		}

		// Makes the relay build a new latch, so later client events wait for the next
		// initialization.
		publishServiceDestroyed();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not a bound service; communication goes through the event bus.
		return null;
	}

	public void publishServiceInitialized () {
		EventBus.post(new ArtisanServiceInitializedEvent(this));
	}

	public void publishServiceDestroyed () {
		EventBus.post(new ArtisanServiceDestroyedEvent());
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent is null when the system restarts the service. Intents with no action are
		// ignored.
		String action;
		ArtisanPushMessage artisanMsg;
		if (intent != null && (action = intent.getAction()) != null) {
			String messageJson = intent.getStringExtra("com.dorvilor.EXTRA_MESSAGE");
			ArtisanDebug.d("ArtisanPush - ", "messageJson: " + messageJson);
			// Logout needs no payload, so the JSON extra is not parsed for it.
			if (action.equals("com.dorvilor.ACTION_LOGOUT")) {
				EventBus.post(new ArtisanStopEditModeEvent());
			} else {
				// Any failure while parsing or posting, such as malformed JSON, is logged and the
				// intent is dropped.
				try {
					artisanMsg = JsonHelper.createGson().fromJson(messageJson,
							ArtisanPushMessage.class);
					if (action.equals("com.dorvilor.ACTION_LAUNCH_ACTIVITY")) {
						EventBus.post(new ArtisanPushLaunchActivityEvent(artisanMsg, this));
					} else if (action.equals("com.dorvilor.ACTION_EXECUTE_POWERHOOK")) {
						EventBus.post(new ArtisanPushExecutePowerHookEvent(artisanMsg, this));
					} else if (action.equals("com.dorvilor.ACTION_PUSH_CLEARED")) {
						EventBus.post(new ArtisanPushClearedEvent(artisanMsg));
					} else {
						// Unknown actions still had their payload parsed before this warning.
						ArtisanDebug.w("Received a unknown intent action from a notification");
					}
				} catch (Exception ex) {
					ArtisanDebug.e("Error deserializing push message " + messageJson);
				}
			}
		}
		// START_NOT_STICKY so that android doesn't automatically try to bring
		// our service up again.
		return START_NOT_STICKY;
	}



	// *** Events ***

	private static class ServiceShutdownEvent extends CountdownTimer.TimerEvent {}
	/**
	 * Separate marker types let each timer reach its own timeout(...) overload by type.
	 */
	private static class ServiceBackgroundEvent extends CountdownTimer.TimerEvent {}

	/**
	 * Every bus handler is synchronized on the service, so timer callbacks, connects and
	 * disconnects never interleave on connectedClients.
	 */
	@Subscribe
	public synchronized void timeout (ServiceShutdownEvent e) {
		ArtisanDebug.d(LIFECYCLE_TAG, String.format ("Service shutdown timer EXPIRED after %d %s(s). Calling stopSelf() and shutting down sevice.", e.duration, e.timeUnit));
		stopSelf();
	}

	@Subscribe
	public synchronized void timeout (ServiceBackgroundEvent e) {
		ArtisanDebug.d(LIFECYCLE_TAG, String.format ("Service background timer EXPIRED after %d %s(s). Calling appEnteredIntoBackground().", e.duration, e.timeUnit));
		// Entering background...
		appEnteredIntoBackground(false);
	}

	@Subscribe
	public synchronized void configurationUpdated (ConfigurationUpdatedEvent e) {
		// Any update that leaves the configuration unread or the state disabled shuts the service
		// down 10 seconds later.
		if (!state.isConfigurationRead()||state.isDisabled()) {
			// The configuration update was unsuccessful...we need to abort everything...
			scheduleShutdown (true);
			return;
		}
	}

	/**
	 * Handles connection events.
	 * @param e the {@link com.dorvilor.otto.event.ArtisanClientConnectionEvent} object
	 */
	@Subscribe
	public synchronized void connect (ArtisanClientConnectionEvent e) {
		ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service CONNECTED to client.");
		ArtisanDebug.d(LIFECYCLE_TAG, String.format ("Client name: %s", e.activity));

		// Registered before the size check, so a size of 1 means this is the only client.
		registerClient (e.activity);
		
		// Update AppConfig about the currently active activity.
		final Activity activity = e.activity;
		// getCanonicalName() is null for anonymous and local activity classes.
		final String currentActivityName = activity.getClass().getCanonicalName();		
		AppConfig.getInstance().setCurrentActivity(currentActivityName);
		
		// Sending event so that AnalyticsManager can log the current activity.
		Intent serviceEvent = new Intent("ActivityScreenAppeared");
		serviceEvent.putExtra("data", currentActivityName);
		serviceEvent.putExtra("broadcast_msg_type", "ActivityScreenAppeared");
		
		LocalBroadcastManager.getInstance(activity).sendBroadcast(serviceEvent);
		

		// Only the first client does this; later clients just join the list.
		if (connectedClients.size() == 1) {
			shutdownTimer.cancel();

			boolean wasInBackground = backgroundTimer.cancel();

			// A reconnect within 1000 ms of the last disconnect counts as an activity switch, and
			// the foreground work is skipped. Example: disconnect at 5000 ms and connect at 5600
			// ms gives 600, which is not over 1000.
			if (isDisconnectGraceElapsed()) {
				// Host is not transitioning between activities...

				if (wasInBackground) {
					// The background timer was still pending, so finish the background transition first.
					appEnteredIntoBackground (true);
				}

				ArtisanDebug.d (LIFECYCLE_TAG, "Foreground event: FIRST client connected.");

				new ForegroundStarter(this).start();

				// Downloading playlist from production server
				String artisanHost = configuration.getApiHostPort();
				// A null or blank host skips the download rather than requesting it.
				if (artisanHost != null && artisanHost.trim().length() > 0) {
					playlistManager.downloadPlaylist();
				}
				else {
					ArtisanDebug.e(String.format("Error downloading Artisan Playlist. Check Artisan host configuration: %s", artisanHost));
				}

				// Execute the startup control checker again (we might have become disabled).
				startupController.downloadConfiguration();

				analyticsManager.onAppForeground();

				EventBus.post(new ArtisanAppForegroundEvent(session));
			}

			// Checked on every first-client connect, even during an activity switch.
			if (state.shouldShowLogin() && ArtisanManager.ARTISAN_SHOW_LOGIN_ON_FOREGROUND) {
				// Artisan is set to show the login dialog on app foreground
				// The relay posts connection events from a worker thread, so the dialog is built
				// on the UI thread.
				e.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GestureAuthenticator gestureAuthenticator = new GestureAuthenticator(ArtisanService.this);
						gestureAuthenticator.showLoginDialog(activity);
					}
				});
			}
		}
	}

	/**
	 * Removes a connected client activity from the list of connected activities
	 * @param e the {@link com.dorvilor.otto.event.ArtisanClientDisconnectionEvent} object
	 */
	@Subscribe
	public synchronized void disconnect (ArtisanClientDisconnectionEvent e) {
		ArtisanDebug.d(LIFECYCLE_TAG, "Artisan service DISCONNECTED from client.");
		ArtisanDebug.d(LIFECYCLE_TAG, String.format ("Client name: %s", e.activity));

		unregisterClient (e.activity);

		// Callbacks bound to the leaving activity are dropped so they do not outlive it.
		PowerHookManager.getInstance().removeCallbacksFor(e.activity);
		ArtisanManager.getInstance().removeCallbacksFor(e.activity);

		// When the last client leaves, both timers start from this moment. A connect within 1000
		// ms cancels them and skips the foreground work.
		if (connectedClients.size() == 0) {
			lastClientDisconnectTime = SystemClock.elapsedRealtime();
			// Start the shutdown timer.
			shutdownTimer.start();

			// start the background timer.
			backgroundTimer.start();

		}
	}

	@Subscribe
	public synchronized void startEditMode (ArtisanStartEditModeEvent e) {
		ArtisanDebug.d(LIFECYCLE_TAG, "Edit mode started.");
	}

	@Subscribe
	public synchronized void stopEditMode (ArtisanStopEditModeEvent e) {
		ArtisanDebug.d(LIFECYCLE_TAG, "Edit mode stopped.");
		// Leaving edit mode, including through the logout intent, clears the stored credentials.
		AuthCredentials.clear(ArtisanService.this);
	}

	@Override
	public ArtisanExperimentManager getExperimentManager() {
		return experimentManager;
	}

	@Override
	public PlaylistUpdateCallback getPlaylistManager() {
		return playlistManager;
	}
	
	@Override
	public PushRegistrar getPushRegistrar() {
		return pushRegistrar;
	}

    @Override
	public AnalyticsManager getAnalyticsManager() {
		return analyticsManager;
	}

    @Override
	public ArtisanMessageManager getMessageManager() {
		return messageManager;
	}

    @Override
	public ArtisanManager getArtisanManager() {
		return artisanManager;
	}

    @Override
	public UserProfile getUserProfileManager(){
		return userProfileManager;
	}

    @Override
	public ArtisanConfiguration getConfiguration() {
		return configuration;
	}

    @Override
	public ArtisanState getState() {
		return state;
	}

    @Override
	public Context getContext() {
		return this.getApplicationContext();
	}

    @Override
	public StorageApi getFileManager() {
		return fileManager;
	}

    @Override
	public RequestQueue getRequestQueue() {
		return this.requestQueue;
	}

	@Override
	public ExecutorService getExecutorService() {
		return executorService;
	}

    @Override
	public CanvasManager getCanvasManager() {
		return canvasManager;
	}

    /**
     * Null is rejected with PropertyBuildException, so getSession() returns null only before the
     * first set.
     */
    @Override
	public void setSession(Session session) {
		if (session == null) {
			throw new PropertyBuildException("setting null session!");
		}
		this.session = session;
	}

    @Override
	public Session getSession() {
		return session;
	}

    @Override
	public DeviceInfo getSystemInfo() {
		return systemInfo;
	}
	
	/**
	 * @deprecated {@link ArtisanService#registerPowerhooks()} is deprecated and will be removed in future Artisan versions. Please do not use these methods.
	 *  
	 */
	@Deprecated
	public void registerPowerhooks() {		
	}
	
	/**
	 * @deprecated {@link ArtisanService#registerInCodeExperiments()} is deprecated and will be removed in future Artisan versions. Please do not use these methods.
	 */
	@Deprecated
	public void registerInCodeExperiments() {
		
	}
	
	/**
	 * @deprecated  {@link ArtisanService#startArtisanManager(ArtisanManager)} is deprecated and will be removed in future Artisan versions. Please do not use these methods.
	 */
	@Deprecated
	public void startArtisanManager(ArtisanManager artisanManager) {
		
	}

	/**
	 * @deprecated {@link ArtisanService#registerUserProfileVariables()} is deprecated and will be removed in future Artisan versions. Please do not use these methods.
	 */
	@Deprecated
	public void registerUserProfileVariables() {
		
	}
	
	@Override
	public ArtisanApi getArtisanAPI() {
		return artisanApi;
	}
	
	@Override
	public PlaylistHolder getChangeManager() {
		return changeManager;
	}

	@Override
	public CampaignAnalytics getArtisanCampaignAnalytics() {
		return this.campaignAnalytics;
	}

	/**
	 * The last entry is the most recently registered client still connected. An empty list gives
	 * an empty result.
	 */
	public ConfigReadResult<Activity> getLastConnectedClient () {
		if (connectedClients.size() > 0) {
			return ConfigReadResult.of (connectedClients.get(connectedClients.size()-1));
		} else {
			return ConfigReadResult.empty();
		}
	}

	/**
	 * No duplicate check. The same activity registered twice counts twice, and each unregister
	 * removes one occurrence.
	 */
	public void registerClient (Activity activity) {
		connectedClients.add(activity);
	}

	public void unregisterClient (Activity activity) {
		connectedClients.remove(activity);
	}

	/**
	 * Register canvasManager with the LocalBroadcastManager so it receives the screen
	 * broadcasts and those from the ArtisanState.
	 */
	public void registerCanvasManagerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("ActivityScreenAppeared");
		filter.addAction(ArtisanState.PLAYLIST_UPDATE_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(canvasManager, filter);
	}
	
	/**
	 * Unregister the canvasManager from the LocalBroadcastManager.
	 */
	public void unregisterCanvasManagerReceiver(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(canvasManager);
	}
	
	/**
	 * Uses elapsedRealtime(), so wall-clock changes do not matter. Exactly 1000 ms counts as not
	 * elapsed.
	 */
	private boolean isDisconnectGraceElapsed () {
		if (SystemClock.elapsedRealtime() - lastClientDisconnectTime > 1000) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When true, the cleanup is forced and no background analytics event is logged. When false
	 * (timer path), the cleanup runs only if no client is connected and the grace period is over.
	 * Fields are null-checked because this also runs from scheduleShutdown() before the managers
	 * exist.
	 */
	private void appEnteredIntoBackground (boolean serviceShutdown) {
		ArtisanDebug.d(LIFECYCLE_TAG, "Background event: LAST client disconnected.");
		if (serviceShutdown
				|| (connectedClients.size() == 0 && isDisconnectGraceElapsed())
			) {

			ArtisanManager.started = false;

			// Performing the shutdown...
			if (messageManager != null && messageManager.isConnected()) {
				// Clear the notification.
				ArtisanDebug.d(LIFECYCLE_TAG, "****** Clearing Artisan Notification and Disconnecting Websocket ******");
				AuthCredentials.clear(this);
			}


			// The background state is tracked only on a real background with a read configuration
			// and a set session.
			if (!serviceShutdown && state != null && state.isConfigurationRead()) {
				if (session != null && analyticsManager != null) {
					ArtisanDebug.i(LIFECYCLE_TAG, "App entered into Background");

					analyticsManager.trackAppState(AnalyticsState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND, session);
				} else {
					ArtisanDebug.e("ArtisanService tried to log background event, but failed due to null session");
				}
			}

			// Clean up session regardless
			if (analyticsManager != null) {
				// The session is reset even when the background event could not be logged.
				analyticsManager.getSessionTracker().reset();
			}
			Timer playlistUpdateTimer;
			// Destroy the playlist update cycle
			if (playlistManager != null && (playlistUpdateTimer = playlistManager.getTimer()) != null) {
				playlistUpdateTimer.cancel();
			}

			/* Destroy the Power-hook executions cycle*/
			PowerHookManager.getInstance().removeAllCallbacks();
			
			// Clear new device status.
			if (systemInfo != null)
				systemInfo.clearNewDevice();

		} else {
			ArtisanDebug.w(LIFECYCLE_TAG, "Background timer fired, but there is a connected client. appEnteredIntoBackground() has been aborted.");
		}
	}


}

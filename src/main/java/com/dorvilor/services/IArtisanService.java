package com.dorvilor.services;

import android.app.Activity;
import android.content.Context;

import com.dorvilor.analytics.AnalyticsManager;
import com.dorvilor.analytics.CampaignAnalytics;
import com.dorvilor.analytics.UserProfile;
import com.dorvilor.holder.PlaylistHolder;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.network.ArtisanApi;
import com.dorvilor.network.ArtisanMessageManager;
import com.dorvilor.playlistmanagement.PlaylistUpdateCallback;
import com.dorvilor.push.PushRegistrar;
import com.android.volley.RequestQueue;
import com.dorvilor.result.ConfigReadResult;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.storage.StorageApi;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.DeviceInfo;
import com.dorvilor.viewmanagement.CanvasManager;

import java.util.concurrent.ExecutorService;

/**
 * Contract through which the managers reach the service and its shared components. Components
 * built after the configuration check, such as the request queue and executor, are null when
 * startup was aborted.
 */
public interface IArtisanService {
	/**
	 * Gets the {@link ArtisanExperimentManager} object.
	 *
	 * @return the {@link ArtisanExperimentManager} object.
	 * @see {@link ArtisanExperimentManager}
	 */
	public ArtisanExperimentManager getExperimentManager();

	/**
	 * Gets the {@link PlaylistUpdateCallback} object.
	 * The instance of this object can be retrieved from the {@link ArtisanService}, and contains the logic for all Playlists and Messages that rely on the Playlist service.
	 *
	 * @return the {@link PlaylistUpdateCallback} object.
	 * @see {@link PlaylistUpdateCallback}
	 */
	public PlaylistUpdateCallback getPlaylistManager();
	
	/**
	 * Gets the {@link PushRegistrar} object.
	 * The instance of this object can be retrieved from the {@link ArtisanService}, and contains the logic for push notifications
	 *
	 * @return the {@link PushRegistrar} object.
	 * @see PushRegistrar
	 */
	public PushRegistrar getPushRegistrar();
	

	/**
	 * Gets the {@link AnalyticsManager} object.
	 * The instance of this object can be retrieved from the {@link ArtisanService}, and contains the logic for all Analytics recording and persistance.
	 *
	 * @return the {@link AnalyticsManager} object.
	 * @see AnalyticsManager
	 */
	public AnalyticsManager getAnalyticsManager();

	/**
	 * Gets the {@link ArtisanMessageManager} object.
	 *
	 * @return the {@link ArtisanMessageManager} object.
	 * @see {@link ArtisanMessageManager}
	 */
	public ArtisanMessageManager getMessageManager();

	/**
	 * Gets the {@link ArtisanManager} object.
	 *
	 * @return the {@link ArtisanManager} object.
	 */
	public ArtisanManager getArtisanManager();

	/**
	 * Gets the {@link com.dorvilor.analytics.UserProfile} object that manages the User Profile storage and retrieval.
	 *
	 * @return the {@link com.dorvilor.analytics.UserProfile} object that manages the User Profile storage and retrieval.
	 * @see {@link com.dorvilor.analytics.UserProfile}
	 */
	public UserProfile getUserProfileManager();

	/**
	 * Gets the {@link ArtisanConfiguration} object that handles the application code configuration state.
	 *
	 * @return the {@link ArtisanConfiguration} object that handles the application code configuration state.
	 * @see {@link ArtisanConfiguration}
	 */
	public ArtisanConfiguration getConfiguration();

	/**
	 * Gets the {@link ArtisanState} object containing the application's current state.
	 *
	 * @return the application's current state.
	 * @see {@link ArtisanState}
	 */
	public ArtisanState getState();

	/**
	 * Gets the current application context.
	 *
	 * @return the current application context.
	 */
	public Context getContext ();

	/**
	 * Gets the {@link StorageApi} object.
	 *
	 * @return the {@link StorageApi} object.
	 * @see {@link StorageApi}
	 */
	public StorageApi getFileManager ();

	/**
	 * Gets the {@link RequestQueue} object.
	 *
	 * @return the {@link RequestQueue} object.
	 * @see {@link RequestQueue}
	 */
	public RequestQueue getRequestQueue();

	/**
	 * Gets an {@link ExecutorService} object that can be used to fire off background tasks.
	 *
	 * @return an {@link ExecutorService} object that can be used to fire off background tasks.
	 */
	public ExecutorService getExecutorService();

	/**
	 * Gets the {@link CanvasManager} object.
	 *
	 * @return the {@link CanvasManager} object.
	 * @see {@link CanvasManager}
	 */
	public CanvasManager getCanvasManager ();

	/**
	 * Sets the current session.
	 *
	 * @param session the session to be set.
	 */
	public void setSession (Session session);

	/**
	 * Gets the current session.
	 *
	 * @return the current session.
	 */
	public Session getSession ();

	/**
	 * Get info about the device and its current status
	 *
	 * @return DeviceInfo object
	 * @see {@link DeviceInfo}
	 */
	public DeviceInfo getSystemInfo ();

	/**
	 * Null when Artisan is permanently disabled, because onCreate() then builds nothing.
	 */
	public ArtisanApi getArtisanAPI();
   
	/**
	 * Adds the activity to the connected list without checking for duplicates. Connecting the
	 * first client is what drives the foreground work.
	 */
	public void registerClient(Activity activity);
	
	/**
	 * Removes one occurrence of the activity. An activity that was not registered leaves the list
	 * unchanged.
	 */
	public void unregisterClient(Activity activity);
	
	/**
	 * Returns the most recently registered client still connected, or an empty result when none is
	 * connected.
	 */
	public ConfigReadResult <Activity> getLastConnectedClient ();

	/**
	 * Null if startup stopped before the configuration was read.
	 */
	public PlaylistHolder getChangeManager();

	/**
	 * Registers the canvas manager for screen-appeared and playlist-update broadcasts.
	 */
	public void registerCanvasManagerReceiver();

	/**
	 * Stops those broadcasts reaching the canvas manager.
	 */
	void unregisterCanvasManagerReceiver();

	/**
	 * Null if startup stopped before the configuration was read.
	 */
	CampaignAnalytics getArtisanCampaignAnalytics();
}

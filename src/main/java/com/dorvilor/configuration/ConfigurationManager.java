/*
 * Loads the saved configuration JSON when constructed, then downloads fresh copies through the
 * service's request queue and applies them to shared state. applyConfiguration writes the active,
 * permanently-disabled and gesture flags into the ArtisanState, mirrors the first two into static
 * ArtisanManager fields, sets two ArtisanConfiguration flags and posts a
 * ConfigurationUpdatedEvent. A successful response is applied and then saved to disk. A failed
 * download or a parse failure schedules one retry ten minutes later through a Timer, replacing any
 * pending retry. The download throttle's timestamp is static, so every instance shares it.
 */
package com.dorvilor.configuration;

import com.dorvilor.manager.ArtisanManager;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ConfigurationUpdatedEvent;
import com.dorvilor.request.ConfigurationRequest;
import com.dorvilor.result.ConfigReadResult;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.storage.StorageApi;
import com.dorvilor.utils.ArtisanDebug;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In charge of downloading an artisan configuration file
 * and informing the developer when it is updated.
 */
public final class ConfigurationManager {
    /**
     * Holds a System.nanoTime() reading, not wall-clock time, and 0 means no download has been
     * attempted yet.
     */
    public static long lastDownloadTime = 0;
    private final IArtisanService artisanService;
    private final StorageApi configStore;
    /**
     * Non-null only while a retry is pending, and each Timer runs its task on its own background
     * thread.
     */
    private Timer refreshTimer;

    public ConfigurationManager(final IArtisanService artisanService, final StorageApi configStore) {
        this.artisanService = artisanService;
        this.configStore = configStore;
        // Applies the stored configuration before any download happens; if the load fails nothing
        // changes here, though bad stored JSON makes applyConfiguration schedule a retry.
        final ConfigReadResult<JSONObject> result = configStore.loadConfiguration();
        if (result.isSuccess()) {
            final JSONObject configJSON = result.getValue();
            applyConfiguration(configJSON);
            ArtisanDebug.d("ArtisanConfiguration - ", "Updated configuration from disk " + configJSON
                    .toString());
        }

    }

    public void downloadConfiguration() {

        // Cancelling first stops a manual call and a pending timer from both downloading; when the
        // timer itself calls this, it cancels its own already-fired timer.
        cancelScheduledDownload();

        final ArtisanState appState = artisanService.getState();

        // Returning here schedules nothing, so a permanently disabled state also ends the chain of
        // retries.
        if (appState.isPermanentlyDisabled()) {

            ArtisanDebug.d("ArtisanConfiguration - ", "Configuration update not requested due to permanent disabled property in ArtisanConfiguration");
            return;
        }

        //time diff in Seconds
        final long timeDiff = TimeUnit.SECONDS.convert(System.nanoTime() - lastDownloadTime, TimeUnit.NANOSECONDS);

        // An inactive app is checked at most once per 600 seconds (10 minutes). For example, 300
        // seconds after the last check the request is skipped. An active app always downloads, and
        // so does the first check, when lastDownloadTime is still 0.
        if (!appState.isActive() && lastDownloadTime != 0 && timeDiff < 600L) {

            ArtisanDebug.d("ArtisanConfiguration - ", "App is inactive and it has been " + timeDiff + " seconds since last check with Artisan.");

            return;
        }

        // The time is recorded before the request finishes, so a failed download still counts
        // toward the throttle window.
        lastDownloadTime = System.nanoTime();
        final String configurationUrl = artisanService.getArtisanAPI().getConfigurationUrl();

        final ConfigurationRequest request = new ConfigurationRequest(configurationUrl, new ConfigurationResponseListener(),
                new ConfigurationErrorListener());

        // The result arrives later through one of the two listeners below.
        artisanService.getRequestQueue().add(request);
    }

    private void scheduleDownload() {

        // Keeps at most one pending retry at a time.
        cancelScheduledDownload();

        refreshTimer = new Timer();
        // 600000 ms is 10 minutes, matching the log message below.
        final long startDelayInMiliSec = 600000L;
        refreshTimer.schedule(new TimerTask() {
                                  @Override
                                  public void run() {
                                      downloadConfiguration();
                                  }
                              }, startDelayInMiliSec
        );

        ArtisanDebug.d("ArtisanConfiguration - ", String.format("Artisan configuration download operation scheduled, next download will start aftr %d minutes", 10L));
    }

    public void cancelScheduledDownload() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public void saveToDisk(final JSONObject configJSON) {
        // The boolean only picks the log level; a failed write is not retried.
        if (configStore.saveConfiguration(configJSON)) {
            ArtisanDebug.d("ArtisanConfiguration - ", "Configuration successfully written to disk");
        } else {
            ArtisanDebug.w("ArtisanConfiguration - ", "Failed to write configuration json to disk");
        }
    }

    /**
     * Every key is required, and getBoolean throws if a key is missing or not a boolean. Values
     * are applied in order, so a failure partway keeps the earlier ones. For example, if
     * "enable_gesture" is bad, the active flags are set but no event is posted. Any parse failure
     * schedules a retry.
     */
    protected void applyConfiguration(final JSONObject configJSON) {
        final ArtisanState artisanState = artisanService.getState();
        try {
            artisanState.setActive(configJSON.getBoolean("active"));
            artisanState.setPermanentlyDisabled(configJSON.getBoolean("permanently_disabled"));
            // True only when active and not permanently disabled, so active=true with
            // permanently_disabled=true gives false.
            ArtisanManager.ARTISAN_ACTIVE = artisanState.isActive() && !artisanState.isPermanentlyDisabled();
            ArtisanManager.ARTISAN_PERMANENTLY_DISABLED = artisanState.isPermanentlyDisabled();
            artisanState.setGestureEnabled(configJSON.getBoolean("enable_gesture"));

            final ArtisanConfiguration config =  artisanService.getConfiguration();
            config.setAnalyticsAlwaysOn(configJSON.getBoolean("analytics_always_on"));
            config.setTwoFactorEnabled(configJSON.getBoolean("two_factor_enabled"));
            EventBus.post(new ConfigurationUpdatedEvent());
        } catch (JSONException e) {
            ArtisanDebug.e("ArtisanConfiguration - ", "There was an error parsing Artisan Configuration: " + configJSON.toString());
            scheduleDownload();
        }
    }

    public final class ConfigurationResponseListener implements Response.Listener<Object> {
        @Override
        public void onResponse(final Object response) {
            // The cast throws ClassCastException if the response is not a JSONObject.
            final JSONObject configJSON = (JSONObject) response;
            applyConfiguration(configJSON);
            // Saving comes after applying, so JSON that fails to parse is still written to disk
            // and will be loaded again by the next constructor.
            saveToDisk(configJSON);
        }
    }

    public final class ConfigurationErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(final VolleyError error) {
            ArtisanDebug.e("ArtisanConfiguration - ", "Error downloading Artisan Configuration: " + error.getMessage());
            // Schedules the retry ten minutes after the error arrives.
            scheduleDownload();
        }
    }
}

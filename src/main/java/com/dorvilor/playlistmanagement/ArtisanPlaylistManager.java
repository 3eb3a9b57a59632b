/*
 * Owns the playlist lifecycle: it loads and saves the playlist through StorageApi, downloads new
 * ones, applies them to experiments, power hooks and the change manager, and reacts to edit mode
 * broadcasts. A URL arrives through updateUrl or forceUpdateUrl, and startDownload then runs a
 * PlaylistDownloader on the service's executor. That downloader calls back into
 * onPlaylistReceived, which applies and saves the playlist, or into scheduleDownload, which
 * retries after ten minutes. currentPlaylist is written under playlistLock and the retry timer is
 * replaced under timerLock. lastUrl decides both whether a download can start and where it goes.
 */
package com.dorvilor.playlistmanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.squareup.otto.Subscribe;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.Experiment;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.otto.event.ConfigurationUpdatedEvent;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlist.model.ArtisanPlaylistInCodeEntry;
import com.dorvilor.powerhooks.ArtisanPowerHookVariable;
import com.dorvilor.powerhooks.PowerHookBlock;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.storage.StorageApi;
import com.dorvilor.utils.ArtisanDebug;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ArtisanPlaylistManager extends BroadcastReceiver implements PlaylistUpdateCallback {
    private IArtisanService service;
    private StorageApi fileManager;
    /**
     * The last playlist loaded from disk or saved successfully; it is pushed back to the change
     * manager when draft mode ends.
     */
    private ArtisanPlaylist currentPlaylist;
    /**
     * A fresh, empty playlist is created each time draft mode is entered, and it is pushed to the
     * change manager while in preview mode.
     */
    private ArtisanPlaylist tempPlaylist;
    /**
     * An empty playlist that is pushed to the change manager on entering draft mode, so the view
     * shows no playlist changes while editing.
     */
    private ArtisanPlaylist defaultPlaylist;
    private Object playlistLock;
    private String lastUrl;
    private Timer timer;
    private Object timerLock;

    public ArtisanPlaylistManager(IArtisanService service) {
        this.service = service;
        this.fileManager = service.getFileManager();
        this.playlistLock = new Object();
        this.timerLock = new Object();
        this.currentPlaylist = null;
        this.timer = null;
        this.defaultPlaylist = new ArtisanPlaylist();
    }

    /**
     * Returns null without reading storage when the service is disabled. Otherwise currentPlaylist
     * is replaced by whatever storage returns, even a null result.
     */
    private ArtisanPlaylist loadPlaylistFromDisk() {
        if(!service.getState().isEnabled())
            return null;

        ArtisanPlaylist playlist;
        synchronized (playlistLock) {
            playlist = fileManager.loadPlaylist();
            currentPlaylist = playlist;
        }

        return playlist;
    }

    /**
     * currentPlaylist changes only when the write succeeds, so a failed save leaves the previous
     * playlist as the one restored after draft mode.
     */
    private boolean savePlaylistToDisk(ArtisanPlaylist playlist) {
        boolean success = false;

        synchronized(playlistLock) {
            if (fileManager.savePlaylist(playlist)) {
                success = true;
                ArtisanDebug.d("Playlist entries were written to disk");
                currentPlaylist = playlist;
            } else {
                success = false;
                ArtisanDebug.w("Failed to write playlist entries to disk");
            }
        }

        return success;
    }

    public final Timer getTimer() {
        return timer;
    }

    /**
     * Marks a loaded playlist as coming from disk before applying it; a null result from a
     * disabled service or empty storage is passed on, and applyPlaylist ignores it.
     */
    public final void loadPlaylist() {
        ArtisanPlaylist playlist = loadPlaylistFromDisk();

        if (playlist != null) {
            // set the playlist from disk flag
            playlist.setFromDisk(true);
        }

        applyPlaylist(playlist);
    }

    /**
     * Every experiment is stopped first, so experiments missing from the new playlist do not keep
     * running. Each in-code entry is then restarted with its variant, dates and variation id.
     * Power hook variables and blocks are set next, and finally the change manager gets the
     * playlist.
     */
    private void applyPlaylist(ArtisanPlaylist playlist) {
        if (!service.getState().isEnabled() || playlist == null)
            return;

        // Experiments
        ArtisanExperimentManager.stopAllExperiments();

        Map<String, ArtisanPlaylistInCodeEntry> incodeExperiments = playlist.getInCodeExperiments();
        for (String experimentTitle : incodeExperiments.keySet()) {
            ArtisanPlaylistInCodeEntry entry = incodeExperiments.get(experimentTitle);

            // Experiments are looked up by the scrubbed title, but startExperiment below receives
            // the raw title.
            Experiment experiment = ArtisanExperimentManager.getInstance().getExperiments().get(ArtisanExperimentManager.scrubExperimentName(experimentTitle));
            if (experiment != null) {
                // set its published value
                experiment.setPublishedValue(entry.getPublishedValue());
            }

            // startExperiment experiments
            ArtisanExperimentManager.startExperiment(experimentTitle, entry.getVariant(), entry.getStartDate(), entry.getEndDate(), entry.getVariationId());
        }

        // PowerHooks
        Map<String, ArtisanPowerHookVariable> variables =  playlist.getPowerHookVariables();

        // Collects whether any variable reported a change, so the power-hooks-changed callbacks
        // run once after all variables are set, not once per variable, and not at all when nothing
        // changed. Setting blocks alone never triggers them.
        boolean callOnDataChanged = false;
        for (String variableTitle : variables.keySet()) {
            if(PowerHookManager.setValueForVariable(variableTitle, variables.get(variableTitle))) {
                callOnDataChanged = true;
            }
        }

        Map<String, PowerHookBlock> hooks = playlist.getPowerHookBlocks();

        for (String hookTitle : hooks.keySet()) {
            PowerHookManager.setDataForBlock(hookTitle, hooks.get(hookTitle));
        }

        if (callOnDataChanged) {
            PowerHookManager.getInstance().executeOnPowerHooksChangedBlocks();
        }

        // tell the change manager there are new change sets
        service.getChangeManager().setPlaylist(playlist);
    }

    @Subscribe
    public synchronized void configurationUpdated(ConfigurationUpdatedEvent event){
        ArtisanState artisanState = service.getState();
        if(!artisanState.isEnabled() || artisanState.isPermanentlyDisabled()) {
            PowerHookManager.stopAllExperimentsAndRevertToDefaults();
            ArtisanExperimentManager.stopAllExperiments();
        }
    }

    @Override
    public final void scheduleDownload() {
        scheduleDownloadTimer();
    }

    public final void downloadPlaylist() {
        startDownload(false);
    }

    /**
     * A pending retry is always cancelled first, so a timed retry and this download don't both
     * run. With no URL yet it schedules a retry instead of downloading. When the service is
     * permanently disabled nothing is scheduled, and because the timer was already cancelled,
     * retries stop.
     */
    private void startDownload(boolean forceRefresh) {
        // Stop any running timers.
        synchronized (timerLock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        if (!service.getState().isPermanentlyDisabled()) {
            if (lastUrl == null) {
                scheduleDownloadTimer();
            } else {
                service.getExecutorService().submit(new PlaylistDownloader(this, service, forceRefresh));
            }
        }
        else {
            ArtisanDebug.d("", "Playlist download operation not scheduled due to permanent disabled property in arconfig");
        }
    }

    /**
     * Replaces any pending timer with a new one-shot timer that calls downloadPlaylist after the
     * delay. Each java.util.Timer runs its own background thread, so the old timer is cancelled
     * before the new one starts.
     */
    private void scheduleDownloadTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public final void run() {
                downloadPlaylist();
            }
        };

        // 10 * 60 * 1000 = 600000 ms, which the log line below divides by 60000 and shows as 10
        // minutes.
        long totalOffset = 10 * 60 * 1000;

        // Stop any running timers.
        synchronized (timerLock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // Schedule a new timer.
            timer = new Timer();
            ArtisanDebug.d("", String.format("Playlist download operation scheduled, next download will start aftr %d minutes", totalOffset / 60000));
            timer.schedule(timerTask, totalOffset);
        }
    }

    @Override
    public final boolean hasVariations() {
        Set<String> ids = getVariationIds();
        return ids != null && !ids.isEmpty();
    }

    @Override
    public final Set<String> getVariationIds() {
        Set<String> variationIds = new HashSet<String>();

        if(currentPlaylist != null){
            variationIds = currentPlaylist.getVariationIds();
        }

        return variationIds;
    }

    @Override
    public final void updateUrl(String url) {
        setUrlAndDownload(url, false);
    }

    /**
     * A repeat of the last URL, or any URL while in edit mode, is skipped unless forceRefresh is
     * set. lastUrl is updated in every case. For example, updateUrl("A") downloads, a second
     * updateUrl("A") is skipped, and forceUpdateUrl("A") downloads again.
     */
    private void setUrlAndDownload(String url, boolean forceRefresh) {
        boolean download = true;

        // if we get the same url twice and we can still download,
        // don't download the playlist again
        if (lastUrl != null) {
            if (lastUrl.equals(url)) {
                download = false;
            }
        }

        if (service.getState().isInEditMode()) {
            download = false;
        }

        lastUrl = url;
        if (forceRefresh || download) {
            startDownload(forceRefresh);
        }
    }

    @Override
    public final String getServerUrl() {
        String normalizedLocalIpAddress = null;
        ArtisanConfigOption startupConfig = ArtisanManager.ARTISAN_STARTUP_CONFIG;
        if(startupConfig != null){
            normalizedLocalIpAddress = startupConfig.getLocalIpAddress();
        }

        if(normalizedLocalIpAddress != null && !normalizedLocalIpAddress.isEmpty() && lastUrl.contains("localhost")) {
            return lastUrl.replace("localhost", normalizedLocalIpAddress);
        } else {
            return lastUrl;
        }
    }

    // Called on state change broadcasts; pushes the playlist that matches the new edit mode state
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            String action = intent.getAction();
            if (ArtisanState.ACTION_STATE_CHANGED.equals(action)) {
                boolean enteringEditMode = intent.hasExtra(ArtisanState.EXTRA_ENTER_EDIT_MODE);
                boolean exitingEditMode = intent.hasExtra(ArtisanState.EXTRA_EXIT_EDIT_MODE);
                if (enteringEditMode || exitingEditMode) {

                    if (service.getState().isInEditMode() &&
                            !service.getState().isInPreviewMode()) {
                        // enter draft mode
                        tempPlaylist = new ArtisanPlaylist();
                        pushToChangeManager(defaultPlaylist);

                        if (enteringEditMode) {
                            downloadEverybodyUrl();
                        }
                    } else if (service.getState().isInEditMode() && service.getState().isInPreviewMode()) {
                        pushToChangeManager(tempPlaylist);
                    } else if (exitingEditMode && !service.getState().isInEditMode() && !service.getState().isInPreviewMode()) {
                        // exit draft mode, load the old playlist immediately
                        pushToChangeManager(currentPlaylist);
                    }
                }
            }
        }
    }

    /**
     * A null playlist is ignored, so the change manager keeps its previous playlist; for example,
     * leaving draft mode before any playlist was loaded changes nothing.
     */
    private void pushToChangeManager(ArtisanPlaylist playlist) {
        if (playlist != null) {
            service.getChangeManager().setPlaylist(playlist);
        }
    }

    @Override
    public final void onPlaylistReceived(ArtisanPlaylist playlist) {
        applyPlaylist(playlist);
        savePlaylistToDisk(playlist);
    }

    @Override
    public final void downloadEverybodyUrl() {
        service.getExecutorService().submit(new EverybodyPlaylistTask(service));
    }

    @Override
    public final void forceUpdateUrl(String url) {
        setUrlAndDownload(url, true);
    }
}

/*
 * Connects PlaylistDownloader and EverybodyPlaylistTask to the playlist manager for URL updates,
 * downloaded results, retries and variation queries.
 */
package com.dorvilor.playlistmanagement;

import com.dorvilor.playlist.model.ArtisanPlaylist;

import java.util.Set;

public interface PlaylistUpdateCallback {
    void scheduleDownload();
    void onPlaylistReceived(ArtisanPlaylist playlist);
    boolean hasVariations();
    Set<String> getVariationIds();
    String getServerUrl();
    void updateUrl(String url);
    void downloadEverybodyUrl();
    void forceUpdateUrl(String url);
}

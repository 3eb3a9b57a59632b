package com.dorvilor.holder;

import com.dorvilor.playlist.model.ArtisanPlaylist;

/**
 * Holds a single current playlist; each set replaces the previous one.
 */
public interface PlaylistHolder {

    /**
     * Sets the Playlist
     *
     * @param playlist      playlist to set
     */
    void setPlaylist(ArtisanPlaylist playlist);

    /**
     * Gets the Playlist
     *
     * @return Playlist
     */
    ArtisanPlaylist getPlaylist();
}

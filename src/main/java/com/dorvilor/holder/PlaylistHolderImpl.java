/*
 * Holds one playlist reference; getPlaylist returns whatever setPlaylist last stored, or null
 * before any call.
 */
package com.dorvilor.holder;

import com.dorvilor.playlist.model.ArtisanPlaylist;

public final class PlaylistHolderImpl implements PlaylistHolder {

    private ArtisanPlaylist playlist;

    public PlaylistHolderImpl() {

    }

    @Override
    public final void setPlaylist(ArtisanPlaylist playlist) {
        this.playlist = playlist;
    }

    @Override
    public final ArtisanPlaylist getPlaylist() {
        return this.playlist;
    }
}

package com.dorvilor.playlistmanagement;

import com.google.gson.annotations.SerializedName;

/**
 * The API's answer to the everybody playlist url request: {"url": "..."}.
 */
public class EverybodyPlaylistUrl {

    @SerializedName("url")
    private String url;

    /**
     * @return the url of the playlist, or null when the answer had none.
     */
    public String getUrl() {
        return url;
    }
}

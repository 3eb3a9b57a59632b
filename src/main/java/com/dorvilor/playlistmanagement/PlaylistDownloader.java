/*
 * Runs on the service's executor and queues a Volley GET request to the callback's server URL,
 * parsing the body as an ArtisanPlaylist. A valid playlist goes to onPlaylistReceived to be
 * applied and saved. A null or invalid response leads to scheduleDownload, which retries after a
 * delay. Network errors and request-building failures are only logged and schedule no retry.
 */
package com.dorvilor.playlistmanagement;

import com.dorvilor.exceptions.PropertyBuildException;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.dorvilor.network.JsonRequest;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.google.gson.reflect.TypeToken;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.lang.reflect.Type;

public final class PlaylistDownloader implements Runnable {
    PlaylistUpdateCallback callback;
    IArtisanService service;
    private boolean forceRefresh;

    public PlaylistDownloader(PlaylistUpdateCallback callback, IArtisanService service, boolean forceRefresh) {
        this.callback = callback;
        this.service = service;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run() {
        try {
            String url = callback.getServerUrl();
            Type responseType = new TypeToken<ArtisanPlaylist>() {}.getType();
            JsonRequest request = new JsonRequest<>(Request.Method.GET, url, null, responseType, new DownloadResponseListener(), new Response.ErrorListener() {
                @Override
                public final void onErrorResponse(VolleyError error) {
                    ArtisanDebug.e("Could not download playlist", error);
                }
            });
            service.getRequestQueue().add(request);
        } catch (PropertyBuildException e) {
            ArtisanDebug.e("", "Could not update playlist", e);
        }
    }

    public final class DownloadResponseListener implements Response.Listener<Object>
    {
        @Override
        public void onResponse(Object response) {
            ArtisanPlaylist playlist = (ArtisanPlaylist)response;
            // A null parse result is turned into an invalid placeholder, so handlePlaylist sends
            // it down the retry path instead of failing on null.
            if (playlist == null) {
                playlist = new ArtisanPlaylist();
                playlist.setValid(false);
            }
            handlePlaylist(playlist);
        }
    }

    protected final void handlePlaylist(ArtisanPlaylist playlist) {
        if (playlist.isValid()){
            callback.onPlaylistReceived(playlist);
        }
        else {
            callback.scheduleDownload();
        }
    }
}

/*
 * Asks the service's API for the URL of the playlist meant for every user and queues a Volley GET
 * request for it. The response is parsed into EverybodyPlaylistUrl. A usable URL is handed to the
 * playlist manager's forceUpdateUrl, so it downloads even if it repeats the last URL or edit mode
 * is active. Request errors are only logged, and no retry is scheduled.
 */
package com.dorvilor.playlistmanagement;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.dorvilor.network.JsonRequest;
import com.google.gson.reflect.TypeToken;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

public final class EverybodyPlaylistTask implements Runnable
{
    private IArtisanService service;

    public EverybodyPlaylistTask(IArtisanService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        String url = service.getArtisanAPI().getEverybodyPlaylistUrl();
        JsonRequest request = new JsonRequest<>(Request.Method.GET, url, null, new TypeToken<EverybodyPlaylistUrl>() {}.getType(), new EverybodyUrlResponseListener(), new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError volleyError) {
                ArtisanDebug.e("Didn't get the everybody playlist url", volleyError);
            }
        });
        service.getRequestQueue().add(request);

    }

    public final class EverybodyUrlResponseListener implements Response.Listener<Object>
    {
        @Override
        public final void onResponse(Object response) {
            EverybodyPlaylistUrl model = (EverybodyPlaylistUrl) response;
            if (model != null) {
                String url = model.getUrl();
                // An empty URL or the literal text "null" is ignored, so lastUrl and the current
                // playlist stay as they are.
                if (TextUtils.isEmpty(url) || "null".equals(url)){
                    return;
                }
                service.getPlaylistManager().forceUpdateUrl(url);
            }
        }
    }
}

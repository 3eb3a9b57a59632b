package com.dorvilor.playlistmanagement;

import android.text.TextUtils;

import com.dorvilor.http.RequestError;
import com.dorvilor.http.ResponseCallbacks;
import com.dorvilor.network.JsonRequest;
import com.dorvilor.reflect.TypeToken;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

/**
 * Fetches the everybody playlist url and hands it to the playlist manager.
 */
public final class EverybodyPlaylistTask implements Runnable
{
    private IArtisanService service;

    public EverybodyPlaylistTask(IArtisanService ipm) {
        this.service = ipm;
    }

    @Override
    public final void run() {
        String url = service.getArtisanAPI().getEverybodyPlaylistUrl();
        JsonRequest request = new JsonRequest<>(0, url, null, new TypeToken<EverybodyPlaylistUrl>() {}.getType(), new EverybodyUrlResponseListener(), new ResponseCallbacks.ResponseErrorListener() {
            @Override
            public final void onErrorResponse(RequestError volleyError) {
                // Failures are only logged, and no retry follows.
                ArtisanDebug.e("Didn't get the everybody playlist url", volleyError);
            }
        });
        service.getRequestQueue().add(request);

    }

    public final class EverybodyUrlResponseListener implements ResponseCallbacks.ResponseSuccessListener
    {
        @Override
        public final void onResponse(Object response) {
            EverybodyPlaylistUrl model = (EverybodyPlaylistUrl) response;
            if (model != null) {
                String url = model.getUrl();
                // Empty urls and the literal string "null" are ignored.
                if (TextUtils.isEmpty(url) || "null".equals(url)){
                    return;
                }
                // Forced, so the download runs even in edit mode or when the url is unchanged.
                service.getPlaylistManager().forceUpdateUrl(url);
            }
        }
    }
}

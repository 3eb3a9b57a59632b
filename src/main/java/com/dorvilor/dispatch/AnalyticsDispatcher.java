package com.dorvilor.dispatch;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvilor.network.JsonRequest;
import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.json.JsonHelper;
import com.dorvilor.localstore.AnalyticsLocalStore;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Uploads the pending analytics events of a store to the API's analytics URL as one JSON array,
 * and removes from the store as many of them as the server accepted (reply {"accepted": n}).
 * Events stay in the store when the upload fails. One upload is in flight at a time.
 */
public class AnalyticsDispatcher {

    private static final String TAG = "ArtisanAnalytics";

    private final IArtisanService service;
    private boolean started;
    private boolean uploading;

    /**
     * @param service gives the API URLs and the request queue
     */
    public AnalyticsDispatcher(IArtisanService service) {
        this.service = service;
    }

    /**
     * Allows uploads; until then {@link #dispatch(AnalyticsLocalStore)} keeps events in the store.
     */
    public synchronized void start() {
        started = true;
        ArtisanDebug.d(TAG, "Analytics dispatcher started");
    }

    /**
     * Uploads the pending events of the store, unless the dispatcher is not started, an upload is
     * in flight (its reply sends what was added meanwhile) or nothing is pending.
     *
     * @param store the store to upload from
     */
    public synchronized void dispatch(final AnalyticsLocalStore store) {
        if (!started || uploading) {
            return;
        }
        final List<AnalyticsEvent> sent = store.getPendingEvents();
        if (sent.isEmpty()) {
            return;
        }
        final String body = JsonHelper.createGson().toJson(sent);
        String url = service.getArtisanAPI().getAnalyticsUrl();
        ArtisanDebug.d(TAG, "Sending " + sent.size() + " analytics events to " + url);

        JsonRequest<JsonObject> request = new JsonRequest<>(Request.Method.POST, url, body, JsonObject.class,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        onUploaded(store, sent, (JsonObject) response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ArtisanDebug.e(TAG, "Analytics upload failed, events kept", error);
                        finished();
                    }
                });
        uploading = true;
        service.getRequestQueue().add(request);
    }

    private void onUploaded(AnalyticsLocalStore store, List<AnalyticsEvent> sent, JsonObject response) {
        int accepted = response.get("accepted").getAsInt();
        ArtisanDebug.d(TAG, "Server accepted " + accepted + " of " + sent.size() + " analytics events");
        store.remove(sent.subList(0, Math.min(accepted, sent.size())));
        finished();
        // Events tracked during the upload go out now; a partial accept waits for the next trigger.
        if (accepted >= sent.size()) {
            dispatch(store);
        }
    }

    private synchronized void finished() {
        uploading = false;
    }
}

package com.dorvilor.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * GETs the Artisan configuration and delivers it as an {@link JSONObject}.
 */
public final class ConfigurationRequest extends JsonObjectRequest {

    /**
     * @param url           the configuration URL
     * @param listener      receives the configuration as a JSONObject
     * @param errorListener receives network and parse errors
     */
    public ConfigurationRequest(String url, Response.Listener<Object> listener,
                                Response.ErrorListener errorListener) {
        super(Request.Method.GET, url, null, new ObjectListener(listener), errorListener);
    }

    /**
     * Passes the JSONObject on to a listener of Objects.
     */
    private static final class ObjectListener implements Response.Listener<JSONObject> {
        private final Response.Listener<Object> listener;

        ObjectListener(Response.Listener<Object> listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            listener.onResponse(response);
        }
    }
}

package com.dorvilor.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorvilor.json.JsonHelper;
import com.dorvilor.utils.ArtisanDebug;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * A request whose JSON reply is parsed with the SDK's Gson settings
 * ({@link JsonHelper#createGson()}) into the given type.
 *
 * @param <T> Parsed Result Type
 */
public class JsonRequest<T> extends Request<T> {

    private final String body;
    private final Type type;
    private final Response.Listener<Object> listener;

    /**
     * @param method        a {@link Request.Method}, for example 0 (GET)
     * @param url           the URL
     * @param body          the JSON body to send, or null for none
     * @param type          the type to parse the reply into
     * @param listener      receives the parsed reply
     * @param errorListener receives network and parse errors
     */
    public JsonRequest(int method, String url, String body, Type type,
                       Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.type = type;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            ArtisanDebug.d("Response contains this json: " + json);
            if (json.trim().isEmpty()) {
                throw new JsonParseException("Empty reply");
            }
            T parsed = JsonHelper.createGson().fromJson(json, type);
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Decode and mapping failures, and an empty reply, go to the error listener as a
            // ParseError. A JSON null is delivered: PlaylistDownloader retries on it.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }
}

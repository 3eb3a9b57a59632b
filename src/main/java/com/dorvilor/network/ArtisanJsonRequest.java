/*
 * Defines a Volley request that sends a string body and turns the response JSON into a value of a
 * generic type described by a Jackson TypeReference. parseNetworkResponse decodes the bytes, maps
 * them with the shared mapper from JsonMapperProvider, and attaches Volley cache metadata.
 * getHeaders supplies the SDK/OS header on every request.
 */
package com.dorvilor.network;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvilor.json.JsonMapperProvider;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the Artisan headers and parses the response with Jackson.
 *
 * @param <T> Parsed Result Type
 */
public final class ArtisanJsonRequest<T> extends JsonRequest<T> {

    /**
     * A TypeReference carries the full generic target type, such as a list of a model class, which
     * a plain Class object could not express.
     */
    private TypeReference<T> typeReference;

    public ArtisanJsonRequest(int method,
                              String url,
                              String requestBody,
                              TypeReference<T> typeReference,
                              Response.Listener<T> listener,
                              Response.ErrorListener errorListener) {

        super(method, url, requestBody, listener, errorListener);
        this.typeReference = typeReference;
    }

    @Override
    protected final Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers, and HttpHeaderParser falls back to its
            // default when none is declared.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            ArtisanDebug.d("Response contains this json: " + json);
            return Response.success(JsonMapperProvider.getMapper().readValue(json, typeReference), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on each call and returned with only this one header in it.
        Map<String, String> headers = new HashMap<>();
        // The header value joins the SDK version, the platform and the OS release with semicolons,
        // for example "2.2.3;Android;13".
        String artisanHeader = String.format("%s;%s;%s",
                "2.2.3",
                "Android",
                Build.VERSION.RELEASE);
        headers.put("Artisan-SDK-OS-Version", artisanHeader);
        ArtisanDebug.d("attaching Artisan headers " + headers);
        return headers;
    }

}

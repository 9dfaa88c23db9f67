/*
 * Sends the given object as a JSON POST body, serialised with the Gson shared with GsonRequest.
 * The body is encoded as UTF-8, matching the declared content type.
 */
package com.renleren.common.volley.volley;

import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A POST of an object as JSON whose JSON answer is parsed as in {@link GsonRequest}. */
public class PostGsonRequest<T> extends GsonRequest<T> {
    /**
     * Serialised only when getBody is called, not when the request is built.
     */
    private final Object body;

    public PostGsonRequest(String url, Object body, Class<T> clazz, @Nullable Map<String, String> headers,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, clazz, headers, listener, errorListener);
        this.body = body;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return getGson().toJson(body).getBytes(StandardCharsets.UTF_8);
    }
}

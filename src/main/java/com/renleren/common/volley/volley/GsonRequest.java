/*
 * A Volley request whose response bytes are decoded and parsed into the target class in
 * parseNetworkResponse, on Volley's worker thread; Volley then hands the parsed object to
 * deliverResponse, which passes it to the listener. One static Gson is shared by every request, by
 * subclasses through getGson, and by convertJsonString.
 */
package com.renleren.common.volley.volley;

import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

/** A Volley request whose JSON answer Gson turns into an object of the given class. */
public class GsonRequest<T> extends Request<T> {
    /**
     * Gson instances are thread-safe, so a single one can serve requests on all of Volley's
     * network threads.
     */
    private static final Gson GSON = new Gson();

    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public GsonRequest(String url, Class<T> clazz, @Nullable Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, clazz, headers, listener, errorListener);
    }

    /**
     * Lets subclasses choose the HTTP method; the public constructor always uses GET.
     */
    protected GsonRequest(int method, String url, Class<T> clazz, @Nullable Map<String, String> headers,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
    }

    /** The Gson conversion used for responses, for JSON from elsewhere (e.g. assets). */
    public static <T> T convertJsonString(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    protected static Gson getGson() {
        return GSON;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers become an empty map.
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header; with no charset there, UTF-8 is
            // used. For example, "application/json; charset=ISO-8859-1" decodes as Latin-1.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The parsed object carries the cache entry built from the response headers, for
            // Volley's cache.
            return Response.success(GSON.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // An unknown charset or malformed JSON becomes a ParseError, which goes to the error
            // listener instead of the listener.
            return Response.error(new ParseError(e));
        }
    }
}

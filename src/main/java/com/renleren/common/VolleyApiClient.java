/*
 * Implements the ApiClient transport on a Volley RequestQueue using Gson request classes. The get
 * and post methods build a request whose success listener runs afterDeserialization on
 * JSONDeserializable responses before setting the task result, and whose error listener sets the
 * VolleyError. load reads a JSON file from assets on a background thread and converts it with
 * GsonRequest.convertJsonString. Each instance builds its own queue from the CFApp context when it
 * is constructed.
 */
package com.renleren.common;

import bolts.Task;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.renleren.common.volley.volley.GsonRequest;
import com.renleren.common.volley.volley.PostGsonRequest;

import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

public class VolleyApiClient extends ApiClient {

    private static final String TAG = CodeUtils.getTag(VolleyApiClient.class);

    public RequestQueue mVolleyQueue = Volley.newRequestQueue(CFApp.getContext());

    @Override
    protected <T> void get(final String url, final Class<T> aClass, final Task<T>.TaskCompletionSource taskSource) {
        Log.d(TAG, "GET: " + url);

        GsonRequest<T> request = new GsonRequest<T>(url, aClass, null
                , new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // The hook runs on the thread Volley delivers responses on, which is the main
                // thread by default, and before setResult, so continuations receive the finished
                // object.
                if (response instanceof JSONDeserializable) ((JSONDeserializable) response).afterDeserialization();
                taskSource.setResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taskSource.setError(error);

            }
        });
        // The timeout is 15000 ms with up to 3 retries. A multiplier of 1.0 adds the current
        // timeout again on each retry, so attempts time out at 15, 30, 60 and 120 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 1.0f));
        mVolleyQueue.add(request);
    }

    @Override
    protected <T> void post(final String url, Object jsonObject, final Class<T> aClass, final Task<T>.TaskCompletionSource taskSource) {
        Log.v("Sending POST: " + url);

        PostGsonRequest<T> request = new PostGsonRequest<>(url, jsonObject, aClass, null
                , new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (response instanceof JSONDeserializable) ((JSONDeserializable) response).afterDeserialization();
                taskSource.setResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                taskSource.setError(error);

            }
        });

        // No retry policy is set here, so POST keeps the request's default policy.
        mVolleyQueue.add(request);
    }

    @Override
    public <T> Task<T> load(final String fileName, final Class<T> aClass) {
        Log.d(TAG, "LOAD: " + fileName);
        return Task.callInBackground(new Callable<T>() {
            @Override
            public T call() throws Exception {
                String payload = FileUtils.StrFromFileInAssets(fileName);
                // A null payload is treated as a missing asset, and the returned task faults with
                // FileNotFoundException.
                if (payload == null) throw new FileNotFoundException("File " + fileName + " not found in Assets");
                return GsonRequest.convertJsonString(payload, aClass);
            }
        });
    }
}

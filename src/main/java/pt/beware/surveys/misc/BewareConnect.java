package pt.beware.surveys.misc;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;

import pt.beware.surveys.utils.SurveysManager;

/**
 * The library's one HTTP client. A url without a scheme is a request to the survey server and
 * goes after the configured base URL; survey and send URLs come absolute from the list reply.
 */
public class BewareConnect {

    /**
     * One static client serves every request of the library.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(absoluteUrl(url), params, new Delivery(responseHandler));
    }

    private static String absoluteUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;
        return SurveysManager.getConfig().getBaseURL() + url;
    }

    /**
     * Hands the reply to the caller's handler, on the caller's thread as loopj does. loopj reaches
     * a handler only through a weak reference, so a handler that nothing else holds (the callers
     * pass anonymous ones) could be collected before its reply arrives: this one is held until
     * its request has finished.
     */
    private static class Delivery extends AsyncHttpResponseHandler {

        /**
         * Holds each in-flight Delivery strongly until its request finishes. Synchronized because
         * requests can be started from more than one thread.
         */
        private static final Set<Delivery> pending = Collections.synchronizedSet(new HashSet<Delivery>());

        private final AsyncHttpResponseHandler handler;

        Delivery(AsyncHttpResponseHandler handler) {
            this.handler = handler;
            // Added before the request is issued, so the hold covers the whole request.
            pending.add(this);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Only success and failure are passed on; the caller's onStart, onProgress and
            // onFinish are never called.
            handler.onSuccess(statusCode, headers, responseBody);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            handler.onFailure(statusCode, headers, responseBody, error);
        }

        @Override
        public void onFinish() {
            // loopj calls onFinish after onSuccess or onFailure, so the hold ends only once the
            // reply has been handed over.
            pending.remove(this);
        }
    }
}

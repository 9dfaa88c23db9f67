package pt.beware.bewaregameengine.lib.game;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;

/**
 * The game server's client: every request is a GET of the base URL followed by a "[k=v;...]"
 * request string.
 */
public class BewareClient {

    /**
     * One client is shared by every request of the app, so all calls go through the same loopj
     * connection settings.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * A raw "[...]" string is URL-encoded here, since brackets are not allowed in a URI's query;
     * a string that is already encoded (the prize claim) is sent as it is.
     */
    public static void get(String relativeUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String request = relativeUrl;
        if (request.startsWith("[")) {
            try {
                request = URLEncoder.encode(request, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java runtime must support, so this branch does not run
                // in practice; if it did, the raw string would be sent.
                e.printStackTrace();
            }
        }
        // The caller's handler is wrapped so that its callback still comes back on the calling
        // thread.
        client.get(getAbsoluteUrl(request), params, new Relay(responseHandler));
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        // Nothing is inserted between the base URL and the request, so any separator must already
        // be part of one of them.
        return GameConfig.getBaseURL() + relativeUrl;
    }

    /**
     * loopj reaches a handler on its caller's thread only through a weak reference, so a garbage
     * collection between the answer and its delivery loses the callback. The relay runs on the
     * request's thread, which holds it, and posts the answer to the caller's thread itself.
     */
    private static class Relay extends AsyncHttpResponseHandler {
        private final AsyncHttpResponseHandler target;
        private final Handler caller;

        Relay(AsyncHttpResponseHandler target) {
            this.target = target;
            // A thread without a looper gets its answers on the main thread instead.
            caller = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
            // Synchronous mode makes loopj call this relay directly on the request's thread, with
            // no weak reference in between.
            setUseSynchronousMode(true);
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final byte[] body) {
            caller.post(new Runnable() {
                @Override
                public void run() {
                    target.onSuccess(statusCode, headers, body);
                }
            });
        }

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final byte[] body, final Throwable error) {
            caller.post(new Runnable() {
                @Override
                public void run() {
                    target.onFailure(statusCode, headers, body, error);
                }
            });
        }
    }
}

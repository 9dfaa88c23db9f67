package pt.beware.bewaregameengine.lib.game;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The game server's client: every request is a GET of the base URL followed by a "[k=v;...]"
 * request string.
 */
public class BewareClient {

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
                e.printStackTrace();
            }
        }
        client.get(getAbsoluteUrl(request), params, responseHandler);
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        return GameConfig.getBaseURL() + relativeUrl;
    }
}

package pt.beware.surveys.misc;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import pt.beware.surveys.utils.SurveysManager;

/**
 * The library's one HTTP client. A url without a scheme is a request to the survey server and
 * goes after the configured base URL; survey and send URLs come absolute from the list reply.
 */
public class BewareConnect {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(absoluteUrl(url), params, responseHandler);
    }

    private static String absoluteUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;
        return SurveysManager.getConfig().getBaseURL() + url;
    }
}

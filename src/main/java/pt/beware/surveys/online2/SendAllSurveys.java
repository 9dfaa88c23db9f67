/*
 * Uploads each stored survey response on a background thread by sending a GET to the URL stored
 * with it. A reply with a non-null body deletes that stored response. When the constructor flag is
 * set, every successful reply, null body or not, posts SMSubmitMessage(true) on the default
 * EventBus. Failures are only logged, so the response stays stored for a later run.
 */
package pt.beware.surveys.online2;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.Header;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.messages.SMSubmitMessage;
import pt.beware.surveys.misc.BewareConnect;
import pt.beware.surveys.utils.Utils;

public class SendAllSurveys extends Thread {
    private static final String TAG = "beware." + SendAllSurveys.class;


    private boolean shouldNotify;

    public SendAllSurveys(boolean shouldNotify) {
        this.shouldNotify = shouldNotify;
    }

    @Override
    public void run() {
        final ArrayList<UrlResponse> urls = Data.getInstance().getURLResponses();
        // One request starts for each stored response, and the handlers run later. So run()
        // returns before any reply arrives, and one run can post several notifications, one per
        // successful reply.
        for (final UrlResponse r : urls) {
            BewareConnect.get(r.getUrl(), null, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e(TAG, "FAIL", throwable);
                }

                @Override
                public void onSuccess(int i, Header[] headers, String response) {
                    if(response == null) {
                        Utils.print("Survey NOT sent! response null");
                    }
                    else {
                        Utils.print("Survey sent! response: " + response);
                        r.delete();
                    }
                    if(shouldNotify)
                        EventBus.getDefault().post(new SMSubmitMessage(true));
                }
            });
        }
    }
}

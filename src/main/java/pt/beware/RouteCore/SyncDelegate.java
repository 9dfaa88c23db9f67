/*
 * Receives sync progress events of type SyncState from the default EventBus and turns each state
 * into a call to an empty hook method, so a subclass overrides only the hooks it needs. A subclass
 * is registered as a sticky subscriber when it is built, unless it passes false, and stays
 * subscribed until destroy() is called. onEventMainThread reads event.state, casts event.data to
 * the type that state carries and passes it on.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;

import de.greenrobot.event.EventBus;

import pt.beware.common.SyncState;

public abstract class SyncDelegate {

    protected final static String TAG = CodeUtils.getTag(SyncDelegate.class);

    public SyncDelegate() {
        this(true);
    }

    /**
     * Passing false lets a subclass finish its own setup before it calls register() itself; the
     * default constructor passes true.
     */
    public SyncDelegate(boolean register) {
        if (register) register();
    }

    protected void register() {
        // Sticky registration also delivers the most recent sticky SyncState at once, so a
        // delegate created partway through a sync learns the current state without waiting for the
        // next post.
        EventBus.getDefault().registerSticky(this);
    }

    public void destroy() {
        // Without this call the bus keeps a reference to the delegate and goes on invoking its
        // hooks.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. The payload in event.data is cast per state, so a poster that
     * sends the wrong type gets a ClassCastException here.
     */
    public void onEventMainThread(SyncState event) {
        // The switch has no default branch, so any state without a case here is ignored.
        switch (event.state) {
            case BEGIN:
                begin();
                break;

            // Contents
            case FETCHING_LIST:
                fetchingList();
                break;
            case LIST_FETCHED:
                listFetched();
                break;
            case FETCHING_ROUTE:
                fetchingRoute((Route)event.data);
                break;
            case ROUTE_FETCHED:
                routeFetched((Route)event.data);
                break;
            case FETCHING_ROADBOOK:
                fetchingRoadbook((Roadbook)event.data);
                break;
            case ROADBOOK_FETCHED:
                roadbookFetched((Roadbook)event.data);
                break;

            // Downloads
            case FILE_DOWNLOAD_START_WITH_COUNT:
                totalDownloadCount((Integer)event.data);
                break;
            case FILE_DOWNLOAD_WITH_QUEUE:
                // The Integer payload is unboxed for runningDownloads(int), so a null payload
                // throws NullPointerException here, while the Integer-typed hooks would simply
                // receive null.
                runningDownloads((Integer)event.data);
                break;
            case FILE_DOWNLOAD_END:
                downloadsFinished();
                break;
            case FILE_DOWNLOAD_CANCELED:
                downloadsCanceled();
                break;
            case FILE_DOWNLOAD_ERROR:
                downloadFailed((String)event.data);
                break;

            case END:
                end();
                break;

            case ERROR:
                error((String)event.data);
                break;
            case ROUTE_DATA:
                routeData((Integer)event.data);
                break;
            case COUNTER_CHANGED:
                counterChanged((Integer)event.data);
                break;
        }
    }

    // Begin / End Events

    public void begin() {}
    public void end() {}

    // Contents

    public void fetchingList() {}
    public void listFetched() {}
    public void fetchingRoute(Route r) {}
    public void routeFetched(Route r) {}
    public void fetchingRoadbook(Roadbook r) {}
    public void roadbookFetched(Roadbook r) {}


    // Downloads

    public void totalDownloadCount(Integer count) {}
    public void runningDownloads(int num) {}
    public void downloadsFinished() {}
    public void downloadFailed(String error) {}
    public void downloadsCanceled() {}

    // Other

    public void error(String errorMessage) {}
    public void routeData(Integer routeId) {}
    public void counterChanged(Integer num) {}


}

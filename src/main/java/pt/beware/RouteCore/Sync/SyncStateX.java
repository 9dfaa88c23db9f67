/*
 * Sync progress events posted on the default EventBus, each with a State and optional data. Static
 * helpers build and post one event per call. A shared atomic counter tracks sync work in progress.
 * Its transitions to and from zero post sticky BEGIN and END events, so late subscribers still
 * learn whether a sync is running.
 */
package pt.beware.RouteCore.Sync;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

class SyncStateX {

    @SuppressWarnings("unused")
    private static final String TAG  = CodeUtils.getTag(SyncStateX.class);

    @SuppressWarnings("unused")
    private static final String TAG2  = TAG + "/counter";

    public static enum State {
        BEGIN,
        FETCHING_LIST, LIST_FETCHED,
        FETCHING_ROUTE, ROUTE_FETCHED,
        FETCHING_ROADBOOK, ROADBOOK_FETCHED,
        FILE_DOWNLOAD_START_WITH_COUNT,
        FILE_DOWNLOAD_WITH_QUEUE,
        FILE_DOWNLOAD_END,
        FILE_DOWNLOAD_ERROR,
        END,
        ERROR,
        HAS_UPDATE,
        ROUTE_DATA,
        COUNTER_CHANGED,
    }

    /**
     * Gives, for example, "ERROR - timeout" with data, or just "END" without it.
     */
    @Override public String toString() {
        return state.toString() + (data != null ? " - " + data.toString() : "");
    }

    public SyncStateX(State state) {
        this.state = state;
        this.data = null;
    }

    private SyncStateX(State state, Object data) {
        this.state = state;
        this.data = data;
    }

    public final State state;
    public final Object data;

    public static void post(State state, Object data) {
        EventBus.getDefault().post(new SyncStateX(state, data));
    }

    /**
     * Sticky, so a subscriber that registers later still receives the latest HAS_UPDATE.
     */
    public static void postStickyHasUpdate() {
        EventBus.getDefault().postSticky(new SyncStateX(State.HAS_UPDATE));
    }

    public static void postFileDownloadsStart(Integer filesCount) {
        EventBus.getDefault().post(new SyncStateX(State.FILE_DOWNLOAD_START_WITH_COUNT, filesCount));
    }

    public static void postFileDownloadQueue(Integer queueCount) {
        EventBus.getDefault().post(new SyncStateX(State.FILE_DOWNLOAD_WITH_QUEUE, queueCount));
    }

    public static void postFileDownloadsEnd() {
        EventBus.getDefault().post(new SyncStateX(State.FILE_DOWNLOAD_END));
    }

    public static void postFileDownloadFailed(String fileUrl) {
        EventBus.getDefault().post(new SyncStateX(State.FILE_DOWNLOAD_ERROR, fileUrl));
    }

    public static void postError(String msg) {
        EventBus.getDefault().post(new SyncStateX(State.ERROR, msg));
    }

    public static void postRouteData(int remoteId) {
        EventBus.getDefault().post(new SyncStateX(State.ROUTE_DATA, remoteId));
    }

    /**
     * Shared by every caller on every thread; its value is the number of increments not yet
     * matched by decrements.
     */
    static AtomicInteger atomicCounter = new AtomicInteger();

    public static void syncIncrement(String s) {
        changeCounter(1, s);
    }

    public static void syncDecrement(String s) {
        changeCounter(-1, s);
    }

    /**
     * Sets the counter to zero without posting any event.
     */
    public static void resetCounter() {
        atomicCounter.set(0);
    }

    /**
     * From 0, an increment gives 1, so old is 0 and a sticky BEGIN is posted. From 2, a decrement
     * gives 1 and posts COUNTER_CHANGED with 1. From 1, a decrement gives 0 and posts a sticky
     * END. Because zero is checked first, going from -1 to 0 posts END, not BEGIN.
     */
    private static void changeCounter(int i, @Nullable String s) {
        // Only logs a warning; the counter still drops below zero.
        if (atomicCounter.get() == 0 && i < 0) Log.w(TAG, "DECREMENTING COUNTER TO BELOW ZERO. FIX YOUR CALLS!");

        int newCount = atomicCounter.addAndGet(i);
        // The old value is derived from the single atomic result, not read separately, so old and
        // new stay consistent when several threads change the counter at once.
        int oldCount = newCount - i;
        Log.i(TAG, String.format(" -> counter %d > %d %s %s", oldCount, newCount, i > 0 ? "+" : "-", s == null ? "" : s));
        if (newCount == 0) {
            EventBus.getDefault().postSticky(new SyncStateX(State.END));
        } else if (oldCount == 0 && i > 0) {
            EventBus.getDefault().postSticky(new SyncStateX(State.BEGIN));
        } else {
            EventBus.getDefault().post(new SyncStateX(State.COUNTER_CHANGED, newCount));
        }
    }
}

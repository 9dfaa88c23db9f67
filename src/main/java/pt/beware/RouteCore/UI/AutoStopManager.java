/*
 * Runs one shared inactivity timer that fires a callback when no stop has been entered within a
 * set interval. setup stores the callback, subscribes to positioning events and arms the timer,
 * and each entered stop rearms it. On expiry the manager unsubscribes and clears the timer before
 * running the callback.
 */
package pt.beware.RouteCore.UI;

import android.location.Location;
import android.os.Handler;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;

public class AutoStopManager implements RoutePositioningListener {
    private static final String TAG = CodeUtils.getTag(AutoStopManager.class);

    private Runnable onTimeout;
    /**
     * Cancel runs first, so a callback that calls setup again starts from a cleared timer and a
     * new subscription.
     */
    private Runnable onTimeoutInternal = new Runnable() {
        @Override
        public void run() {
            cancel();
            if (onTimeout != null) onTimeout.run();
        }
    };

    /**
     * Built with no explicit Looper, so it posts to the looper of the thread that first calls
     * get().
     */
    Handler autoStopHandler = new Handler();

    /**
     * Static and starts at -1, so resetTimer posts nothing until changeInterval sets a positive
     * value.
     */
    static int intervalMillis = -1;

    static AutoStopManager instance = null;

    private AutoStopManager() {}

    public static AutoStopManager get() {
        if (instance == null) {
            instance = new AutoStopManager();
        }

        return instance;
    }

    public void setup(Runnable onTimeout) {
        this.onTimeout = onTimeout;

        RoutePositioning.getOrFail().addListener(this);

        resetTimer();
    }

    // ================================================================================
    // region Listener

    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onEnteringStop(RoutePoint stop) { resetTimer();}

    @Override
    public void onExitingStop(RoutePoint stop) {}

    @Override
    public void onEnteringPoint(Point point) {}

    @Override
    public void onExitingPoint(RoutePoint point) {}

    @Override
    public void onSection(final RoutePoint stopBefore, final RoutePoint stopAfter, double percentage) {}

    // endregion
    // ================================================================================

    public void changeInterval(int minutes){
        // For example, 5 minutes gives 300000 ms, while 0 or a negative count leaves resetTimer
        // only clearing the pending timeout.
        intervalMillis = minutes*60*1000;
        resetTimer();
    }

    public void cancel() {
        Log.i(TAG, "cancel");
        RoutePositioning.removeListener(this);
        autoStopHandler.removeCallbacksAndMessages(null);
    }

    private void resetTimer() {

        // Clearing first keeps at most one timeout queued.
        autoStopHandler.removeCallbacksAndMessages(null);

        if (intervalMillis > 0) {
            autoStopHandler.postDelayed(onTimeoutInternal, intervalMillis);
        }
    }
}

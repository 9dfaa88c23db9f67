/*
 * Plays the first audio file attached to each stop or point the user enters on the current route.
 * The player is a lazily created singleton; Listen subscribes a helper to EventBus, and every
 * NewRoutePositioningEvent posted when a route starts attaches the singleton as a listener of the
 * new RoutePositioning. Entering a stop or point queues its audio through the inherited queueFile,
 * and the other callbacks do nothing.
 */
package pt.beware.RouteCore.UI;

import android.location.Location;

import com.renleren.common.utils.AudioPlayer;

import de.greenrobot.event.EventBus;

import java.io.File;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;

/**
 * Tocador de áudio para paragens
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class MySightAudioPlayer extends AudioPlayer implements RoutePositioningListener {

    static MySightAudioPlayer instance = null;

    /**
     * Multimedia category key looked up for both stops and points.
     */
    public static final String AUDIO = "audios";

    /**
     * Guards Listen so repeated calls subscribe only one helper.
     */
    private static boolean registered = false;

    /** Inicia o "ouvir" do RoutePositioning */
    public static void Listen() {
        if (!registered) {
            registered = true;
            EventBus.getDefault().register(new ListenForNewRoutePositions());
        }
    }

    public static MySightAudioPlayer get() {
        if (instance == null) instance = new MySightAudioPlayer();
        return instance;
    }

    private MySightAudioPlayer() {
    }

    @Override public void onLocationChanged(Location l) {
    }

    @Override public void onEnteringStop(RoutePoint stop) {
        // A stop with no file in the audio category plays nothing.
        File firstFile = stop.getMultimedia().getFirstFile(AUDIO);
        if (firstFile != null) queueFile(firstFile);
    }

    @Override public void onExitingStop(RoutePoint stop) {
    }

    @Override public void onEnteringPoint(Point p) {
        File firstFile = p.getMultimedia().getFirstFile(AUDIO);
        if (firstFile != null) queueFile(firstFile);
    }

    @Override public void onExitingPoint(RoutePoint lastPoint) {
    }

    @Override public void onSection(RoutePoint pointBefore, RoutePoint pointAfter, double percent) {
    }

    //region Listen For Position
    @SuppressWarnings("unused")
    static class ListenForNewRoutePositions {
        public ListenForNewRoutePositions() {
        }

        // must be same class as NewRoutePositioningEvent
        @SuppressWarnings("UnusedDeclaration")
        public void onEvent(MySightLocationManager.NewRoutePositioningEvent event) {
            // The event is posted right after RoutePositioning.initWithRoute, so the new instance
            // exists when this runs and each new route gets the player attached.
            RoutePositioning.getOrFail().addListener(MySightAudioPlayer.get());
        }
    }
    //endregion
}

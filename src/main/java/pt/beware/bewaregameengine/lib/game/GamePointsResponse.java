package pt.beware.bewaregameengine.lib.game;

import java.util.ArrayList;

/**
 * The server's answer to the places request.
 */
public class GamePointsResponse {

    private ArrayList<GamePoint> points;

    public ArrayList<GamePoint> getPoints() {
        // Null when the answer has no "points" key; check before iterating.
        return points;
    }
}

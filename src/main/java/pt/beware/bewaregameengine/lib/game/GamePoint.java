package pt.beware.bewaregameengine.lib.game;

/**
 * A place of the game; its id is what registerPoint reports when the place is found.
 */
public class GamePoint {

    /**
     * Filled only by Gson from the server's answer; no setters exist, so values stay as sent.
     */
    private int id;
    private double latitude;
    private double longitude;

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

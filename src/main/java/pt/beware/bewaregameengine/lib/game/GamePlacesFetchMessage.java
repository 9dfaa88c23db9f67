package pt.beware.bewaregameengine.lib.game;

/**
 * Class that represents a fetch point message.<br>
 * <br>
 * This class groups in the same object the response from
 * a fetch point request.
 */
public class GamePlacesFetchMessage {

    /**
     * Boolean to represent the success of the fetch point request.<br>
     * <br>
     * If this value is true, it's expected that the distance
     * from the user to the point is valid. The distance is only
     * valid if the fetch request is successful.
     */
    private boolean success;

    /**
     * Distance of user to point.<br>
     * <br>
     * This value is only valid when the success of the request is
     * true.
     */
    private double distance;


    /**
     * Constructs an empty message
     */
    public GamePlacesFetchMessage() {
    }

    /**
     * Constructs a message with the success of the request.
     *
     * @param success Boolean indicating the success of the request
     */
    public GamePlacesFetchMessage(final boolean success) {
        // Only the success flag is set here, so the distance keeps its default of 0.0, which is
        // not a measured distance.
        this.setSuccess(success);
    }

    /**
     * Constructs a message with the success of the request and the
     * distance of the user to the point.
     *
     * @param success  Boolean indicating the success of the request
     * @param distance Distance of the user to the point
     */
    public GamePlacesFetchMessage(final boolean success, final double distance) {
        // Set the success flag first so that the pair reads as one response; the distance only
        // means something when success is true.
        this.setSuccess(success);
        this.setDistance(distance);
    }

    /**
     * Indicates the success of the message.<br>
     * <br>
     * The success is true if the request to load the point is
     * successful.
     *
     * @return Boolean indicating the success of the request
     */
    public boolean isSuccess() {
        // Callers should check this before reading the distance, because a failed or empty message
        // still reports 0.0.
        return success;
    }

    /**
     * Sets the success of the message.<br>
     * <br>
     * The success is true if the request to load the point is
     * successful.
     *
     * @param success Boolean indicating the success of the request
     */
    public void setSuccess(final boolean success) {
        this.success = success;
    }

    /**
     * The distance of the user to the point.<br>
     * <br>
     * If the request was successful, this value is the distance
     * of the user's current location to the point that was
     * loaded from the request.
     *
     * @return Distance of user to point
     */
    public double getDistance() {
        return distance;
    }

    /**
     * The distance of the user to the point.<br>
     * <br>
     * If the request was successful, this value is the distance
     * of the user's current location to the point that was
     * loaded from the request.
     *
     * @param distance Distance of user to point
     */
    public void setDistance(final double distance) {
        // No range check is made here, so a negative or NaN distance is stored exactly as given.
        this.distance = distance;
    }
}

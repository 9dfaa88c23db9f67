package pt.beware.bewaregameengine.lib.game;

/**
 * Class that represents a point register message.<br>
 * <br>
 * This class groups in the same object the response from
 * a point register request.
 */
public class PointRegistrationMessage {

    /**
     * Boolean to represent the success of the point register request.<br>
     * <br>
     * The prize won object should only appear when the success
     * of the register is true.
     */
    private boolean success;

    /**
     * Prize won by the user.
     */
    private Prize prize;

    /**
     * ID of the registered point.
     */
    private String pointID;


    /**
     * This has no accessor documentation; it is false unless the two-argument constructor or the
     * setter sets it.
     */
    private boolean shouldIgnore;

    /**
     * Constructs an empty message
     */
    public PointRegistrationMessage() {
    }

    /**
     * Constructs a message with the success of the request, the
     * prize won by the user and the point ID.
     *
     * @param success Boolean indicating the success of the request
     * @param prize   Prize won by the user
     * @param pointID ID of the registered point
     */
    public PointRegistrationMessage(final boolean success, final Prize prize, final String pointID) {
        // Fields are assigned directly, and shouldIgnore is always false for a full registration.
        this.success = success;
        this.prize = prize;
        this.pointID = pointID;
        this.shouldIgnore = false;
    }

    /**
     * This leaves the prize and pointID as null, so only the success and ignore flags carry
     * meaning.
     */
    public PointRegistrationMessage(final boolean success, final boolean shouldIgnore) {
        this.setSuccess(success);
        this.shouldIgnore = shouldIgnore;
    }

    /**
     * Indicates the success of the message.<br>
     * <br>
     * The success is true if the request to register the point is
     * successful.
     *
     * @return Boolean indicating the success of the request
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Sets the success of the message.<br>
     * <br>
     * The success is true if the request to register the point is
     * successful.
     *
     * @param success Boolean indicating the success of the request
     */
    public void setSuccess(final boolean success) {
        this.success = success;
    }

    /**
     * Prize won by the user.
     *
     * @return Prize won by the user
     */
    public Prize getPrize() {
        // This may be null when success is false or when the two-flag constructor was used.
        return prize;
    }

    /**
     * Prize won by the user.
     *
     * @param prize Prize won by the user
     */
    public void setPrize(final Prize prize) {
        this.prize = prize;
    }

    public String getPointID() {
        return pointID;
    }

    public void setPointID(final String pointID) {
        this.pointID = pointID;
    }

    public boolean isShouldIgnore() {
        return shouldIgnore;
    }

    public void setShouldIgnore(final boolean shouldIgnore) {
        this.shouldIgnore = shouldIgnore;
    }
}

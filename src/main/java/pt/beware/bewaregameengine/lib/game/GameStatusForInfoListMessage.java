package pt.beware.bewaregameengine.lib.game;

/**
 * Class that represents a game status message
 * for obtaining the information of the game in
 * the info list fragment.
 */
public class GameStatusForInfoListMessage {

    /**
     * Boolean indicating the success (true) or not
     * of the game status request.
     */
    private boolean success;

    /**
     * The game status for the info list.
     */
    private GameStatus status;


    /**
     * Constructs an empty message
     */
    public GameStatusForInfoListMessage() {
    }

    /**
     * Constructs a message with the success of the request.
     *
     * @param success Boolean indicating the success of the request
     */
    public GameStatusForInfoListMessage(final boolean success) {
        // The status stays null with this constructor, so readers must check success before using
        // the status.
        this.setSuccess(success);
    }

    /**
     * Constructs a message with the success of the request and the
     * game status for the info list.
     *
     * @param success  Boolean indicating the success of the request
     * @param status Game status for the info list.
     */
    public GameStatusForInfoListMessage(final boolean success, final GameStatus status) {
        // A successful message may still carry a null status if null is passed here.
        this.setSuccess(success);
        this.setStatus(status);
    }

    /**
     * Indicates the success of the message.<br>
     * <br>
     * The success is true if the game status request is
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
     * The success is true if the game status request is
     * successful.
     *
     * @param success Boolean indicating the success of the request
     */
    public void setSuccess(final boolean success) {
        this.success = success;
    }

    /**
     * The game status for the info list.
     *
     * @return Game status for the info list.
     */
    public GameStatus getStatus() {
        // This may be null when the message came from the empty or success-only constructor.
        return status;
    }

    /**
     * The game status for the info list.
     *
     * @param status Game status for the info list.
     */
    public void setStatus(final GameStatus status) {
        this.status = status;
    }
}

package pt.beware.bewaregameengine.lib.game;

/**
 * Class that represents a game status message.
 */
public class GameStatusMessage {

    /**
     * Boolean indicating the success (true) or not
     * of the game status request.
     */
    private boolean success;

    /**
     * The game status.
     */
    private GameStatus status;


    /**
     * Constructs an empty message
     */
    public GameStatusMessage() {
    }

    /**
     * Constructs a message with the success of the request.
     *
     * @param success Boolean indicating the success of the request
     */
    public GameStatusMessage(final boolean success) {
        // This leaves the status null and is used for results that carry no payload, such as
        // failures.
        this.setSuccess(success);
    }

    /**
     * Constructs a message with the success of the request and the
     * game status.
     *
     * @param success  Boolean indicating the success of the request
     * @param status Game status.
     */
    public GameStatusMessage(final boolean success, final GameStatus status) {
        // Success and status are stored independently, and nothing checks that a successful
        // message has a status.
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
     * The game status.
     *
     * @return Game status.
     */
    public GameStatus getStatus() {
        // Check this for null even when isSuccess is true, because the constructor does not
        // enforce a status.
        return status;
    }

    /**
     * The game status.
     *
     * @param status Game status.
     */
    public void setStatus(final GameStatus status) {
        this.status = status;
    }
}

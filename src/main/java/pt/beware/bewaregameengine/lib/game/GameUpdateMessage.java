package pt.beware.bewaregameengine.lib.game;

/**
 * Class that represents a game update message.
 */
public class GameUpdateMessage {

    /**
     * Success of the game update.
     * <br>
     * If the success is true, the game update
     * request was successful.
     */
    private boolean success;

    /**
     * Boolean indicating if this update was the
     * end of the game. If end of game is true,
     * the application should indicate to the user
     * that the game ended.
     */
    private boolean endOfGame;


    /**
     * Constructs an empty message
     */
    public GameUpdateMessage() {
    }

    /**
     * Constructs a message with the success of the update
     * and the end of game value.
     *
     * @param success Boolean indicating the success of the game update
     * @param endOfGame Boolean indicating the end of game
     */
    public GameUpdateMessage(final boolean success, final boolean endOfGame) {
        // Both flags are independent, so endOfGame may be true even when success is false; callers
        // decide which to trust.
        this.setSuccess(success);
        this.setEndOfGame(endOfGame);
    }


    /**
     * Indicates the success of the update message.<br>
     * <br>
     * The success is true if the update request is successful.
     *
     * @return Boolean indicating the success of the update
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Sets the success of the update message.<br>
     * <br>
     * The success is true if the update request is successful.
     *
     * @param success Boolean indicating the success of the update
     */
    public void setSuccess(final boolean success) {
        this.success = success;
    }

    /**
     * Indicates if the game ended or not.
     *
     * @return Boolean indicating the end of game
     */
    public boolean isEndOfGame() {
        // This is false by default when the empty constructor is used.
        return endOfGame;
    }

    /**
     * Sets if the game ended or not.
     *
     * @param endOfGame Boolean indicating the end of game
     */
    public void setEndOfGame(final boolean endOfGame) {
        this.endOfGame = endOfGame;
    }
}

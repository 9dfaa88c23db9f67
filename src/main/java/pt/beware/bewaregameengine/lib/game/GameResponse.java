package pt.beware.bewaregameengine.lib.game;

/**
 * The server's answer to the published-game request; the game is null when none is published.
 */
public class GameResponse {

    /**
     * Gson leaves this null whether "game" is absent or null.
     */
    private Game game;

    public Game getGame() {
        return game;
    }
}

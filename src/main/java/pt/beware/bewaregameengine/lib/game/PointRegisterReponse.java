package pt.beware.bewaregameengine.lib.game;

/**
 * The server's answer to a found point; the prize is null when the point gave none.
 */
public class PointRegisterReponse {

    /**
     * Gson leaves this null whether "prize" is absent or null.
     */
    private Prize prize;

    public Prize getPrize() {
        return prize;
    }
}

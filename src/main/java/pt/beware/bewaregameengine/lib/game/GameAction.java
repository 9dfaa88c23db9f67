package pt.beware.bewaregameengine.lib.game;

/**
 * An extra-credit action the server offers: its code and the credits it gives.
 */
public class GameAction {

    /**
     * Filled only by Gson from the server's answer; there are no setters.
     */
    private String refCode;
    private int nCredits;

    public String getRefCode() {
        return refCode;
    }

    public int getnCredits() {
        return nCredits;
    }
}

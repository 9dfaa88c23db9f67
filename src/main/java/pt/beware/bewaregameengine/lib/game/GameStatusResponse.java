/*
 * Pairs a GameStatus, read through getResults, with a credit count; both keep their defaults (null
 * and zero) until set.
 */
package pt.beware.bewaregameengine.lib.game;

public class GameStatusResponse {
    private int nCredits;
    private GameStatus results;

    public GameStatusResponse() {
    }

    public GameStatus getResults() {
        return results;
    }

    public void setResults(GameStatus results) {
        this.results = results;
    }

    public int getNcredits() {
        return nCredits;
    }

    public void setNcredits(int ncredits) {
        this.nCredits = ncredits;
    }
}

package pt.beware.bewaregameengine.lib.game;

/**
 * How many of one prize the game has and how many were already won, from the game status.
 */
public class PrizeResult {

    /**
     * Filled only by Gson from the status answer; counts absent from it stay 0.
     */
    private int id;
    private int numberOfPrizes;
    private int numberOfPrizesDiscovered;

    public int getId() {
        return id;
    }

    public int getNumberOfPrizes() {
        return numberOfPrizes;
    }

    public int getNumberOfPrizesDiscovered() {
        return numberOfPrizesDiscovered;
    }
}

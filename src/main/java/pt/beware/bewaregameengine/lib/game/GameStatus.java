/*
 * Holds a game's version, its total point count, how many of those points have been discovered,
 * and a list of PrizeResult entries. GameStatusResponse carries one as its results, and
 * GameStatusMessage and GameStatusForInfoListMessage pair one with a success flag.
 */
package pt.beware.bewaregameengine.lib.game;

import java.util.ArrayList;

/**
 * The main game status, returned by the service
 *
 */
public class GameStatus {
    private int gameVersion;
    private int numberOfPoints;
    private int numberOfPointsDiscovered;
    /**
     * Null until setPrizeResults is called. The setter keeps the given list itself, so later
     * changes made through either reference are seen by both.
     */
    private ArrayList<PrizeResult> prizeResults;

    public GameStatus() {
    }

    public int getGameVersion() {
        return gameVersion;
    }

    public void setGameVersion(int gameVersion) {
        this.gameVersion = gameVersion;
    }

    public int getNumberOfPoints() {
        return numberOfPoints;
    }

    public void setNumberOfPoints(int numberOfPoints) {
        this.numberOfPoints = numberOfPoints;
    }

    public int getNumberOfPointsDiscovered() {
        return numberOfPointsDiscovered;
    }

    public void setNumberOfPointsDiscovered(int numberOfPointsDiscovered) {
        this.numberOfPointsDiscovered = numberOfPointsDiscovered;
    }

    public ArrayList<PrizeResult> getPrizeResults() {
        return prizeResults;
    }

    public void setPrizeResults(ArrayList<PrizeResult> prizeResults) {
        this.prizeResults = prizeResults;
    }
}

/*
 * Holds a user's id, credit count, a count of action credits won (starting at zero), and an
 * ExtraCreditsActions object that is created on first read.
 */
package pt.beware.bewaregameengine.lib.game;

/**
 * A game user with its credits and extra credit actions.
 */
public class GameUser {

    private int id;
    private int numberCredits;
    private int numberActionCreditsWon;
    private ExtraCreditsActions actions;

    public GameUser(final int id, final int nCredits) {
        this.setId(id);
        this.setNumberCredits(nCredits);
        // This restates the int default of zero, so a new user has won no action credits whatever
        // nCredits is.
        this.setNumberActionCreditsWon(0);
    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public int getNumberCredits() {
        return numberCredits;
    }

    public void setNumberCredits(final int numberCredits) {
        this.numberCredits = numberCredits;
    }

    public int getNumberActionCreditsWon() {
        return numberActionCreditsWon;
    }

    public void setNumberActionCreditsWon(final int numberActionCreditsWon) {
        this.numberActionCreditsWon = numberActionCreditsWon;
    }

    public ExtraCreditsActions getActions() {
        // Lazy creation means getActions never returns null, even right after setActions(null);
        // the next read builds a fresh default object.
        if (actions == null) {
            actions = new ExtraCreditsActions();
        }
        return actions;
    }

    public void setActions(final ExtraCreditsActions actions) {
        this.actions = actions;
    }

    /**
     * Flips each of the four action flags on one shared actions object. Calling it twice restores
     * the original values, for example LIKE true becomes false and then true again.
     */
    public void invertActions() {
        getActions().setLIKE(!getActions().isLIKE());
        getActions().setSHARE(!getActions().isSHARE());
        getActions().setMYRNETICKET(!getActions().isMYRNETICKET());
        getActions().setRFLEX(!getActions().isRFLEX());
    }
}

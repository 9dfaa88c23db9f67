/*
 * Wraps a GameUser together with a separate ExtraCreditsActions. Unlike GameUser.getActions, this
 * getActions returns null until setActions is called.
 */
package pt.beware.bewaregameengine.lib.game;

public class UserResponse {

    private GameUser user;
    private ExtraCreditsActions actions;

    public UserResponse() {
    }

    public UserResponse(final GameUser user) {
        this.setUser(user);
    }

    public GameUser getUser() {
        return user;
    }

    public void setUser(final GameUser user) {
        this.user = user;
    }

    public ExtraCreditsActions getActions() {
        return actions;
    }

    public void setActions(final ExtraCreditsActions actions) {
        this.actions = actions;
    }
}

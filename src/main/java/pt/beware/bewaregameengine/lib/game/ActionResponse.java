/*
 * Carries the GameUser attached to an action's result, through a plain getter and setter.
 */
package pt.beware.bewaregameengine.lib.game;

public class ActionResponse {

	private GameUser user;

	public GameUser getUser() {
		return user;
	}

	public void setUser(GameUser user) {
		this.user = user;
	}
	
	
	
}

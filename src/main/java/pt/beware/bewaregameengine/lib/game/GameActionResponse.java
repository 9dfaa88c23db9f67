/*
 * Looks up how many credits each extra action grants, using a list of GameAction entries. Each
 * getter scans the list in order and returns nCredits from the first entry whose refCode equals
 * its fixed code. It returns -1 when no entry matches, so callers must treat -1 as "not offered"
 * rather than as a credit count.
 */
package pt.beware.bewaregameengine.lib.game;

import java.util.ArrayList;

public class GameActionResponse {

	private ArrayList<GameAction> actions;

	public int getLikeCredits() {
		for (GameAction action : actions) {
			if (action.getRefCode().equals("LIKE"))
				return action.getnCredits();
		}

		return -1;
	}

	public int getShareCredits() {
		for (GameAction action : actions) {
			if (action.getRefCode().equals("SHARE"))
				return action.getnCredits();
		}

		return -1;
	}

	public int getRFLEXCredits() {
		for (GameAction action : actions) {
			if (action.getRefCode().equals("RFLEX"))
				return action.getnCredits();
		}

		return -1;
	}

	public int getDigitalTicketCredits() {
		for (GameAction action : actions) {
			if (action.getRefCode().equals("MYRNETICKET"))
				return action.getnCredits();
		}

		return -1;
	}

}

/*
 * Holds four boolean flags, all false until set, named after the same reference codes (LIKE,
 * SHARE, RFLEX, MYRNETICKET) that GameActionResponse matches when looking up credit amounts; each
 * flag has its own getter and setter.
 */
package pt.beware.bewaregameengine.lib.game;

public class ExtraCreditsActions {
	
	private boolean LIKE = false;
	private boolean SHARE = false;
	private boolean RFLEX = false;
	private boolean MYRNETICKET = false;

	public boolean isLIKE() {
		return LIKE;
	}

	public void setLIKE(boolean lIKE) {
		LIKE = lIKE;
	}

	public boolean isSHARE() {
		return SHARE;
	}

	public void setSHARE(boolean sHARE) {
		SHARE = sHARE;
	}

	public boolean isRFLEX() {
		return RFLEX;
	}

	public void setRFLEX(boolean rFLEX) {
		RFLEX = rFLEX;
	}

	public boolean isMYRNETICKET() {
		return MYRNETICKET;
	}

	public void setMYRNETICKET(boolean mYRNETICKET) {
		MYRNETICKET = mYRNETICKET;
	}
	
	
}

/*
 * Carries a BaseMessage success flag and an internal id, which stays 0 unless the two-argument
 * constructor or the setter assigns it.
 */
package pt.beware.surveys.messages;

public class SMFetchSurvey extends BaseMessage {

	private int internalID;

	public SMFetchSurvey() {
	}

	public SMFetchSurvey(boolean success) {
		super(success);
	}

	public SMFetchSurvey(boolean success, int id) {
		super(success);
		setInternalID(id);
	}

	public int getInternalID() {
		return internalID;
	}

	public void setInternalID(int internalID) {
		this.internalID = internalID;
	}

}

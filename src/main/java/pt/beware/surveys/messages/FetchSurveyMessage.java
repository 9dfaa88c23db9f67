/*
 * Carries a BaseMessage success flag plus one survey's internal id, which stays 0 unless the
 * two-argument constructor or the setter sets it.
 */
package pt.beware.surveys.messages;

public class FetchSurveyMessage extends BaseMessage {

	private int surveyInternalID;

	public FetchSurveyMessage() {
	}

	public FetchSurveyMessage(boolean success) {
		super(success);
	}

	public FetchSurveyMessage(boolean success, int id) {
		super(success);
		this.setSurveyInternalID(id);
	}

	public int getSurveyInternalID() {
		return surveyInternalID;
	}

	public void setSurveyInternalID(int surveyInternalID) {
		this.surveyInternalID = surveyInternalID;
	}

}

/*
 * Carries a BaseMessage success flag and the id of a generated survey.
 */
package pt.beware.surveys.messages;

public class GenerateSurveyMessage extends BaseMessage {

	/**
	 * -1 means no survey id has been set.
	 */
	private int surveyID = -1;

	public GenerateSurveyMessage() {
	}
	
	public GenerateSurveyMessage(boolean success) {
		super(success);
	}

	public GenerateSurveyMessage(boolean success, int id) {
		super(success);
		setSurveyID(id);
	}

	public int getSurveyID() {
		return surveyID;
	}

	public void setSurveyID(int surveyID) {
		this.surveyID = surveyID;
	}

}

/*
 * Carries a BaseMessage success flag together with a SurveyList.
 */
package pt.beware.surveys.messages;

import pt.beware.surveys.domain.SurveyList;

public class SurveysListMessage extends BaseMessage {

	private SurveyList list;
	
	public SurveysListMessage() {
		
	}
	
	/**
	 * Sets success through the setter, so BaseMessage's no-argument constructor runs first.
	 */
	public SurveysListMessage(boolean success, SurveyList list) {
		this.setSuccess(success);
		this.setList(list);
	}

	public SurveyList getList() {
		return list;
	}

	public void setList(SurveyList list) {
		this.list = list;
	}

}

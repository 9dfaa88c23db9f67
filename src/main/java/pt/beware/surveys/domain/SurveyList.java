/*
 * Wraps a list of survey items; the field stays null until setSurveys assigns one.
 */
package pt.beware.surveys.domain;

import java.util.ArrayList;

public class SurveyList {

	private ArrayList<SurveyItem> surveys;

	public SurveyList()
	{
	}
	
	public ArrayList<SurveyItem> getSurveys() {
		return surveys;
	}

	public void setSurveys(ArrayList<SurveyItem> surveys) {
		this.surveys = surveys;
	}

}

/*
 * Holds the survey list that Gson decodes from the list reply; surveys stays null when the reply
 * has no such field.
 */
package pt.beware.surveys.online2;

import java.util.ArrayList;

import pt.beware.surveys.domain.SurveyItem;

public class SurveyListResponse {

    private ArrayList<SurveyItem> surveys;

    public ArrayList<SurveyItem> getSurveys() {
        return surveys;
    }

    public void setSurveys(ArrayList<SurveyItem> surveys) {
        this.surveys = surveys;
    }
}

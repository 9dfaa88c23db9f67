/*
 * Lazily created, unsynchronized singleton holding one Survey, which stays null until setSurvey is
 * called.
 */
package pt.beware.surveys.utils;

import pt.beware.surveys.domain.Survey;

public class SharedObjects {
    private static SharedObjects instance;

    public static SharedObjects getInstance() {
        if(instance == null)
            instance = new SharedObjects();
        return instance;
    }

    private Survey survey;

    public void setSurvey(Survey s) { survey = s; }
    public Survey getSurvey() { return survey; }
}

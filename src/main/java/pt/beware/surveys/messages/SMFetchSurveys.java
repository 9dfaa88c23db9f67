/*
 * Carries only the BaseMessage success flag and adds no fields of its own.
 */
package pt.beware.surveys.messages;

public class SMFetchSurveys extends BaseMessage {

	public SMFetchSurveys()
	{
		
	}
	
	public SMFetchSurveys(boolean success) {
		super(success);
	}

}

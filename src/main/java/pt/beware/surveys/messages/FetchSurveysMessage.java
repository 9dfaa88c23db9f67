/*
 * Carries only the BaseMessage success flag, with no survey data attached.
 */
package pt.beware.surveys.messages;

public class FetchSurveysMessage extends BaseMessage {

	public FetchSurveysMessage()
	{
		
	}
	
	public FetchSurveysMessage(boolean success) {
		super(success);
	}

}

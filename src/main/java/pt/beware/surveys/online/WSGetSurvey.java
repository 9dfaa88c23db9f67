/*
 * Fetches one full survey over HTTP and reports the outcome on the EventBus. setURL fills the URL
 * placeholders, attaches a SurveyParser and prepares the GET request through WSBase.initParser, so
 * it must run before start(). run() then executes the request, lets the parser fill currentSurvey,
 * and posts a FetchSurveyMessage carrying success and the survey's internal id.
 */
package pt.beware.surveys.online;

import de.greenrobot.event.EventBus;

import pt.beware.surveys.messages.FetchSurveyMessage;
import pt.beware.surveys.utils.SurveysManager;
import pt.beware.surveys.utils.Utils;

public class WSGetSurvey extends WSBase {
	private String survey_url;

	
	/**
	 * Defines URL for requesting a full survey
	 * 
	 */
	public void setURL(String url,String sendURL, int surveyItemID){
		String customURL = url;
		
		String asset = SurveysManager.getConfig().getIDAsset();
		String date = SurveysManager.getConfig().getDate();
		String language = SurveysManager.getConfig().getLanguage();
		String appversion = SurveysManager.getConfig().getAppVersion();

		// Each placeholder is a literal replacement, and one missing from the template leaves the
		// URL unchanged; only the language value is lowercased.
		customURL = customURL.replace("[@ida]", asset);
		customURL = customURL.replace("[@dat]", date);
		customURL = customURL.replace("[@lan]", language.toLowerCase());
		customURL = customURL.replace("[@apv]", appversion);

		
		survey_url = customURL;
		Utils.print(survey_url);
		
		// The parser receives the unfilled template URL, not survey_url, along with the send URL
		// and survey item id.
		setParser(new SurveyParser());
		
		((SurveyParser)getParser()).setUrls(url,  sendURL, surveyItemID);
		
		
		initParser(survey_url);
	}
	

	@Override
	public void run() {
		try {
			executeRequest();					
		} catch (Exception e) {
			e.printStackTrace();
			
			EventBus.getDefault().post(new FetchSurveyMessage(false));
			
			return;
		}
	
		// A response that held no survey leaves currentSurvey null and is reported as a failure.
		SurveyParser parser = (SurveyParser)getParser();
		EventBus.getDefault().post(parser.currentSurvey == null ? new FetchSurveyMessage(false)
				: new FetchSurveyMessage(true, parser.currentSurvey.internal_id));
	}
}

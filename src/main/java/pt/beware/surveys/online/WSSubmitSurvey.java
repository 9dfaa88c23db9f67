/*
 * Submits a completed survey's answers inside a GET URL and records the outcome locally. The
 * constructor stores the survey and config, setURL builds the URL and a ResponseParser, and
 * start() then runs run(). When the parsed response reports a result, the survey item is marked
 * completed, the local survey is deleted and a SyncSurveys thread starts. Otherwise, or on any
 * exception, saveAndStore keeps the survey for a later attempt, and a SubmitMessage reports the
 * outcome.
 */
package pt.beware.surveys.online;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.xml.sax.InputSource;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.messages.SubmitMessage;
import pt.beware.surveys.utils.Utils;

public class WSSubmitSurvey extends WSBase {

	/* Filled in on setURL */
	private String url;
	private SurveyConfig config;
	private Survey survey;

	/**
	 * Must be called after the constructor, since it reads config and survey, and before start().
	 */
	public void setURL(String newurl) {
		url = newurl;
		String IDAsset = config.getIDAsset();
		String date = config.getDate();
		String appversion = config.getAppVersion();
		String idvalidation = config.getIDValidation();
		String idcustomer = config.getIDCustomer();
		String idtype = config.getIDType();
		String idsurvey = String.valueOf(survey.getSurveyID());
		String language = config.getLanguage();
		String mac_address = config.getMacAddress();

		Calendar c = Calendar.getInstance();

		// Non-letter characters in the pattern are copied as is, so the date and time are joined
		// by %20, an encoded space.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
		String sendDate = df.format(c.getTime());

		url = url.replace("[@ida]", "ANDROID" + IDAsset);
		url = url.replace("[@dat]", sendDate);
		url = url.replace("[@lan]", language);
		url = url.replace("[@apv]", config.getAppVersion());

		String survey_str = "";

		// Each question becomes group, question and answers joined by %22, an encoded double
		// quote. For group 3, question 7 and answers 11 "yes" and 12 "no" the text is
		// 3%22:%227%22:%22Answer=[11%22:%22yes%22%7C%2212%22:%22no]%22;%22, where %7C separates
		// answers and ]%22;%22 follows the last one.
		for (Group g : survey.getGroups()) {
			for (Question q : g.getQuestions()) {

				survey_str += g.getID() + "%22:%22"
						+ q.getQuestionID() + "%22:%22Answer=["
						;
				int i = 0;
				for (Answer a : q.getAnswers()) {
					Utils.print("Answer to "+q.getQuestionName()+" "+a.getUserAnswer());
					if (i == q.getAnswers().size() - 1) {
						survey_str += a.getAnswerID() + "%22:%22"
								+ smallEncoding(a.getUserAnswer()) + "]%22;%22"
								;
					} else {
						survey_str += a.getAnswerID() + "%22:%22"
								+ smallEncoding(a.getUserAnswer()) + "%22%7C%22"
								;
					}
					i++;
				}

			}
		}
		
		// Raw double quotes in the template are encoded before [@suv] is filled, so the already
		// encoded survey text is not touched by this step.
		url = url.replaceAll("\"", "%22");
		
		
		
		url = url.replace("[@suv]", survey_str);

		Utils.print("URL: " + url);

		setParser(new ResponseParser());

		initParser(url);
	}

	public WSSubmitSurvey(Survey the_survey, SurveyConfig conf) {
		this.config = conf;

		this.survey = the_survey;

	}

	/**
	 * Encodes as UTF-8 form data, turning spaces into '+' and reserved characters into %XX, so "a
	 * b&c" becomes "a+b%26c"; if the encoding call fails the input is returned unchanged.
	 */
	private String smallEncoding(String s) {
		String res = s;
		try {
			res = URLEncoder.encode(res, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	private String smallEncoding(int s) {
		String res = String.valueOf(s);
		try {
			res = URLEncoder.encode(res, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}
	

	@Override
	public void run() {
		try {

			HttpResponse response = client.execute(request);

			if (getParser() != null) {
				xr.setContentHandler(getParser());
				xr.parse(new InputSource(response.getEntity().getContent()));

				// The result flag comes from the server response parsed just above.
				if (((ResponseParser)getParser()).getResponse().isResult()) {
					
					
					/*
					 * Survey sent, delete local copy
					 */
					Utils.print("Internal SurveyItem ID: "+survey.getSurveyItemID());
					SurveyItem item = Data.getInstance().getSurveyItemByInternalID(survey.getSurveyItemID());
					if(item != null){
						item.setCompleted(true);
						item.update();
					}
					// The local survey is removed only after the server accepted it.
					survey.delete();					
					SyncSurveys thread = new SyncSurveys(config);
					thread.start();
					sendEvent(true);
				}else{
					
					/*
					 * Something was wrong
					 */
					
					saveAndStore();
					
					sendEvent(false);
				}
				
			}else{

				/*
				 * Something was wrong
				 */
				sendEvent(false);
			
			}

		} catch (Exception e) {
			saveAndStore();
			sendEvent(false);
			
			e.printStackTrace();
		}
	}

	private void sendEvent(boolean success){
		EventBus.getDefault().post(new SubmitMessage(success));
	}

	/**
	 * Updates the stored survey so it can be sent later, marks its survey item completed, and logs
	 * how many surveys remain stored.
	 */
	public void saveAndStore(){
		survey.update();
		
		Utils.print("Internal SurveyItem ID: "+survey.getSurveyItemID());
		SurveyItem item = Data.getInstance().getSurveyItemByInternalID(survey.getSurveyItemID());
		if(item != null){
			item.setCompleted(true);
			item.update();
		}
		int size = Data.getInstance().getAllSurveys().size();
		Utils.print("[SURVIMPORTTANT]Could not send. Saving instead. Total missing surveys: " +size);
	}

}

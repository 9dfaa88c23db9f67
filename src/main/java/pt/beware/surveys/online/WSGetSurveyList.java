/*
 * Downloads the survey list, stores its items locally and announces completion on the EventBus.
 * The constructor builds the request URL from a SurveyConfig and prepares the HTTP client through
 * WSBase.initParser, so it must finish before start(). run() executes the GET, copies the body
 * into a private cache file, parses that file as JSON into a SurveyList, inserts new survey items
 * or refreshes stored ones, deletes the file and posts FetchSurveysMessage(true). Any exception
 * posts FetchSurveysMessage(false) instead.
 */
package pt.beware.surveys.online;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.SurveyList;
import pt.beware.surveys.messages.FetchSurveysMessage;
import pt.beware.surveys.utils.Utils;

public class WSGetSurveyList extends WSBase {

	/**
	 * Query template whose $NAME$ tokens are replaced in the constructor, after the config's base
	 * URL is put in front of it.
	 */
	private String url = "?Request=[surveylist=true;IDCustomer=$IDCOSTUMER$;IDValidation=$IDVALIDATION$;IDAsset=$IDASSET$;Date=$DATE$;APPVersion=$APPVERSION$;RFormat=XML;]";
	private Context context;

	/**
	 * Defines a WSBase to execute the request to get the survey list and add
	 * some 'key worded' arguments
	 * 
	 * @param config
	 *            for keys and value data
	 */
	public WSGetSurveyList(SurveyConfig config, Context ctx) {
		// The asset id is sent with an "ANDROID" prefix, so an id of 42 becomes ANDROID42.
		String IDAsset = "ANDROID" + config.getIDAsset();
		String date = config.getDate();
		String appVersion = config.getAppVersion();
		String IDValidation = config.getIDValidation();
		String IDCustomer = config.getIDCustomer();

		url = config.getBaseURL() + this.url;
		
		url = url.replace("$IDASSET$", IDAsset);

		url = url.replace("$DATE$", date);

		url = url.replace("$APPVERSION$", appVersion);

		url = url.replace("$IDVALIDATION$", IDValidation);

		url = url.replace("$IDCOSTUMER$", IDCustomer);

		 Utils.print("URL: " + url);

		initParser(url);

		this.context = ctx;
	}

	@Override
	public void run() {
		try {

			HttpResponse response = client.execute(request);

			File f = getCacheFile();
			// A null file means it could not be created, so the failure is posted and nothing is
			// parsed.
			if(f == null){
				Utils.print("Couldnt create file!");
				
				EventBus.getDefault().post(new FetchSurveysMessage(false));
				
				return;
			}
			InputStreamReader in = new InputStreamReader(response.getEntity()
					.getContent());
			StringBuilder b = new StringBuilder();
			BufferedWriter writer = new BufferedWriter(new FileWriter(f));
			
			Utils.print("Writing to file...");
			
			BufferedReader lineReader = null;
			try {
				lineReader = new BufferedReader(in);
				String line = null;
				// readLine drops line terminators, so the file holds the body joined into a single
				// line.
				while ((line = lineReader.readLine()) != null) {	
					writer.append(line);
				}
			} finally{
				in.close();
				writer.close();
			}
			
			FileInputStream is = new FileInputStream(f);

			JsonReader reader = new JsonReader(new InputStreamReader(is,
					"UTF-8"));

			Gson gson = new Gson();

			SurveyList list = gson.fromJson(reader, SurveyList.class);
			Utils.print("List is null? " + (list == null));
			// A null list skips saving but still ends in a success message.
			if (list != null) {
				Utils.print("List has " + list.getSurveys().size() + " surveys");
				// save surveys

				for (SurveyItem item : list.getSurveys()) {
					// Unknown items are inserted. For known ones only the access URL, send URL and
					// start and end dates are copied onto the stored record, which keeps its other
					// fields.
					if (!Data.getInstance().hasSurveyItem(item)) {
						item.save();
					} else {
						SurveyItem bd = Data.getInstance().getSurveyItem(
								item.getId());
						bd.setAccess_url(item.getAccess_url());
						bd.setSend_url(item.getSend_url());
						bd.setStart_date(item.getStart_date());
						bd.setEnd_date(item.getEnd_date());
						bd.update();
					}

				}
			}
			
			f.delete();

			

		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new FetchSurveysMessage(false));
			return;
		}

		EventBus.getDefault().post(new FetchSurveysMessage(true));
	}

	/**
	 * Returns a fresh, empty response.txt in the app's private "utils" directory, deleting any
	 * earlier copy first; returns null when the file cannot be created.
	 */
	private File getCacheFile() {

		File f = new File(context.getDir("utils", Context.MODE_PRIVATE),
				"response.txt");
		try {
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			f = null;
		}

		return f;
	}
}

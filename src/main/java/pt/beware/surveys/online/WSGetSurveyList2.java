/*
 * Downloads the survey list and hands the parsed result to subscribers without storing it. The
 * constructor picks a base URL, fills the query template and prepares the HTTP client through
 * WSBase.initParser, so it must finish before start(). run() executes the GET, copies the body to
 * a private cache file, parses it as JSON into a SurveyList, posts SurveysListMessage(true, list)
 * and deletes the file. Any exception posts SurveysListMessage(false, null).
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
import pt.beware.surveys.domain.SurveyList;
import pt.beware.surveys.messages.SurveysListMessage;
import pt.beware.surveys.utils.Utils;

public class WSGetSurveyList2 extends WSBase {

	private String url = "?Request=[surveylist=true;IDCustomer=$IDCOSTUMER$;IDValidation=$IDVALIDATION$;IDAsset=$IDASSET$;Date=$DATE$;APPVersion=$APPVERSION$;RFormat=XML;]";
	private Context context;
	private boolean testing;
	private String defaultURL = "http://rest.surveyhost.example/MA_4SURVEY/Default.aspx";

	/**
	 * Defines a WSBase to execute the request to get the survey list and add
	 * some 'key worded' arguments
	 * 
	 * @param config
	 *            for keys and value data
	 */
	public WSGetSurveyList2(SurveyConfig config, Context ctx, String baseURL) {
		
		// A null or empty baseURL keeps the built-in defaultURL; any other value replaces it.
		if(baseURL!= null && !baseURL.equals(""))
			defaultURL = baseURL;
		url = defaultURL + this.url;		
		// As in the stored list fetch, the asset id gets an "ANDROID" prefix and every $NAME$
		// token is replaced by its config value.
		String IDAsset = "ANDROID" + config.getIDAsset();
		String date = config.getDate();
		String appVersion = config.getAppVersion();
		String IDValidation = config.getIDValidation();
		String IDCustomer = config.getIDCustomer();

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
			Utils.print("IS TESTING ? " +testing);
			HttpResponse response = client.execute(request);

			File f = getCacheFile();
			if (f == null) {
				Utils.print("Couldnt create file!");

				// This failure goes through the Handler given to setHandler rather than the
				// EventBus used by the rest of run().
				sendMessage("survey", false);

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
				while ((line = lineReader.readLine()) != null) {
					// Lines are appended without terminators, so the cached body is one joined
					// line.
					writer.append(line);
				}
			} finally {
				in.close();
				writer.close();
			}

			FileInputStream is = new FileInputStream(f);

			JsonReader reader = new JsonReader(new InputStreamReader(is,
					"UTF-8"));

			Gson gson = new Gson();

			SurveyList list = gson.fromJson(reader, SurveyList.class);
			Utils.print("List is null? " + (list == null));

			// Posted with true even when Gson returned null, so subscribers must check the list
			// themselves; the cache file is deleted only after posting.
			EventBus.getDefault().post(new SurveysListMessage(true, list));

			f.delete();

		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new SurveysListMessage(false, null));
			return;
		}

	}

	/**
	 * Deletes any earlier response.txt in the private "utils" directory and creates an empty one;
	 * returns null if creation fails.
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

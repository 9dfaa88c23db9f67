/*
 * Uploads every stored survey's answers to that survey's send URL with one HTTP GET per survey and
 * reads the XML reply with ResponseParser. sendSurvey fills the URL placeholders from
 * SurveyConfig, the clock and the encoded answers, and initParser builds a fresh reader, client
 * and request before each call. A true result marks the linked SurveyItem completed and deletes
 * the local survey, while any other outcome keeps it for a later run.
 */
package pt.beware.surveys.online;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.beware.surveys.config.SurveyConfig;
import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.misc.ResponseMessage;
import pt.beware.surveys.utils.Utils;

/**
 * Syncs surveys with the server
 */
public class SyncSurveys extends Thread
{
  /**
   * Supplies the asset id, app version and language that are placed in each send URL.
   */
  SurveyConfig config;

  private SAXParserFactory spf;
  private SAXParser sp;
  private ResponseParser parser;
  private XMLReader xr;

  /**
   * Replaced by initParser on every sendSurvey call.
   */
  private HttpClient client;
  private HttpGet request;

  public SyncSurveys(SurveyConfig cfg)
  {
    config = cfg;
  }

  /**
   * 
   * Send all past surveys
   */
  @Override
  public void run()
  {

    // Every stored survey is treated as pending, and each one that succeeds is deleted in
    // sendSurvey, so a later run resends only those still left.
    List<Survey> surveys = Data.getInstance().getAllSurveys();

    Utils.print("[SURVIMPORTTANT] Missing surveys size: " + surveys.size());
    
    for (Survey s : surveys)
    {
      sendSurvey(s);
    }
  }

  private void sendSurvey(Survey s)
  {
    String url = s.getSendURL();

    String IDAsset = config.getIDAsset();
    String appVersion = config.getAppVersion();
    String language = config.getLanguage();
    
    Calendar calendar = Calendar.getInstance();
    // "%20" holds no pattern letters, so SimpleDateFormat copies it as-is and the output already
    // has an encoded space between the date and the time.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
    String sendDate = df.format(calendar.getTime());

    // Placeholders in the survey's send URL are replaced with config values, so asset id "42"
    // becomes "ANDROID42".
    url = url.replace("[@ida]", "ANDROID" + IDAsset);
    url = url.replace("[@dat]", sendDate);
    url = url.replace("[@lan]", language);
    url = url.replace("[@apv]", appVersion);

    String survey_str = "";

    for (Group g : s.getGroups())
    {
      for (Question q : g.getQuestions())
      {
        // Group 3, question 12, answer 5 "yes" and answer 6 "no" build
        // 3%22:%2212%22:%22Answer=[5%22:%22yes%22%7C%226%22:%22no]%22;%22, where %22 is a quote
        // and %7C a pipe.
        survey_str += g.getID() + "%22:%22" + q.getQuestionID() + "%22:%22Answer=[";
        
        int i = 0;
        
        for (Answer a : q.getAnswers())
        {
        	Utils.print("Answer to " + q.getQuestionName() + " " + a.getUserAnswer());
        	
        	// The "%22:%22" after the answer id is already encoded, so only the user text goes
        	// through URLEncoder, with a space becoming "+".
        	if (i == q.getAnswers().size() -1)
        		survey_str += a.getAnswerID() + "%22:%22" + smallEncoding(a.getUserAnswer()) + "]%22;%22";
        	else 
        		survey_str += a.getAnswerID() + "%22:%22" + smallEncoding(a.getUserAnswer()) + "%22%7C%22";
        	
        	i++;
        }
      }
    }

    // Runs before [@suv] is filled, so only quote characters in the template and in the values
    // already inserted are rewritten.
    url = url.replaceAll("\"", "%22");
    url = url.replace("[@suv]", survey_str);

    parser = new ResponseParser();

    // initParser catches its own exceptions, so a failure there surfaces in the try below and the
    // survey is kept.
    initParser(url);

    Utils.print("[SURVIMPORTTANT] SEND PAST SURVEY. URL: " + url);
    
    try
    {
      HttpResponse response = client.execute(request);

      if (parser != null)
      {
        xr.setContentHandler(parser);
        xr.parse(new InputSource(response.getEntity().getContent()));

        ResponseMessage msg = parser.getResponse();

        // Only a true result removes the local survey; a false result, a bad reply or a network
        // error leaves it stored.
        if (msg.isResult())
        {
          SurveyItem item = Data.getInstance().getSurveyItem(s.getSurveyItemID());
          
          // When no SurveyItem has that id, the survey is still deleted after a true result.
          if (item != null)
          {
        	  item.setCompleted(true);
        	  item.update();
          }
          
          s.delete();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Initializes the parser
   */
  protected void initParser(String url)
  {
    try
    {
      spf = SAXParserFactory.newInstance();
      sp = spf.newSAXParser();
      xr = sp.getXMLReader();
      request = new HttpGet();
      HttpParams httpParameters = new BasicHttpParams();
      // 20000 ms gives 20-second limits for both connecting and waiting on socket reads.
      int timeoutConnection = 20000;
      HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
      int timeoutSocket = 20000;
      HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
      client = new DefaultHttpClient(httpParameters);
      request.setURI(new URI(url));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private String smallEncoding(String s)
  {
    String res = s;
    try
    {
      // URLEncoder with UTF-8 turns non-ASCII characters into percent-encoded bytes, so "é"
      // becomes "%C3%A9".
      res = URLEncoder.encode(res, "utf-8");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return res;
  }

  private String smallEncoding(int s)
  {
    // Digits and a minus sign pass through URLEncoder unchanged, so the result equals
    // String.valueOf(s).
    String res = String.valueOf(s);

    try
    {
      res = URLEncoder.encode(res, "utf-8");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }

    return res;
  }
}

/*
 * Reads a survey XML file from the app's private "utils" directory on a background thread, parses
 * it with SurveyParser, saves the resulting Survey and reports on the default EventBus. run posts
 * a failed GenerateSurveyMessage when the file is missing, when parsing yields no survey or when
 * any exception is thrown. After a successful save it posts success with the survey's internal id.
 */
package pt.beware.surveys.online;

import android.content.Context;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.messages.GenerateSurveyMessage;
import pt.beware.surveys.utils.Utils;

/**
 * Thread that initializes and builds a survey to the local database
 */
public class GenerateSurvey extends Thread
{
  private SAXParserFactory spf;
  private SAXParser sp;
  protected XMLReader xr;
  private int survey_id;
  private Context context;

  public GenerateSurvey(Context c, int id)
  {
    survey_id = id;
    context = c;
  }

  @Override
  public void run()
  {
	// The file name comes from the survey id, so id 7 is read from "survey__7.txt".
	File f = new File(context.getDir("utils", Context.MODE_PRIVATE), "survey__" + survey_id + ".txt");
	
	Utils.print("Fetching file: " + f.getName());
	
	if (!f.exists()) 
	{
		Utils.print("File does not exists!");
		EventBus.getDefault().post(new GenerateSurveyMessage(false));
	}
	else
	{
		Utils.print("File exists!");
		
		try
		{
		      FileInputStream is = new FileInputStream(f);
		      InputStreamReader in = new InputStreamReader(is);
		
		      // Create the initial reader
		      spf = SAXParserFactory.newInstance();
		      sp = spf.newSAXParser();
		      xr = sp.getXMLReader();
		
		      SurveyParser parser = new SurveyParser();
		      xr.setContentHandler(parser);
		      xr.parse(new InputSource(in));
		      
		      // currentSurvey stays null unless the XML held a survey start tag, and that case
		      // posts the failure message below.
		      Survey s = parser.currentSurvey;
		      
		      if (s != null)
		      {
		    	s.save();
		    	EventBus.getDefault().post(new GenerateSurveyMessage(true, s.internal_id));
		      }
		      else 
		    	  EventBus.getDefault().post(new GenerateSurveyMessage(false));
		}
		catch (Exception e)
		{
		      e.printStackTrace();
		      EventBus.getDefault().post(new GenerateSurveyMessage(false));
		}	
	}
  }
}

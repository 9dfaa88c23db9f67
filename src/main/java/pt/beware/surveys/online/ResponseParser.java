/*
 * SAX handler that turns a server reply into a ResponseMessage. startElement raises a flag for
 * each tag of interest, and characters appends text to the matching buffer while that flag is up.
 * endElement converts the buffer and stores it on the response. Callers run the parse and then
 * read the result through getResponse.
 */
package pt.beware.surveys.online;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pt.beware.surveys.misc.ResponseMessage;

/**
 * Parses the Response Message including the restart.
 */
public class ResponseParser extends DefaultHandler
{
  private boolean inResponse = false;
  private boolean inResult = false;
  private boolean inSettings = false;
  private boolean inRestart = false;
  private boolean inErrorCode = false;
  private boolean inErrorMessage = false;

  private String error_message = "";
  private String error_code = "";
  private String restart = "";
  private String result = "";

  /**
   * Filled in place by endElement and returned by getResponse, so read it only after parse has
   * returned.
   */
  private ResponseMessage response = new ResponseMessage();

  public ResponseMessage getResponse()
  {
    return response;
  }

  /*
   * Marks which tag is currently being read.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {

    if (localName.equals("Response"))
    {
      inResponse = true;
    }

    if (localName.equals("result"))
    {
      inResult = true;
    }

    if (localName.equals("setings"))
    {
      inSettings = true;
    }

    if (localName.equals("restart"))
    {
      inRestart = true;
    }

    if (localName.equals("errorcode"))
    {
      inErrorCode = true;
    }

    if (localName.equals("errormessage"))
    {
      inErrorMessage = true;
    }
  }

  /**
   * Closes each tag and sets the values for the parent tag
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {

    if (localName.equals("Response"))
    {
      inResponse = false;
    }

    if (localName.equals("result"))
    {
      inResult = false;
      // Boolean.valueOf ignores case and gives false for any other text, so "TRUE" gives true
      // while "1", " true" or empty text give false.
      response.setResult(Boolean.valueOf(result));
    }

    if (localName.equals("setings"))
    {
      inSettings = false;
    }

    if (localName.equals("restart"))
    {
      inRestart = false;
      response.setRestart(Boolean.parseBoolean(restart));
    }

    if (localName.equals("errorcode"))
    {
      inErrorCode = false;
      // Integer.parseInt throws NumberFormatException on empty text or on surrounding whitespace
      // such as " 12", and that exception leaves the parse.
      response.setErrorCode(Integer.parseInt(error_code));
    }

    if (localName.equals("errormessage"))
    {
      inErrorMessage = false;
      response.setErrorMessage(error_message);
    }
  }

  /**
   * If inside a tag which variable is obvious (always), then adds all the chars until the end of the tag
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // A SAX parser may deliver one element's text in several chunks, so each buffer is appended to
    // rather than replaced.
    String chars = new String(ch, start, length);

    if (inErrorCode)
    {
      error_code = error_code + chars;
    }

    if (inErrorMessage)
    {
      error_message = error_message + chars;
    }

    if (inResult)
    {
      result = result + chars;
    }

    if (inRestart)
    {
      restart = restart + chars;
    }
  }
}

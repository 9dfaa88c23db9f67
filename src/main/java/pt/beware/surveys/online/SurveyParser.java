/*
 * Builds a survey tree of groups, questions, answers and values from SAX events and persists each
 * node while parsing. startElement and endElement send every tag to the handler of the deepest
 * open section, so reused tag names such as "name" land on the right level. A node's start tag
 * creates, saves and makes it current and resets its buffers. Child tags raise flags that let
 * characters collect text. The node's end tag copies that text in, links the node to the current
 * parent and calls update.
 */
package pt.beware.surveys.online;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.Value;
import pt.beware.surveys.utils.Utils;

/**
 * Parses a survey
 */
public class SurveyParser extends DefaultHandler
{
  /**
   * Public so callers can read the parsed survey after parse returns; it is null until a survey
   * start tag arrives.
   */
  public Survey currentSurvey;
  private Group currentGroup;
  private Question currentQuestion;
  private Answer currentAnswer;
  private Value currentValue;

  /**
   * Source of the type, date range and URLs that createSurvey copies into each new survey; only
   * the SurveyItem constructor sets it.
   */
  private SurveyItem item;

  /**
   * Each in_ flag is true between the start and end tag of one child element, and while it is true
   * characters appends to the paired String buffer.
   */
  private boolean in_survey_name = false;
  private String survey_name;

  private boolean in_survey_show_name = false;
  private String survey_show_name;

  private boolean in_survey_version = false;
  private String survey_version;

  private boolean in_survey_date = false;
  private String survey_date;

  private boolean in_survey_message = false;
  private String survey_message;

  private boolean in_survey_show_message = false;
  private String survey_show_message;

  private boolean in_survey_type = false;
  private String survey_type;

  /**
   * in_survey_groups, in_group_questions, in_question_answers and in_answer_values mark open
   * container sections and decide which processAs method receives each tag.
   */
  private boolean in_survey_groups = false;

  private boolean in_group_name = false;
  private String group_name;

  private boolean in_group_show_name = false;
  private String group_show_name;

  private boolean in_group_description = false;
  private String group_description;

  private boolean in_group_answertype = false;
  private String group_answer_type1;

  private boolean in_group_answertype2 = false;
  private String group_answer_type2;

  private boolean in_group_label1 = false;
  private String group_label1;

  private boolean in_group_label2 = false;
  private String group_label2;

  private boolean in_group_show_description = false;
  private String group_show_description;

  private boolean in_group_questions = false;

  private boolean in_question_norder = false;
  private String question_norder;

  private boolean in_question_name = false;
  private String question_name;

  private boolean in_question_code = false;
  private String question_code;

  private boolean in_question_answers = false;

  private boolean in_answer_label = false;
  private String answer_label;

  private boolean in_answer_type = false;
  private String answer_type;

  private boolean in_answer_vstart = false;
  private String answer_vstart;

  private boolean in_answer_vend = false;
  private String answer_vend;

  private boolean in_answer_values = false;

  private boolean in_values_string = false;
  private String value_string;

  private boolean in_answer_mandatory = false;
  private String answer_mandatory;

  /**
   * When false, print drops its messages, but startElement and endElement log through Utils.print
   * directly and do not check it.
   */
  private boolean debug = false;

  private String sendURL;
  private String getURL;
  /**
   * Copied into the survey both when it is created and at its end tag, and stays 0 unless setUrls
   * runs before the parse.
   */
  private int surveyItemID;

  public SurveyParser()
  {
    print("Initializing parser");
  }

  public SurveyParser(SurveyItem item)
  {
    print("Initializing parser");
    this.item = item;
  }

  private void print(String s)
  {
    if (debug)
      Utils.print(s);
  }

  /**
   * Call before parsing, because surveyItemID is read when the survey start tag creates the
   * survey.
   */
  public void setUrls(String get, String send, int _surveyItemID)
  {
    getURL = get;
    sendURL = send;
    surveyItemID = _surveyItemID;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
	
	  Utils.print("Start element " + localName);
	  
    // Checked from the innermost section outward, so inside <values> every tag goes to
    // processAsValue even though <answers>, <questions> and <groups> are also open.
    if (in_answer_values)
    {
      processAsValue(localName, attributes, true);
    }
    else if (in_question_answers)
    {
      processAsAnswer(localName, attributes, true);
    }
    else if (in_group_questions)
    {
      processAsQuestion(localName, attributes, true);
    }
    else if (in_survey_groups)
    {
      processAsGroup(localName, attributes, true);
    }
    else
    {
      processAsSurvey(localName, attributes, true);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
	  
	  Utils.print("End element " + localName);
	  
    // Uses the same routing as startElement, so a section's closing tag reaches the inner handler,
    // which clears the flag itself; for example </groups> goes to processAsGroup because
    // in_survey_groups is still true.
    if (in_answer_values)
    {
      processAsValue(localName, null, false);
    }
    else if (in_question_answers)
    {
      processAsAnswer(localName, null, false);
    }
    else if (in_group_questions)
    {
      processAsQuestion(localName, null, false);
    }
    else if (in_survey_groups)
    {
      processAsGroup(localName, null, false);
    }
    else
    {
      processAsSurvey(localName, null, false);
    }
  }

  private void processAsSurvey(String localName, Attributes attributes, boolean isStart)
  {
    if (localName.equals("survey"))
    {
      if (isStart)
      {
        // The survey start tag needs an integer id attribute; when it is absent, getValue returns
        // null and parseInt throws.
        createSurvey(Integer.parseInt(attributes.getValue("id")));
      }
      else
      {
        // Float.parseFloat throws on an empty buffer, so a survey with no version text aborts the
        // parse; "1.5" gives 1.5.
        currentSurvey.setVersion(Float.parseFloat(survey_version));
        currentSurvey.setShowName(Boolean.parseBoolean(survey_show_name));
        currentSurvey.setMessage(survey_message);
        currentSurvey.setShowMessage(Boolean.parseBoolean(survey_show_message));
        currentSurvey.setName(survey_name);

        // An absent or empty type element gives survey type 0, while "3" gives type 3.
        if (!survey_type.equals(""))
          currentSurvey.setSurveyType(Integer.parseInt(survey_type));
        else
          currentSurvey.setSurveyType(0);

        // Expects day-month-year followed by a 24-hour time. Text that does not match leaves milis
        // at 0 after the stack trace is printed.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        long milis = 0;

        try
        {
          milis = df.parse(survey_date).getTime();
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }

        currentSurvey.setSurveyDateMilis(milis);
        currentSurvey.setSurveyItemID(surveyItemID);

        // The survey was saved when its start tag arrived; update runs only after every child
        // field has been collected.
        currentSurvey.update();
      }
    }

    // This chain is separate from the survey check above, so top-level child tags only toggle
    // their flags. "groups" opens the group section, and its closing tag is handled by
    // processAsGroup.
    if (localName.equals("name"))
    {
      in_survey_name = isStart;
    }
    else if (localName.equals("show_name"))
    {
      in_survey_show_name = isStart;

    }
    else if (localName.equals("version"))
    {
      in_survey_version = isStart;

    }
    else if (localName.equals("date"))
    {
      in_survey_date = isStart;

    }
    else if (localName.equals("message"))
    {
      in_survey_message = isStart;

    }
    else if (localName.equals("show_message"))
    {
      in_survey_show_message = isStart;

    }
    else if (localName.equals("type"))
    {
      in_survey_type = isStart;

    }
    else if (localName.equals("groups"))
    {
      in_survey_groups = isStart;
    }
  }

  private void processAsGroup(String localName, Attributes attributes, boolean isStart)
  {
    if (localName.equals("group"))
    {
      if (isStart)
      {
        in_survey_groups = true;
        createGroup(Integer.parseInt(attributes.getValue("id")));
      }
      else
      {
        Utils.print("Saving group " + currentGroup.getID());
        // Links are set at the end tag, once all child text is in. answer_type and answer_type2 go
        // through parseInt, so either one empty makes it throw.
        currentGroup.setSurvey(currentSurvey);
        currentGroup.setName(group_name);
        currentGroup.setShowName(Boolean.parseBoolean(group_show_name));
        currentGroup.setDescription(group_description);
        currentGroup.setLabel1(group_label1);
        currentGroup.setLabel2(group_label2);
        currentGroup.setShowDescription(Boolean.parseBoolean(group_show_description));
        currentGroup.setAnswerType1(Integer.parseInt(group_answer_type1));
        currentGroup.setAnswerType2(Integer.parseInt(group_answer_type2));
        currentGroup.update();
      }
    }
    else if (localName.equals("name"))
    {
      in_group_name = isStart;
    }
    else if (localName.equals("show_name"))
    {
      in_group_show_name = isStart;
    }
    else if (localName.equals("description"))
    {
      in_group_description = isStart;
    }
    else if (localName.equals("label1"))
    {
      in_group_label1 = isStart;
    }
    else if (localName.equals("label2"))
    {
      in_group_label2 = isStart;
    }
    else if (localName.equals("show_description"))
    {
      in_group_show_description = isStart;
    }
    else if (localName.equals("questions"))
    {
      // Opening <questions> starts the question section; the closing tag comes back through
      // processAsQuestion, which clears this flag.
      in_group_questions = isStart;
    }
    else if (localName.equals("groups"))
    {
      // Reached for </groups>, which closes the group section so later tags route to
      // processAsSurvey again.
      in_survey_groups = false;
    }
    else if (localName.equals("answer_type"))
    {
      in_group_answertype = isStart;
    }
    else if (localName.equals("answer_type2"))
    {
      in_group_answertype2 = isStart;
    }
  }

  private void processAsQuestion(String localName, Attributes attributes, boolean isStart)
  {
    if (localName.equals("question"))
    {
      if (isStart)
      {
        in_group_questions = true;
        createQuestion(Integer.parseInt(attributes.getValue("id")));
      }
      else
      {
        // The question attaches to whichever group is current. norder must be integer text, so "2"
        // sets order 2 and empty text throws.
        currentQuestion.setGroup(currentGroup);
        currentQuestion.setQuestionCode(question_code);
        currentQuestion.setQuestionName(question_name);
        currentQuestion.setQuestionOrder(Integer.parseInt(question_norder));
        currentQuestion.update();
      }
    }
    else if (localName.equals("name"))
    {
      in_question_name = isStart;
    }
    else if (localName.equals("code"))
    {
      in_question_code = isStart;
    }
    else if (localName.equals("norder"))
    {
      in_question_norder = isStart;
    }
    else if (localName.equals("answers"))
    {
      // Opens the answer section; </answers> is later handled by processAsAnswer.
      in_question_answers = isStart;
    }
    else if (localName.equals("questions"))
    {
      in_group_questions = false;
    }
  }

  private void processAsAnswer(String localName, Attributes attributes, boolean isStart)
  {
    if (localName.equals("answer"))
    {
      if (isStart)
      {
        in_question_answers = true;
        createAnswer(Integer.parseInt(attributes.getValue("id")));
      }
      else
      {
        currentAnswer.setQuestion(currentQuestion);
        currentAnswer.setLabel(answer_label);
        // answerType, vstart and vend must each hold integer text, and an empty buffer makes
        // parseInt throw.
        currentAnswer.setAnswerType(Integer.parseInt(answer_type));
        currentAnswer.setVStart(Integer.parseInt(answer_vstart));
        currentAnswer.setVEnd(Integer.parseInt(answer_vend));
        
        // Only empty text or "0" mean not mandatory; "1", "true" or any other text make the answer
        // mandatory.
        currentAnswer.setMandatory(answer_mandatory.equals("") || answer_mandatory.equals("0") ? false : true);
        
        currentAnswer.update();
      }

    }
    else if (localName.equals("label"))
    {
      in_answer_label = isStart;
    }
    else if (localName.equals("answerType"))
    {
      in_answer_type = isStart;
    }
    else if (localName.equals("vstart"))
    {
      in_answer_vstart = isStart;
    }
    else if (localName.equals("vend"))
    {
      in_answer_vend = isStart;
    }
    else if (localName.equals("values"))
    {
      // Opens the values section; </values> is later handled by processAsValue.
      in_answer_values = isStart;
    }
    else if (localName.equals("answers"))
    {
      in_question_answers = false;
    }
    else if (localName.equals("isMandatory"))
    {
      in_answer_mandatory = isStart;
    }
  }

  private void processAsValue(String localName, Attributes attributes, boolean isStart)
  {
    // Each <string> inside <values> becomes its own Value linked to the current answer, so two
    // strings give two Values.
    if (localName.equals("string"))
    {
      if (isStart)
      {
        in_values_string = true;
        createValue();
      }
      else
      {
        currentValue.setAnswer(currentAnswer);
        currentValue.setValue(value_string);
        currentValue.update();
        // Cleared after storing so that text between string tags is not collected.
        in_values_string = false;
      }
    }
    else if (localName.equals("values"))
    {
      in_answer_values = false;
    }
  }

  private void createSurvey(int id)
  {
    // The survey is saved at once with the XML id and the SurveyItem data, before any child
    // element is read.
    Survey s = new Survey();
    
    s.setType(item.getType());
    s.setStart_date(item.getStart_date());
    s.setEnd_date(item.getEnd_date());
    s.setSurveyItemID(surveyItemID);
    s.setGetURL(item.getAccess_url());
    s.setSendURL(item.getSend_url());
    
    s.setSurveyID(id);
    currentSurvey = s;
    s.save();

    // Buffers start empty so concat can append, and child tags that never appear leave empty text
    // rather than null.
    survey_type = "";
    survey_show_message = "";
    survey_message = "";
    survey_date = "";
    survey_version = "";
    survey_show_name = "";
    survey_name = "";

    // The message, including the survey count fetched from Data, is built even when debug is off
    // and print discards it.
    print("[SURVIMPORTTANT] creating survey. now there are " + Data.getInstance().getAllSurveys().size());
  }

  private void createGroup(int id)
  {
    Group g = new Group();
    g.setID(id);
    currentGroup = g;
    g.save();

    // Reset for each group so that a group missing a label or description does not inherit the
    // previous group's text.
    group_show_description = "";
    group_label2 = "";
    group_label1 = "";
    group_description = "";
    group_show_name = "";
    group_name = "";
    group_answer_type1 = "";
    group_answer_type2 = "";
  }

  private void createQuestion(int id)
  {
    Question q = new Question();
    q.setQuestionID(id);
    currentQuestion = q;
    q.save();

    question_code = "";
    question_name = "";
    question_norder = "";
  }

  private void createAnswer(int id)
  {
    Answer a = new Answer();
    a.setAnswerID(id);
    currentAnswer = a;
    a.save();

    // answer_mandatory starts empty, which the end tag reads as not mandatory when no isMandatory
    // element appears.
    answer_vend = "";
    answer_vstart = "";
    answer_type = "";
    answer_label = "";
    answer_mandatory = "";
  }

  private void createValue()
  {
    // A Value carries no id from the XML; it is saved bare and filled in at its </string> tag.
    Value v = new Value();
    currentValue = v;
    v.save();

    value_string = "";
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    String chars = new String(ch, start, length);
    // The else-if order sets priority, so if several flags are up only the first matching buffer
    // gets the text. Text outside any flagged element, such as whitespace between tags, is
    // dropped.
    if (in_values_string)
    {
      value_string = value_string.concat(chars);
    }
    else if (in_answer_vend)
    {
      answer_vend = answer_vend.concat(chars);
    }
    else if (in_answer_vstart)
    {
      answer_vstart = answer_vstart.concat(chars);
    }
    else if (in_answer_type)
    {
      answer_type = answer_type.concat(chars);
    }
    else if (in_answer_mandatory)
    {
      answer_mandatory = answer_mandatory.concat(chars);
    }
    else if (in_answer_label)
    {
      answer_label = answer_label.concat(chars);
    }
    else if (in_question_code)
    {
      question_code = question_code.concat(chars);
    }
    else if (in_question_name)
    {
      question_name = question_name.concat(chars);
    }
    else if (in_question_norder)
    {
      question_norder = question_norder.concat(chars);
    }
    else if (in_group_show_description)
    {
      group_show_description = group_show_description.concat(chars);
    }
    else if (in_group_label2)
    {
      group_label2 = group_label2.concat(chars);
    }
    else if (in_group_label1)
    {
      group_label1 = group_label1.concat(chars);
    }
    else if (in_group_description)
    {
      group_description = group_description.concat(chars);
    }
    else if (in_group_show_name)
    {
      group_show_name = group_show_name.concat(chars);
    }
    else if (in_group_name)
    {
      group_name = group_name.concat(chars);
    }
    else if (in_survey_type)
    {
      survey_type = survey_type.concat(chars);
    }
    else if (in_survey_show_message)
    {
      survey_show_message = survey_show_message.concat(chars);
    }
    else if (in_survey_message)
    {
      survey_message = survey_message.concat(chars);
    }
    else if (in_survey_date)
    {
      survey_date = survey_date.concat(chars);
    }
    else if (in_survey_version)
    {
      survey_version = survey_version.concat(chars);
    }
    else if (in_survey_show_name)
    {
      survey_show_name = survey_show_name.concat(chars);
    }
    else if (in_survey_name)
    {
      survey_name = survey_name.concat(chars);
    }
    else if (in_group_answertype)
    {
      group_answer_type1 = group_answer_type1.concat(chars);
    }
    else if (in_group_answertype2)
    {
      group_answer_type2 = group_answer_type2.concat(chars);
    }
  }
}

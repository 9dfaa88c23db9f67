/*
 * An ORMLite entity at the root of the survey tree: Survey, Group, Question, Answer, Value. It
 * stores survey metadata, the date as milliseconds, send and get URLs, and a link to a SurveyItem.
 * delete cascades through the groups before Data removes the survey. print dumps the whole tree.
 * getValue searches every level for a Value with a matching id.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

@DatabaseTable(tableName = "Survey")
public class Survey {

	public static final String ID = "surveyID";
	public static final String NAME = "surveyName";
	public static final String SHOW_NAME = "showSurveyName";
	public static final String VERSION = "surveyVersion";
	public static final String DATE_MILIS = "surveyDateMilis";
	public static final String MESSAGE = "surveyMessage";
	public static final String SHOW_MESSAGE = "showSurveyMessage";
	public static final String TYPE = "surveyType";

	/**
	 * Key generated on insert; the caller sets surveyID separately.
	 */
	@DatabaseField(generatedId = true)
	public int internal_id;
	
	@DatabaseField
	private int surveyID;

	@DatabaseField
	private String surveyName = "";
	@DatabaseField
	private boolean showSurveyName = false;
	@DatabaseField
	private float surveyVersion = 0;

	/**
	 * Only the milliseconds are stored. surveyDate has no DatabaseField, so it exists only in
	 * memory and is built from the milliseconds the first time getDate runs.
	 */
	@DatabaseField
	private long surveyDateMilis = 0;
	private Calendar surveyDate = null;

	@DatabaseField
	private String surveyMessage = "";
	@DatabaseField
	private boolean showSurveyMessage = false;

	/**
	 * surveyType and the type field below are separate columns with separate accessors; print
	 * shows only surveyType.
	 */
	@DatabaseField
	private int surveyType;

	@DatabaseField
	private int surveyItemID;
	
	@DatabaseField
	private int type;
	
	@DatabaseField
	private String start_date;
	
	@DatabaseField
	private String end_date;
	
	@ForeignCollectionField
	private ForeignCollection<Group> groups;

	@DatabaseField
	private String sendURL;
	
	@DatabaseField
	private String getURL;
	
	/**
	 * Filled by setSurveyItemID through a Data lookup. foreignAutoRefresh loads the SurveyItem's
	 * fields when the survey is read.
	 */
	@DatabaseField (foreign = true, foreignAutoRefresh = true)
	private SurveyItem surveyItem = null;

	public void setSurveyID(int ID) {
		this.surveyID = ID;
	}

	public int getSurveyID() {
		return surveyID;
	}

	public void setName(String name) {
		this.surveyName = name;
	}

	public String getName() {
		return surveyName;
	}

	public void setShowName(boolean showName) {
		this.showSurveyName = showName;
	}

	public boolean isShowName() {
		return showSurveyName;
	}

	public void setVersion(float version) {
		this.surveyVersion = version;
	}

	public float getVersion() {
		return surveyVersion;
	}

	private long getSurveyDateMilis() {
		return surveyDateMilis;
	}

	public void setSurveyDateMilis(long value) {
		surveyDateMilis = value;
	}

	public void setMessage(String message) {
		this.surveyMessage = message;
	}

	public String getMessage() {
		return surveyMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showSurveyMessage = showMessage;
	}

	public boolean isShowMessage() {
		return showSurveyMessage;
	}

	/**
	 * Only replaces the cached Calendar. surveyDateMilis, the stored value, is not changed.
	 */
	public void setDate(Calendar date) {
		this.surveyDate = date;

	}

	/**
	 * The Calendar is built from surveyDateMilis only on the first call, or after setDate(null).
	 * Later calls return the same object, so a later setSurveyDateMilis does not change what this
	 * returns, and changes the caller makes to the result stay in the cache.
	 */
	public Calendar getDate() {
		if (surveyDate == null) {
			surveyDate = Calendar.getInstance();
			surveyDate.setTimeInMillis(getSurveyDateMilis());
		}
		return surveyDate;
	}

	public void save() {
		Data.getInstance().createSurvey(this);
	}

	public void update() {
		Data.getInstance().updateSurvey(this);
	}

	/**
	 * Each group is deleted, cascading down to its questions, answers and values, before Data
	 * removes the survey row.
	 */
	public void delete() {
		Utils.print("[SURVIMPORTTANT] deleting survey");
		for (Group group : groups) {
			group.delete();
		}
		Data.getInstance().deleteSurvey(this);
	}

	public void print() {
		Utils.print("ID: " + getSurveyID());
		Utils.print("NAME: " + getName());
		Utils.print("SHOW_NAME: " + showSurveyName);
		Utils.print("VERSION: " + getVersion());

		SimpleDateFormat df = new SimpleDateFormat("dd:MM:yyyy - HH:mm:ss");
		// If formatting throws, the Calendar's toString text is printed instead.
		String date = getDate().toString();
		try {
			date = df.format(getDate().getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Utils.print("DATE: " + date);
		Utils.print("MESSAGE: " + getMessage());
		Utils.print("SHOW_MESSAGE: " + showSurveyMessage);
		Utils.print("TYPE: " + getSurveyType());
		Utils.print("GROUPS:");
		for (Group group : groups) {
			Utils.print("| GROUP ---");
			group.print();
		}
	}

	public void setSurveyType(int type) {
		this.surveyType = type;
	}

	public int getSurveyType() {
		return surveyType;
	}

	public void setGroups(ForeignCollection<Group> group) {
		this.groups = group;
	}

	public ForeignCollection<Group> getGroups() {
		return groups;
	}
	
	/**
	 * Walks the groups in iteration order and returns the i-th one, so i=0 gives the first. It
	 * returns null when i is negative or not below the number of groups.
	 */
	public Group getGroup(int i){
		Group g = null;
		int count = 0;
		for(Group group : groups){
			if (count == i){
				g = group;
				break;
			}
			count++;
		}
		return g;
	}

	public String getSendURL() {
		return sendURL;
	}

	public void setSendURL(String sendURL) {
		this.sendURL = sendURL;
	}

	public String getGetURL() {
		return getURL;
	}

	public void setGetURL(String getURL) {
		this.getURL = getURL;
	}

	public int getSurveyItemID() {
		return surveyItemID;
	}

	/**
	 * Besides storing the number, this looks up a SurveyItem through
	 * Data.getSurveyItemByInternalID and keeps it in surveyItem, so it reaches the data layer on
	 * every call.
	 */
	public void setSurveyItemID(int surveyItemID) {
		this.surveyItemID = surveyItemID;
		this.surveyItem = Data.getInstance().getSurveyItemByInternalID(surveyItemID);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public String getStart_date() {
		return start_date;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	/**
	 * Searches depth first, through groups, then questions, answers and values, for a value with
	 * the same getId as val. It returns the instance found in this survey's tree, or null when
	 * there is no match.
	 */
	public Value getValue(Value val) {
		
		for (Group g : getGroups()) {
			for (Question q : g.getQuestions()) {
				for (Answer a : q.getAnswers()) {
					for (Value value : a.getValues()) {
						if (value.getId() == val.getId()) {
							return value;
						}
					}
				}
			}
		}
		return null;
	}
}

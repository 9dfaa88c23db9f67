/*
 * An ORMLite row describing a listed survey: its id, name, start and end date strings, access and
 * send URLs and type. It also keeps local state: when it was last seen, whether it is completed
 * and a dontBother flag. save, update and delete pass the row to the Data singleton, and
 * setCompleted and update log which item they touch.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

@DatabaseTable(tableName = "SurveyItem")
public class SurveyItem {
	
	/**
	 * Plain column, set by the caller; the generated key is internal_id below.
	 */
	@DatabaseField
	private int id;
	
	@DatabaseField
	private String name;
	
	@DatabaseField
	private String start_date;
	
	@DatabaseField
	private String end_date;
	
	@DatabaseField
	private String access_url;
	
	@DatabaseField
	private String send_url;
	
	/**
	 * Stored as a serialized Calendar object; null until setLastSeen is called.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Calendar lastSeen = null;

	@DatabaseField
	private boolean completed = false;
	
	@DatabaseField
	private boolean dontBother = false;
	
	@DatabaseField
	private int type;
	
	/**
	 * Generated on insert. This is the number Survey.setSurveyItemID passes to
	 * Data.getSurveyItemByInternalID.
	 */
	@DatabaseField(generatedId = true)
	public int internal_id;
	
	public String getSend_url() {
		return send_url;
	}

	public void setSend_url(String send_url) {
		this.send_url = send_url;
	}

	public String getAccess_url() {
		return access_url;
	}

	public void setAccess_url(String access_url) {
		this.access_url = access_url;
	}

	public String getEnd_date() {
		return end_date;
	}


	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}


	public String getStart_date() {
		return start_date;
	}


	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public Calendar getLastSeen() {
		return lastSeen;
	}


	public void setLastSeen(Calendar lastSeen) {
		this.lastSeen = lastSeen;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * Logs internal_id and id before changing the flag. The change stays in memory until update or
	 * save writes the row.
	 */
	public void setCompleted(boolean completed) {
		if(completed)
			Utils.print("Completing survey [" + internal_id + "] with ID: " + getId());
		else
			Utils.print("Not completing survey [" + internal_id + "] with ID: " + getId());
		this.completed = completed;
	}	
	
	public void isValid(){
		// do nothing
	}


	public boolean isDontBother() {
		return dontBother;
	}

	public void setDontBother(boolean dontBother) {
		this.dontBother = dontBother;
	}
	
	public void save(){
		Data.getInstance().createSurveyItem(this);
	}
	
	/**
	 * Logs the same internal_id and id pair as setCompleted before writing the row through Data.
	 */
	public void update() {
		Utils.print("Updating survey [" + internal_id + "] with ID: " + getId());
		Data.getInstance().updateSurveyItem(this);
	}

	public void delete() {
		Data.getInstance().deleteSurveyItem(this);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	
}

/*
 * An ORMLite row recording that the survey with surveyID is blocked. It stores the Calendar time
 * of blocking, a flag for permanent blocking and a completion flag. save and delete pass the row
 * to the Data singleton.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;

import pt.beware.surveys.data.Data;

@DatabaseTable
public class BlockedSurvey {
	
	/**
	 * Holds the same text as the surveyID field name.
	 */
	public static final String SURVEY_ID = "surveyID";

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private int surveyID;

	/**
	 * Stored as a serialized Calendar object rather than as a date column.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Calendar date_blocked;

	@DatabaseField
	private boolean blockedForever;

	@DatabaseField
	private boolean isCompleted;

	/**
	 * A no-argument constructor lets ORMLite build instances when it reads rows.
	 */
	public BlockedSurvey() {
	}

	/**
	 * perm is stored in blockedForever and completed in isCompleted. The Calendar reference is
	 * kept as given.
	 */
	public BlockedSurvey(int surveyID, Calendar date, boolean perm,
			boolean completed) {
		this.surveyID = surveyID;
		this.date_blocked = date;
		this.blockedForever = perm;
		this.isCompleted = completed;
	}

	/**
	 * @return the surveyID
	 */
	public int getSurveyID() {
		return surveyID;
	}

	/**
	 * @param surveyID
	 *            the surveyID to set
	 */
	public void setSurveyID(int surveyID) {
		this.surveyID = surveyID;
	}

	/**
	 * @return the date
	 */
	public Calendar getDateBlocked() {
		return date_blocked;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	public void setDateBlocked(Calendar date) {
		this.date_blocked = date;
	}

	public void save() {
		Data.getInstance().saveBlockedSurvey(this);
	}

	public void delete() {
		Data.getInstance().deleteBlockedSurvey(this);
	}

	public boolean isBlockedForever() {
		return blockedForever;
	}

	public void setBlockedForever(boolean permBlocking) {
		this.blockedForever = permBlocking;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean completed) {
		this.isCompleted = completed;
	}
}

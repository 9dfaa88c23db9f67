/*
 * An ORMLite row holding one boolean value for a UserAnswer, with a generated id and a value that
 * starts as false.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "BooleanAnswer")
public class BooleanAnswer {

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * foreignAutoRefresh makes ORMLite load the referenced UserAnswer's fields whenever this row
	 * is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private UserAnswer userAnswer;

	@DatabaseField
	private boolean value = false;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

	public boolean isValue() {
		return value;
	}

	public void setUserAnswer(UserAnswer userAnswer) {
		this.userAnswer = userAnswer;
	}

	public UserAnswer getUserAnswer() {
		return userAnswer;
	}

	public void save() {

	}

	public void update() {

	}

	public void delete() {

	}

}

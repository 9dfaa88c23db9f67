/*
 * An ORMLite entity for one answer slot of a question. It holds display settings, a lazily loaded
 * collection of Value rows and a link back to its Question. getUserAnswer turns the stored values
 * into one string, chosen by answerType, using helpers that walk the lazy collection and close its
 * iterator when they stop early. save, update and delete go through the Data singleton, and delete
 * removes the answer's values before the answer itself.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

@DatabaseTable(tableName = "Answer")
public class Answer {

	/**
	 * Database key generated on insert, separate from answerID, which is set by the caller and is
	 * what the other methods report.
	 */
	@DatabaseField(generatedId = true)
	private int internal_id;
	
	@DatabaseField
	private int answerID;
	@DatabaseField
	private String answerLabel = "";
	@DatabaseField
	private int answerType = 0;
	@DatabaseField
	private int vStart = 0;
	@DatabaseField
	private int vEnd = 0;

	@DatabaseField
	private boolean mandatory;
	
	/**
	 * With eager=false the values are read from the database while they are iterated, so a loop
	 * that leaves early must call closeLastIterator.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<Value> values;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Question question;
	
	/**
	 * These constants hold the same text as the field names they refer to.
	 */
	public static final String ID = "answerID";
	public static final String LABEL = "answerLabel";
	public static final String ANSWER_TYPE = "answerType";
	public static final String VSTART = "vStart";
	public static final String VEND = "vEnd";

	
	public Answer() {

	}
	
	/**
	 * Counts through the values in iteration order and returns the i-th one, so i=2 gives the
	 * third value. It returns null when values is null or i is negative or not below the number of
	 * values.
	 */
	public Value getValue(int i) {
		if (values != null) {
			int count = 0;
			for (Value value : values) {
				if (count == i) {
					closeLastIterator();
					return value;
				} else {
					count++;
				}
			}
		}
		return null;
	}
	
	/**
	 * Answer types not listed here, such as 0, 5, 6 or 10, keep the default "0". Integer-like
	 * types give the first value's int, or "-1" when there are no values. Radio and check box give
	 * the position of the first value whose bool answer is set, or "-1" when none is set. Text and
	 * list types give the first value's string, or "" when there are none.
	 * Question.getUnansweredAnswerIDs treats "" and "-1" as unanswered.
	 */
	public String getUserAnswer(){
		String answer = "0";
		switch(answerType){
			case 1: //INTEGER
				answer = String.valueOf(getIntValue());
				break;
			
			case 14: // TEXT
				answer = getStringValue();
				break;
				
			case 8: // RADIO BUTTON
				answer = String.valueOf(getValueInt());
				break;
				
			case 9: // CHECk BOX
				answer = String.valueOf(getValueInt());
				break;
				
			case 4: //BUTTON LIST H
			case 2: //BUTTON LIST V
			case 3: //CHECK LIST H
			case 11: // SPINNER 1-5
				answer = String.valueOf(getIntValue());
				break;		
				
			case 7: // LIST
			case 12:
			case 13:
				answer = getStringValue();
				break;		
		}
		
		return answer;
	}

	
	/**
	 * Returns the zero-based position of the first value with isBoolAnswer set. For flags [false,
	 * true, false] this gives 1, and it gives -1 when no flag is set.
	 */
	private int getValueInt(){
		int result = 0;
		for(Value v : getValues()){
			if (v.isBoolAnswer()){
				closeLastIterator();
				return result;
			}
			result++;
		}
		
		return -1;
	}
	
	/**
	 * Reads only the first value and stops at once, which is why the iterator is closed inside the
	 * loop.
	 */
	private int getIntValue(){
		int result = -1;
		for(Value v : getValues()){
			result = v.getIntValue();
			closeLastIterator();
			break;
		}
		
		return result;
	}
	
	/**
	 * A loop over the lazy values that ends early leaves its database iterator open; this closes
	 * it.
	 */
	private void closeLastIterator() {
		try {
			values.closeLastIterator();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs and returns "" when there are no values; otherwise returns the string answer of the
	 * first value.
	 */
	private String getStringValue(){
		
		String result = "";
		
		if (getValues().size() == 0){
			Utils.print("For answer " + getAnswerID() + " there are no values");
		} else {
			result = getValue(0).getStringAnswer();
		}
		
		return result;
		
	}

	/**
	 * @param answerID
	 *            the answerID to set
	 */
	public void setAnswerID(int answerID) {
		this.answerID = answerID;
	}

	/**
	 * @return the answerID
	 */
	public int getAnswerID() {
		return answerID;
	}

	public void setLabel(String answerLabel) {
		this.answerLabel = answerLabel;
	}

	public String getLabel() {
		return answerLabel;
	}

	/**
	 * @param answerType
	 *            the answerType to set
	 */
	public void setAnswerType(int answerType) {
		this.answerType = answerType;
	}

	/**
	 * @return the answerType
	 */
	public int getAnswerType() {
		return answerType;
	}

	/**
	 * @param vStart
	 *            the vStart to set
	 */
	public void setVStart(int vStart) {
		this.vStart = vStart;
	}

	/**
	 * @return the vStart
	 */
	public int getVStart() {
		return vStart;
	}

	/**
	 * @param vEnd
	 *            the vEnd to set
	 */
	public void setVEnd(int vEnd) {
		this.vEnd = vEnd;
	}

	/**
	 * @return the vEnd
	 */
	public int getVEnd() {
		return vEnd;
	}

	/**
	 * @param values
	 *            the values to set
	 */
	public void setValues(ForeignCollection<Value> values) {
		this.values = values;
	}

	/**
	 * @return the values
	 */
	public ForeignCollection<Value> getValues() {
		return values;
	}

	/**
	 * @param question
	 *            the question to set
	 */
	public void setQuestion(Question question) {
		this.question = question;
	}

	/**
	 * @return the question
	 */
	public Question getQuestion() {
		return question;
	}
	
	public void save() {
		Data.getInstance().createAnswer(this);
	}

	public void update() {
		Data.getInstance().updateAnswer(this);
	}

	/**
	 * Each Value is deleted through its own delete while the collection is walked, and only then
	 * is the answer row removed by Data.
	 */
	public void delete() {
		for (Value value : values) {
			value.delete();
		}
		Data.getInstance().deleteAnswer(this);
	}
	
	/**
	 * The six-bar prefix nests this output under Question.print, which prints the "| | | | |
	 * ANSWER ---" marker before calling it.
	 */
	public void print() {
		Utils.print("| | | | | | ID: " + getAnswerID());
		Utils.print("| | | | | | LABEL: " + getLabel());
		Utils.print("| | | | | | ANSWER_TYPE: " + getAnswerType());
		Utils.print("| | | | | | VSTART: " + getVStart());
		Utils.print("| | | | | | VEND: " + getVEnd());
		Utils.print("| | | | | | VALUES: ");
		for (Value value : values) {
			Utils.print("| | | | | | | VALUE---");
			value.print();
		}
	}
	
	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	
	
}

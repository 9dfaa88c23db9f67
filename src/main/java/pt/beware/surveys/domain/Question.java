/*
 * An ORMLite entity for one question inside a Group. It holds an ID, an order, a name and a code,
 * plus a lazily loaded collection of Answer rows. save, update and delete go through the Data
 * singleton, and delete removes each answer first. getUnansweredAnswerIDs checks each mandatory
 * answer's getUserAnswer result to decide whether it is still open.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

@DatabaseTable(tableName = "Question")
public class Question {

	public static final String ID = "questionID";
	public static final String NAME = "questionName";
	public static final String ORDER = "questionOrder";
	
	/**
	 * Key generated on insert, separate from questionID, which the caller sets.
	 */
	@DatabaseField(generatedId = true)
	private int internal_id;
	
	@DatabaseField
	private int questionID;
	@DatabaseField
	private int questionOrder = 0;
	@DatabaseField
	private String questionName = "";
	/**
	 * Unlike the other columns, questionCode has no matching name constant above. It defaults to
	 * an empty string.
	 */
	@DatabaseField
	private String questionCode = "";

	/**
	 * The answers are read from the database as the collection is iterated, not when the question
	 * is loaded.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<Answer> answers;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Group group;

	/**
	 * @param questionID
	 *            the questionID to set
	 */
	public void setQuestionID(int questionID) {
		this.questionID = questionID;
	}

	/**
	 * @return the questionID
	 */
	public int getQuestionID() {
		return questionID;
	}

	/**
	 * @param questionOrder
	 *            the questionOrder to set
	 */
	public void setQuestionOrder(int questionOrder) {
		this.questionOrder = questionOrder;
	}

	/**
	 * @return the questionOrder
	 */
	public int getQuestionOrder() {
		return questionOrder;
	}

	/**
	 * @param questionName
	 *            the questionName to set
	 */
	public void setQuestionName(String questionName) {
		this.questionName = questionName;
	}

	/**
	 * @return the questionName
	 */
	public String getQuestionName() {
		return questionName;
	}

	/**
	 * @param answers
	 *            the answers to set
	 */
	public void setAnswers(ForeignCollection<Answer> answers) {
		this.answers = answers;
	}

	/**
	 * @return the answers
	 */
	public ForeignCollection<Answer> getAnswers() {
		return answers;
	}

	/**
	 * @param group
	 *            the group to set
	 */
	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * @return the group
	 */
	public Group getGroup() {
		return group;
	}

	public void save() {
		Data.getInstance().createQuestion(this);
	}

	public void update() {
		Data.getInstance().updateQuestion(this);
	}

	/**
	 * Each Answer is deleted through its own delete, which also removes its values, before Data
	 * removes the question row.
	 */
	public void delete() {
		for (Answer a : answers) {
			a.delete();
		}
		Data.getInstance().deleteQuestion(this);
	}
	
	
	public void setQuestionCode(String questionCode) {
		this.questionCode = questionCode;
	}

	
	public String getQuestionCode() {
		return questionCode;
	}
	
	public void print() {
		Utils.print("| | | | ID: " + getQuestionID());
		Utils.print("| | | | CODE: " + getQuestionCode());
		Utils.print("| | | | NAME: " + getQuestionName());
		Utils.print("| | | | ORDER: " + getQuestionOrder());
		Utils.print("| | | | ANSWERS:");
		for (Answer answer : answers) {
			Utils.print("| | | | | ANSWER ---");
			answer.print();
		}
	}
	
	
	/**
	 * An answer counts as unanswered only when it is mandatory and getUserAnswer returns "" or
	 * "-1". A mandatory text answer with no values gives "" and is listed. A mandatory radio
	 * answer with nothing checked gives "-1" and is listed. A mandatory answer of type 0 gives "0"
	 * and is not listed.
	 */
	public ArrayList<Integer> getUnansweredAnswerIDs(){
		ArrayList<Integer> res = new ArrayList<Integer>();
		
		for (Answer a : getAnswers()){
			// This log line calls getUserAnswer too, so each answer's values may be read up to
			// three times per pass.
			Utils.print("Is answer for question " + getQuestionName() + 
							" mandatory? " + a.isMandatory() + " Value with: " + 
							a.getUserAnswer());
			if (a.isMandatory() && (a.getUserAnswer().equals("") || a.getUserAnswer().equals("-1"))){
				res.add(a.getAnswerID());
			}
		}
		
		return res;
	}
}

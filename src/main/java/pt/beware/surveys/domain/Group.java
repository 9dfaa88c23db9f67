/*
 * An ORMLite entity for one section of a survey. It holds display settings (name, description, two
 * labels, two answer types), its Question collection and a link back to its Survey. delete
 * cascades down the tree: each question deletes its answers, and each answer its values, before
 * Data removes the group row. getUnansweredAnswerIDs gathers the unanswered mandatory answer IDs
 * of all its questions.
 */
package pt.beware.surveys.domain;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import pt.beware.surveys.data.Data;
import pt.beware.surveys.utils.Utils;

@DatabaseTable(tableName = "Group")
public class Group {
	
	/**
	 * These constants hold the same text as the field names they refer to.
	 */
	public static final String ID = "groupID";
	public static final String NAME = "groupName";
	public static final String SHOW_NAME = "showName";
	public static final String DESCRIPTION = "description";
	public static final String LABEL1 = "label1";
	public static final String LABEL2 = "label2";
	public static final String SHOW_DESCRIPTION = "showDescription";
	public static final String ANSWER_TYPE1 = "answerType1";
	public static final String ANSWER_TYPE2 = "answerType2";

	/**
	 * Key generated on insert. getID and setID work on groupID instead, not on this field.
	 */
	@DatabaseField(generatedId = true)
	private int internal_id;
	
	@DatabaseField
	private int groupID;
	@DatabaseField
	private String groupName = "";
	@DatabaseField
	private boolean showName = false;
	@DatabaseField
	private String description = "";
	@DatabaseField
	private String label1 = "";
	@DatabaseField
	private String label2 = "";
	@DatabaseField
	private boolean showDescription = false;
	@DatabaseField
	private int answerType1 = 0;
	@DatabaseField
	private int answerType2 = 0;

	/**
	 * eager is left at ORMLite's default of false, so the questions are read from the database as
	 * the collection is iterated.
	 */
	@ForeignCollectionField
	private ForeignCollection<Question> questions;

	/**
	 * foreignAutoRefresh loads the parent Survey's fields when this row is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Survey survey;
	
	public void setID(int ID) {
		groupID = ID;
	}

	public int getID() {
		return groupID;
	}

	public void setName(String name) {
		groupName = name;
	}

	public String getName() {
		return groupName;
	}

	public void setShowName(boolean showName) {
		this.showName = showName;
	}

	public boolean isShowName() {
		return showName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setLabel1(String label1) {
		this.label1 = label1;
	}

	public String getLabel1() {
		return label1;
	}

	public void setLabel2(String label2) {
		this.label2 = label2;
	}

	public String getLabel2() {
		return label2;
	}

	public void setShowDescription(boolean showDescription) {
		this.showDescription = showDescription;
	}

	public boolean isShowDescription() {
		return showDescription;
	}

	public void setAnswerType1(int answerType1) {
		this.answerType1 = answerType1;
	}

	public int getAnswerType1() {
		return answerType1;
	}

	public void setAnswerType2(int answerType2) {
		this.answerType2 = answerType2;
	}

	public int getAnswerType2() {
		return answerType2;
	}

	public void setQuestions(ForeignCollection<Question> questions) {
		this.questions = questions;
	}

	public ForeignCollection<Question> getQuestions() {
		return questions;
	}

	public void setSurvey(Survey surveyI) {
		this.survey = surveyI;
	}

	public Survey getSurvey() {
		return survey;
	}

	public void save() {
		Data.getInstance().createGroup(this);
	}

	public void update() {
		Data.getInstance().updateGroup(this);
	}

	/**
	 * Questions are deleted one by one, each removing its own answers and values, before Data
	 * removes this group's row.
	 */
	public void delete() {
		for (Question question : questions) {
			question.delete();
		}
		Data.getInstance().deleteGroup(this);
	}

	/**
	 * Prints this group's fields at two-bar depth. Each question is then printed after a three-bar
	 * marker.
	 */
	public void print() {
		Utils.print("| | ID: " + getID());
		Utils.print("| | NAME: " + getName());
		Utils.print("| | SHOW_NAME: " + isShowName());
		Utils.print("| | DESCRIPTION: " + getDescription());
		Utils.print("| | LABEL1: " + getLabel1());
		Utils.print("| | LABEL2: " + getLabel2());
		Utils.print("| | SHOW_DESCTRIPTION: " + isShowDescription());
		Utils.print("| | ANSWER_TYPE1: " + getAnswerType1());
		Utils.print("| | ANSWER_TYPE2: " + getAnswerType2());
		Utils.print("| | QUESTIONS:");
		for (Question question : questions) {
			Utils.print("| | | QUESTION ---");
			question.print();
		}
	}
	
	/**
	 * Returns the answer IDs of mandatory answers left unanswered across all
	 * questions; an empty list means the group is complete.
	 */
	public ArrayList<Integer> getUnansweredAnswerIDs(){
		// IDs are gathered in question iteration order, then in answer order within each question.
		// If question results are [3], [] and [7, 8], the list is [3, 7, 8].
		ArrayList<Integer> res = new ArrayList<Integer>();
		
		for (Question question : questions){
			// question.getUnansweredAnswerIDs runs twice for each question, so its logging happens twice as
			// well.
			if (question.getUnansweredAnswerIDs().size() > 0){
				res.addAll(question.getUnansweredAnswerIDs());
			}
		}
		
		return res;
	}
		
}

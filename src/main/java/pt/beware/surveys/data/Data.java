/*
 * Holds one process-wide access point to the survey database. init builds an instance around a new
 * Database helper and getInstance returns it, so init must run before any getInstance call or
 * callers get null. Every method passes its arguments straight to the matching Database method and
 * returns that result unchanged, so empty, missing or failing input behaves as Database handles
 * it.
 */
package pt.beware.surveys.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.domain.Value;

public class Data {
		
	/**
	 * Set only by init; stays null until then.
	 */
	private static Data instance;
	private Database helper;
	
	public static Data getInstance(){
		return instance;
	}
	
	/**
	 * Each call replaces the shared instance with one that owns a fresh Database helper.
	 */
	public static void init(Context context){
		instance = new Data(context);
	}
	
	public Data(Context context){
		helper = new Database(context);
	}
	
	private Database getHelper(){
		return helper;
	}
	
	public void cleanDatabase(){
		getHelper().cleanDatabase();
	}

	public void cleanAllExceptSurveyItems() {
		getHelper().cleanAllExceptSurveyItems();		
	}

	/**
	 * Returns ORMLite's count of rows created, normally 1, not the new row's id; the same holds
	 * for the other create methods returning int.
	 */
	public int createValue(Value value) {
		return getHelper().createValue(value);		
	}

	public void updateValue(Value value) {
		getHelper().updateValue(value);
	}

	public void deleteValue(Value value) {
		getHelper().deleteValue(value);
	}

	/**
	 * Looks up by primary key and returns null when no row has that id.
	 */
	public Value getValue(int id) {
		return getHelper().getValue(id);		
	}

	public void refreshValue(Value v) {
		getHelper().refreshValue(v);
	}

	public int createAnswer(Answer answer) {
		return getHelper().createAnswer(answer);
	}

	public void updateAnswer(Answer answer) {
		getHelper().updateAnswer(answer);		
	}

	public void deleteAnswer(Answer answer) {
		getHelper().deleteAnswer(answer);
	}

	public int createQuestion(Question question) {
		return getHelper().createQuestion(question);
	}

	public void updateQuestion(Question question) {
		getHelper().updateQuestion(question);
	}

	public void deleteQuestion(Question question) {
		getHelper().deleteQuestion(question);		
	}

	public int createGroup(Group group) {
		return getHelper().createGroup(group);		
	}

	public void updateGroup(Group group) {
		getHelper().updateGroup(group);		
	}

	public void deleteGroup(Group group) {
		getHelper().deleteGroup(group);		
	}

	
	public int createSurvey(Survey survey) {
		return getHelper().createSurvey(survey);		
	}

	public void updateSurvey(Survey survey) {
		getHelper().updateSurvey(survey);		
	}

	public void deleteSurvey(Survey survey) {
		getHelper().deleteSurvey(survey);		
	}
	
	public List<Survey> getAllSurveys() {
		return getHelper().getAllSurveys();
	}
	
	public void deleteAllSurveys() {
		getHelper().deleteAllSurveys();
	}

	public List<SurveyItem> getAllSurveyItems() {
		return getHelper().getAllSurveyItems();
	}
	
	/**
	 * Valid here means items whose completed column is false.
	 */
	public List<SurveyItem> getAllValidSurveyItems() {
		return getHelper().getAllValidSurveyItems();
	}

	/**
	 * Matches the id column, while getSurveyItemByInternalID matches internal_id; both return the
	 * first match or null.
	 */
	public SurveyItem getSurveyItem(int id) {
		return getHelper().getSurveyItem(id);
	}
	
	public SurveyItem getSurveyItemByInternalID(int id) {
		return getHelper().getSurveyItemByInternalID(id);
	}
	
	public boolean hasSurveyItem(SurveyItem i) {
		return getHelper().hasSurveyItem(i);		
	}

	public void createSurveyItem(SurveyItem item) {
		getHelper().createSurveyItem(item);
	}

	public void updateSurveyItem(SurveyItem item) {
		getHelper().updateSurveyItem(item);		
	}

	public void deleteSurveyItem(SurveyItem item) {
		getHelper().deleteSurveyItem(item);
	}

	/**
	 * Uses the Survey primary key, whereas getSurveyByID matches the surveyID column.
	 */
	public Survey getSurveyByInternalID(int internalid) {
		return getHelper().getSurveyByInternalID(internalid);
	}

	
	/**
	 * Each flag adds one filter: skip completed items, skip dontBother items, and skip items seen
	 * less than 24 hours ago.
	 */
	public ArrayList<SurveyItem> getSurveyItems(int type,
			boolean completedImportant, boolean botherImportant,
			boolean laterImportant) {
		return getHelper().getSurveyItems(type,completedImportant,botherImportant,laterImportant);
	}

	public Survey getSurveyBySurveyItemID(int surveyItemID) {
		return getHelper().getSurveyBySurveyItemID(surveyItemID);			
	}
	
	public Survey getSurveyByID(int id){
		return getHelper().getSurveyByID(id);
	}

	public void createURLResponse(UrlResponse response) {
		getHelper().createURLResponse(response);			
	}
	
	public void deleteURLResponse(UrlResponse response){
		getHelper().deleteURLResponse(response);
	}

	public ArrayList<UrlResponse> getURLResponses(){
		return getHelper().getURLResponses();
	}

	public BlockedSurvey getBlockedSurvey(int surveyID) {
		return getHelper().getBlockedSurvey(surveyID);
	}

	public void saveBlockedSurvey(BlockedSurvey s) {
		getHelper().saveBlockedSurvey(s);
	}
	
	public void deleteBlockedSurvey(BlockedSurvey s) {
		getHelper().deleteBlockedSurvey(s);
	}
	
	/**
	 * True whenever any BlockedSurvey row exists for the id, including rows marked completed or
	 * blocked forever.
	 */
	public boolean isSurveyBlocked(int id){
		return getHelper().isSurveyBlocked(id);
	}
	
	/**
	 * Delegates to Database.isCompleted, which reads the completed flag of the first BlockedSurvey
	 * row for that survey id.
	 */
	public boolean isSurveyCompleted(int s){
		return getHelper().isCompleted(s);
	}
	
	public boolean isBlockedForever(int s){
		return getHelper().isBlockedForever(s);
	}
	
	/**
	 * Removes temporary blocks that are at least one whole day old; permanent blocks stay.
	 */
	public void recalculateBlockedSurveys(){
		getHelper().recalculateBlockedSurveys();
	}

	/**
	 * Keeps every Value row but resets its answers to -1, an empty string and false.
	 */
	public void resetValues() {
		getHelper().resetValues();		
	}

	public void deleteAllSurveyItems() {
		getHelper().deleteAllSurveyItems();		
	}

	/**
	 * Deletes every BlockedSurvey row, permanent ones included.
	 */
	public void unblockAll() {
		getHelper().unblockAllSurveys();
	}

}

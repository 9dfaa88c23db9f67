/*
 * Stores the survey model in a local SQLite database through ORMLite and answers the lookups Data
 * forwards to it. The schema has eight entity tables: six are created unconditionally and two only
 * if missing, and any version change drops and rebuilds every table. Each entity gets a lazily
 * created DAO that close resets, so helpers fetch fresh DAOs after reopening. Most reads take the
 * first row matching one column or return null. Blocked surveys are rows keyed by surveyID that
 * recalculateBlockedSurveys expires after a day unless marked permanent.
 */
package pt.beware.surveys.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.surveys.domain.Answer;
import pt.beware.surveys.domain.BlockedSurvey;
import pt.beware.surveys.domain.Group;
import pt.beware.surveys.domain.Question;
import pt.beware.surveys.domain.Survey;
import pt.beware.surveys.domain.SurveyItem;
import pt.beware.surveys.domain.UrlResponse;
import pt.beware.surveys.domain.Value;
import pt.beware.surveys.utils.Utils;

public class Database extends OrmLiteSqliteOpenHelper {
	
	
	public static final String TAG = Database.class.getName();
	public static String DATABASE_NAME = "surveys";
	/**
	 * Changing this number makes onUpgrade drop every table, so all stored data is lost.
	 */
	public static int DATABASE_VERSION = 3;
	
	/**
	 * Each DAO stays null until its getter first runs, and close sets it back to null.
	 */
	private RuntimeExceptionDao<Value, Integer> valueDao = null;
	private RuntimeExceptionDao<Answer, Integer> answerDao = null;
	private RuntimeExceptionDao<Question, Integer> questionDao = null;
	private RuntimeExceptionDao<Group, Integer> groupDao = null;
	private RuntimeExceptionDao<Survey, Integer> surveyDao = null;
	private RuntimeExceptionDao<SurveyItem, Integer> surveyItemDao = null;
	private RuntimeExceptionDao<UrlResponse, Integer> responseDao = null;
	private RuntimeExceptionDao<BlockedSurvey, Integer> blockedDao = null;

	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// The first six tables use createTable, which fails if the table already exists;
		// UrlResponse and BlockedSurvey tolerate existing tables.
		try {
			Log.i(TAG, "onCreate");
			TableUtils.createTable(connectionSource, Value.class);
			TableUtils.createTable(connectionSource, Answer.class);
			TableUtils.createTable(connectionSource, Question.class);
			TableUtils.createTable(connectionSource, Group.class);
			TableUtils.createTable(connectionSource, Survey.class);
			TableUtils.createTable(connectionSource, SurveyItem.class);
			TableUtils.createTableIfNotExists(connectionSource, UrlResponse.class);
			TableUtils.createTableIfNotExists(connectionSource, BlockedSurvey.class);
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Ignores oldVersion and newVersion and rebuilds everything; the true argument suppresses
		// errors for tables that do not exist yet.
		try {
			Log.i(TAG, "onUpgrade");
			TableUtils.dropTable(connectionSource, Value.class, true);
			TableUtils.dropTable(connectionSource, Answer.class, true);
			TableUtils.dropTable(connectionSource, Question.class, true);
			TableUtils.dropTable(connectionSource, Group.class, true);
			TableUtils.dropTable(connectionSource, Survey.class, true);
			TableUtils.dropTable(connectionSource, SurveyItem.class, true);
			TableUtils.dropTable(connectionSource, UrlResponse.class, true);
			TableUtils.dropTable(connectionSource, BlockedSurvey.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, "Can't drop databases", e);
			throw new RuntimeException(e);
		}

	}

	@Override
	public void close() {
		// Clearing the cached DAOs after the parent close forces the getters to fetch new ones
		// from the reopened helper.
		super.close();
		valueDao = null;
		answerDao = null;
		questionDao = null;
		groupDao = null;
		surveyDao = null;
		surveyItemDao = null;
		responseDao = null;
		blockedDao = null;
		
	}

	/**
	 * Deletes rows but keeps the tables; UrlResponse rows are not cleared. An exception is only
	 * printed, so tables after the failing one stay filled.
	 */
	public void cleanDatabase(){
		try {
			Utils.print("Clearing database");
			TableUtils.clearTable(getConnectionSource(), Value.class);
			TableUtils.clearTable(getConnectionSource(), Answer.class);
			TableUtils.clearTable(getConnectionSource(), Question.class);
			TableUtils.clearTable(getConnectionSource(), Group.class);
			TableUtils.clearTable(getConnectionSource(), Survey.class);
			TableUtils.clearTable(getConnectionSource(), SurveyItem.class);
			TableUtils.clearTable(getConnectionSource(), BlockedSurvey.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves SurveyItem, BlockedSurvey and UrlResponse rows untouched.
	 */
	public void cleanAllExceptSurveyItems() {
		try {
			TableUtils.clearTable(getConnectionSource(), Value.class);
			TableUtils.clearTable(getConnectionSource(), Answer.class);
			TableUtils.clearTable(getConnectionSource(), Question.class);
			TableUtils.clearTable(getConnectionSource(), Group.class);
			TableUtils.clearTable(getConnectionSource(), Survey.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Same lazy pattern as the other DAO getters: create on first use, then reuse until close.
	 */
	private RuntimeExceptionDao<Value, Integer> getValueDao() {
	    if (valueDao == null) 
	      valueDao = getRuntimeExceptionDao(Value.class);	    
	    return valueDao;
	}
	
	private RuntimeExceptionDao<Answer, Integer> getAnswerDao() {
	    if (answerDao == null) 
	      answerDao = getRuntimeExceptionDao(Answer.class);	    
	    return answerDao;
	}
	
	private RuntimeExceptionDao<Question, Integer> getQuestionDao() {
		    if (questionDao == null) 
		      questionDao = getRuntimeExceptionDao(Question.class);		   
		    return questionDao;
	}
	
	private RuntimeExceptionDao<Group, Integer> getGroupDao() {
	    if (groupDao == null) 
	      groupDao = getRuntimeExceptionDao(Group.class);
	       
	    return groupDao;
	}
	private RuntimeExceptionDao<Survey, Integer> getSurveyDao() {
	    if (surveyDao == null) 
	      surveyDao = getRuntimeExceptionDao(Survey.class);
	    
	    return surveyDao;
	}
	
	private RuntimeExceptionDao<SurveyItem, Integer> getSurveyItemDao() {
	    if (surveyItemDao == null) 
	      surveyItemDao = getRuntimeExceptionDao(SurveyItem.class);
	    
	    return surveyItemDao;
	}
	
	private RuntimeExceptionDao<UrlResponse,Integer> getResponseDao() {
	    if (responseDao == null) 
	      responseDao = getRuntimeExceptionDao(UrlResponse.class);
	    
	    return responseDao;
	}
	
	private RuntimeExceptionDao<BlockedSurvey,Integer> getBlockedSurveysDao() {
	    if (blockedDao == null) 
	      blockedDao = getRuntimeExceptionDao(BlockedSurvey.class);
	    
	    return blockedDao;
	}
	

	public int createSurvey(Survey obj) {
		return getSurveyDao().create(obj);
	}

	public void updateSurvey(Survey obj) {
		getSurveyDao().update(obj);
	}

	public void deleteSurvey(Survey obj) {
		getSurveyDao().delete(obj);		
	}
	
	/**
	 * Deletes through each Survey's own delete method rather than through the DAO.
	 */
	public void deleteAllSurveys() {
		List<Survey> surveys = getSurveyDao().queryForAll();
		if(surveys!=null){
			for(Survey s: surveys){
				s.delete();
			}
		}
	}

	public Value getValue(int id) {
		return getValueDao().queryForId(id);
	}
	
	public void refreshValue(Value v){
		// Reloads v's fields from its row, overwriting unsaved changes.
		getValueDao().refresh(v);
	}


	public int createAnswer(Answer obj) {
		return getAnswerDao().create(obj);
	}

	public void updateAnswer(Answer obj) {
		getAnswerDao().update(obj);
	}

	public void deleteAnswer(Answer obj) {
		getAnswerDao().delete(obj);
	}

	public int createQuestion(Question obj) {
		return getQuestionDao().create(obj);
	}

	public void updateQuestion(Question obj) {
		getQuestionDao().update(obj);
	}
	
	public void deleteQuestion(Question obj) {
		getQuestionDao().delete(obj);
	}

	public int createGroup(Group obj) {
		return getGroupDao().create(obj);
	}

	public void updateGroup(Group obj) {
		getGroupDao().update(obj);
	}

	public void deleteGroup(Group obj) {
		getGroupDao().delete(obj);		
	}
	
	public int createValue(Value obj) {
		return getValueDao().create(obj);
	}
	
	public void updateValue(Value obj) {
		getValueDao().update(obj);
	}
	
	public void deleteValue(Value obj) {
		getValueDao().delete(obj);
	}
	
	public List<Survey> getAllSurveys() {
		return getSurveyDao().queryForAll();
	}

	public List<SurveyItem> getAllSurveyItems() {
		return getSurveyItemDao().queryForAll();
	}
	
	public List<SurveyItem> getAllValidSurveyItems() {
		return getSurveyItemDao().queryForEq("completed", false);
	}

	public SurveyItem getSurveyItem(int id) {
		// Returns the first row whose id column equals id, or null when none matches.
		List<SurveyItem> res = getSurveyItemDao().queryForEq("id", id);
		
		if(res!=null && res.size()>0){
			return res.get(0);
		}
		return null;
	}

	public SurveyItem getSurveyItemByInternalID(int id) {
		List<SurveyItem> res = getSurveyItemDao().queryForEq("internal_id", id);
		
		if(res!=null && res.size()>0){
			return res.get(0);
		}
		return null;
	}

	public boolean hasSurveyItem(SurveyItem i) {
		// i must not be null; only its id is compared, so other fields may differ from the stored
		// row.
		SurveyItem item = getSurveyItem(i.getId());		
		return item != null;
	}

	public void createSurveyItem(SurveyItem item) {
		getSurveyItemDao().create(item);		
	}

	public void updateSurveyItem(SurveyItem item) {
		getSurveyItemDao().update(item);
	}

	public void deleteSurveyItem(SurveyItem item) {
		getSurveyItemDao().delete(item);		
	}

	public Survey getSurveyByInternalID(int internalid) {
		return getSurveyDao().queryForId(internalid);
	}
	
	public Survey getSurveyByID(int id){
		// Matches the surveyID column, not the primary key used by getSurveyByInternalID.
		ArrayList<Survey> list = (ArrayList<Survey>) getSurveyDao().queryForEq("surveyID", id);
		if(list!=null && list.size()>0){
			return list.get(0);
		}
		return null;
	}
	
	public ArrayList<SurveyItem> getSurveyItems(int type,boolean completedImportant, boolean botherImportant, boolean laterImportant) {
		
		// Starts empty so a failed query yields an empty list rather than null.
		ArrayList<SurveyItem> result = new ArrayList<SurveyItem>();
		
		QueryBuilder<SurveyItem, Integer> builder = getSurveyItemDao().queryBuilder();
		try {
			Where<SurveyItem, Integer> where = builder.where().eq("type", type).and().eq("type", type);
			// Each enabled flag is joined with AND onto the type filter.
			if(completedImportant)
				where = where.and().eq("completed", false);
			
			if(botherImportant)
				where = where.and().eq("dontBother", false);			
			
			result = (ArrayList<SurveyItem>) where.query();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
				
		ArrayList<SurveyItem> list;
		
		// Without this flag the query result is returned as is.
		if(laterImportant){
	
			list = new ArrayList<SurveyItem>();
			
			if(result!=null){
				for(SurveyItem s: result){
					// An item never seen counts as due and is kept.
					if(s.getLastSeen() != null){
						double divisor = 1000 * 60 * 60; //millis to hours
						int prazo = 24; //horas
						double diff;
						// Hours since last seen as a double; seen 30 hours ago gives 108000000 /
						// 3600000 = 30, which meets the 24-hour limit, while 10 hours ago is
						// dropped.
						diff = ((Calendar.getInstance().getTimeInMillis() - s.getLastSeen().getTimeInMillis() ) / divisor);
						if(  diff >= prazo ){
							list.add(s);
						}
					}
					else{
						list.add(s);
					}
				}
			}
		}
		else{
			list = result;
		}
		
		return list;
	}

	public Survey getSurveyBySurveyItemID(int surveyItemID) {
		ArrayList<Survey> surveys = (ArrayList<Survey>) getSurveyDao().queryForEq("surveyItemID", surveyItemID);
		
		if(surveys!=null && surveys.size() > 0)
			return surveys.get(0);
		else 
			return null;
	}

	public void createURLResponse(UrlResponse response) {
		getResponseDao().create(response);		
	}
	
	public void deleteURLResponse(UrlResponse response){
		getResponseDao().delete(response);
	}

	public ArrayList<UrlResponse> getURLResponses() {
		return (ArrayList<UrlResponse>) getResponseDao().queryForAll();
	}

	public void resetValues() {
		// Each Value is saved through its own update method after the reset.
		ArrayList<Value> values = (ArrayList<Value>) getValueDao().queryForAll();
		if(values!=null && values.size()>0){
			for(Value v: values){
				v.setIntValue(-1);
				v.setStringAnswer("");
				v.setBoolAnswer(false);
				v.update();
			}
		}		
	}

	public void deleteAllSurveyItems() {
		// Loads every item first, then deletes each through its own delete method.
		ArrayList<SurveyItem> items = (ArrayList<SurveyItem>) getAllSurveyItems();
		
		for(SurveyItem s : items){
			s.delete();
		}		
	}
	
	/**
	 * Matches on s's surveyID, not its primary key.
	 */
	private boolean existsBlockedSurvey(BlockedSurvey s){
		List<BlockedSurvey> list = getBlockedSurveysDao().queryForEq("surveyID", s.getSurveyID());
		return list!=null && list.size() > 0;	
	}
	
	public boolean isCompleted(int s){
		// Reads only the first row for that surveyID; no row means false.
		List<BlockedSurvey> list = getBlockedSurveysDao().queryForEq("surveyID", s);
		return list!=null && list.size() > 0 && list.get(0).isCompleted();
	}
	
	public boolean isBlockedForever(int s){
		List<BlockedSurvey> list = getBlockedSurveysDao().queryForEq("surveyID", s);
		return list!=null && list.size() > 0 && list.get(0).isBlockedForever();
	}
	
	private boolean existsBlockedSurvey(int id){
		List<BlockedSurvey> list = getBlockedSurveysDao().queryForEq("surveyID", id);
		return list!=null && list.size() > 0;	
	}

	public BlockedSurvey getBlockedSurvey(int surveyID) {
		
		List<BlockedSurvey> blockedSurveys = getBlockedSurveysDao().queryForEq("surveyID", surveyID);
		
		return ( blockedSurveys != null && blockedSurveys.size() > 0 )? blockedSurveys.get(0) : null;
	}

	public void saveBlockedSurvey(BlockedSurvey s) {
		// Inserts when no row has s's id, otherwise overwrites that row.
		getBlockedSurveysDao().createOrUpdate(s);
	}
	
	public void deleteBlockedSurvey(BlockedSurvey s) {
		getBlockedSurveysDao().delete(s);
	}
	
	
	public boolean isSurveyBlocked(int id){
		return existsBlockedSurvey(id);		
	}
	
	/**
	 * Drops each non-permanent block whose blocking date is at least one whole day from now; a
	 * failed load falls back to an empty list so nothing is deleted.
	 */
	public void recalculateBlockedSurveys(){
		
		ArrayList<BlockedSurvey> list;
		try {
			list = (ArrayList<BlockedSurvey>) getBlockedSurveysDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<BlockedSurvey>();
		}
		
		if(list!=null){
			for(BlockedSurvey s: list){				
				if(!s.isBlockedForever()){
					Calendar cal = s.getDateBlocked();
					// Because the difference is absolute, a date one day or more in the future
					// also expires the block.
					if(differenceInDays(cal, Calendar.getInstance()) >= 1)
						s.delete();
				}				
			}
		}
	}
	
	/**
	 * Whole days between the two instants, rounded down and independent of order; 30 hours apart
	 * gives 108000000 / 86400000 = 1.
	 */
	public static int differenceInDays(Calendar c1, Calendar c2) {
		long milis1 = c1.getTimeInMillis();
		long milis2 = c2.getTimeInMillis();
		
		return (int) Math.floor(Math.abs(milis1-milis2)/(24*60*60*1000));
	}

	public void unblockAllSurveys() {
		try {
			// A delete builder with no where clause removes every BlockedSurvey row; failures are
			// only logged.
			getBlockedSurveysDao().deleteBuilder().delete();
		} catch (SQLException e) {
			Log.e(TAG, ""+e.getMessage(),e);
		}
	}
}

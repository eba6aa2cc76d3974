/*
 * Keeps an on-device SQLite store of analytics hits (an installation record, page views and
 * events) and turns stored page views and events into JSON arrays for sending. Callers share one
 * helper from getInstance, and onCreate makes the four tables the first time the file is opened.
 * The add methods insert rows with send_status 0 and stamp each with the user id read from the
 * first installation row, so an installation note has to exist before any report is added. A send
 * cycle calls a build method, which marks every row 1 and reads them all, and then the matching
 * clear method, which deletes the rows marked 1.
 */
package com.dalvavel.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DalvavelSQLiteHelper extends SQLiteOpenHelper{
	private static final String DATABASE_NAME = "dalvavelTracker.db";
	private static final int DATABASE_VERSION = 1;
	private static String TAG = DalvavelSQLiteHelper.class.getSimpleName();
	/**
	 * When true, the add methods log each inserted report at info level; setDebugMode writes the
	 * same field.
	 */
	public boolean debugMode = false;
	/**
	 * Built by getInstance on its first call and returned unchanged after that, so its callers
	 * share one SQLiteOpenHelper and its cached connection.
	 */
	private static DalvavelSQLiteHelper instance = null;

	public static final String TABLE_INSTALLATION = "installation";
	public static final String INST_ID = "inst_id";
	public static final String APP_ID = "app_id";
	public static final String USER_ID = "user_id";
	public static final String HIT_TIME = "hit_time";
	
	public static final String TABLE_PAGE_VIEWS = "page_views";
	public static final String PAGE_VIEW_REPORT_ID = "page_view_report_id";
	public static final String PAGE_VIEW_NAME = "page_view_name";
	public static final String PREVIOUS_TIME = "previous_time";
	public static final String CURRENT_TIME = "current_time";
	public static final String SCREEN_WIDTH = "screen_width";
	public static final String SCREEN_HEIGHT = "screen_height";
	public static final String FIRST_RUN_TIME = "first_run_time";
	/**
	 * 0 while a row waits to be sent and 1 once a build method has marked it; the clear methods
	 * delete only rows holding 1.
	 */
	public static final String SEND_STATUS = "send_status";
	
	public static final String TABLE_SESSION = "session";
	public static final String SESSION_ID = "session_id";
	
	public static final String TABLE_EVENTS = "events";
	public static final String EVENT_ID = "event_id";
	public static final String EVENT_CATEGORY = "event_category";
	public static final String EVENT_ACTION = "event_action";
	public static final String EVENT_LABEL = "event_label";
	
	
	
	
	
	/**
	 * Each statement uses "if not exists", so running it against a file that already has the table
	 * changes nothing.
	 */
	private static final String INSTALLATION_CREATE = "create table if not exists "
			+ TABLE_INSTALLATION
			+ "( "
			+ INST_ID
			+ " integer primary key autoincrement, " 
			+ APP_ID
			+ " text not null, "
			+ USER_ID
			+ " text not null, "
			+ HIT_TIME
			+ " integer not null, "
			+ SEND_STATUS 
			+ " integer not null);";
	
	/**
	 * Column positions fixed here (0 id, 1 name, 2 hit_time, 3 first_run_time, 4 previous_time, 5
	 * current_time, 8 width, 9 height) are what buildPageViewReports reads by index, so reordering
	 * columns changes its output.
	 */
	private static final String PAGE_VIEW_CREATE = "create table if not exists " 
			+ TABLE_PAGE_VIEWS
			+ "( "
			+ PAGE_VIEW_REPORT_ID
			+ " integer primary key autoincrement, " 
			+ PAGE_VIEW_NAME
			+ " text not null, "
			+ HIT_TIME
			+ " integer not null, "
			+ FIRST_RUN_TIME
			+ " integer not null, "
			+ PREVIOUS_TIME
			+ " integer not null, "
			+ CURRENT_TIME
			+ " integer not null, "
			+ APP_ID
			+ " text not null, "
			+ USER_ID
			+ " text not null, "
			+ SCREEN_WIDTH
			+ " integer not null, "
			+ SCREEN_HEIGHT
			+ " integer not null, "
			+ SEND_STATUS 
			+ " integer not null);";
	
	private static final String SESSION_CREATE = "create table if not exists " 
			+ TABLE_SESSION
			+ "( "
			+ SESSION_ID
			+ " integer primary key autoincrement, "
			+ FIRST_RUN_TIME
			+ " integer not null, "
			+ PREVIOUS_TIME
			+ " integer not null, "
			+ CURRENT_TIME
			+ " integer not null);";
	
	/**
	 * Positions 0 id, 1 to 3 category/action/label, 4 hit_time, 5 first_run_time, 6 previous_time,
	 * 7 current_time, 10 width and 11 height are read by index in buildEeventReports.
	 */
	private static final String EVENT_CREATE = "create table if not exists " 
			+ TABLE_EVENTS
			+ "( "
			+ EVENT_ID 
			+ " integer primary key autoincrement, "
			+ EVENT_CATEGORY
			+ " text not null, "
			+ EVENT_ACTION
			+ " text not null, "
			+ EVENT_LABEL
			+ " text not null, "
			+ HIT_TIME
			+ " integer not null, "
			+ FIRST_RUN_TIME
			+ " integer not null, "
			+ PREVIOUS_TIME
			+ " integer not null, "
			+ CURRENT_TIME
			+ " integer not null, "
			+ APP_ID
			+ " text not null, "
			+ USER_ID
			+ " text not null, "
			+ SCREEN_WIDTH
			+ " integer not null, "
			+ SCREEN_HEIGHT
			+ " integer not null, "
			+ SEND_STATUS 
			+ " integer not null);";
		
		
	
	public DalvavelSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Stores the application context rather than the caller's, so the shared helper does not keep
	 * an Activity alive; contexts passed after the first call are ignored.
	 */
	public static DalvavelSQLiteHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DalvavelSQLiteHelper(context.getApplicationContext());
		} 
		return instance;
	}
	
	
	/**
	 * The user id is not a parameter but comes from fetchUserId, so this needs an installation
	 * row. The send flag is put as false, which SQLite binds as 0.
	 */
	public void addPageViewReport(String appId, String pageViewName, long firstTime, long prevTime, long currentTime, long hit_time, int screen_width, int screen_height) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues cv = new ContentValues();
        cv.put(PAGE_VIEW_NAME, pageViewName);
        cv.put(HIT_TIME, hit_time);
        cv.put(FIRST_RUN_TIME, firstTime);
        cv.put(PREVIOUS_TIME, prevTime);
        cv.put(CURRENT_TIME, currentTime);
        cv.put(APP_ID, appId);
        cv.put(USER_ID, this.fetchUserId());
        cv.put(SCREEN_WIDTH, screen_width);
        cv.put(SCREEN_HEIGHT, screen_height);
        cv.put(SEND_STATUS, false);
    
        db.insert(TABLE_PAGE_VIEWS, null, cv);
         
        if(debugMode) {
        	Log.i(TAG,"View report added: " + "View name: " + pageViewName + " hit time: " + String.valueOf(hit_time) + " current time: " + String.valueOf(currentTime) + " prev time: " + String.valueOf(prevTime) + " appId: " + appId + " user: " + this.fetchUserId());
       }
        
    }
	
	/**
	 * Like addPageViewReport with category, action and label added; all three columns are not
	 * null, so a null argument makes the insert fail and no row is added.
	 */
	public void addEventReport(String appId, String category ,String action, String label, long firstTime, long prevTime, long currentTime, long hit_time, int screen_width, int screen_height) {
		
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues cv = new ContentValues();
        cv.put(EVENT_CATEGORY, category);
        cv.put(EVENT_ACTION, action);
        cv.put(EVENT_LABEL, label);
        cv.put(HIT_TIME, hit_time);
        cv.put(FIRST_RUN_TIME, firstTime);
        cv.put(PREVIOUS_TIME, prevTime);
        cv.put(CURRENT_TIME, currentTime);
        cv.put(APP_ID, appId);
        cv.put(USER_ID, this.fetchUserId());
        cv.put(SCREEN_WIDTH, screen_width);
        cv.put(SCREEN_HEIGHT, screen_height);
        cv.put(SEND_STATUS, false);
    
        db.insert(TABLE_EVENTS, null, cv);
         
        if(debugMode) {
        	Log.i(TAG, "Event report added: "
        			+ " Category: " + category + " action: " + action + " label: " + label + " hit time: " + String.valueOf(hit_time) + " current time: " + String.valueOf(currentTime)
        			+ " prev time: " + String.valueOf(prevTime) + " appId: " + appId + " user: " + this.fetchUserId());
        }
    }

	/**
	 * HIT_TIME here is whole seconds from the system clock: 12_345 ms divided by 1000L gives 12.
	 * The other add methods store whatever hit_time the caller passes.
	 */
	public void addInstallationNote(String appId, String userId) {
		SQLiteDatabase db = this.getWritableDatabase();
		
        ContentValues cv = new ContentValues();
        cv.put(APP_ID, appId);
        cv.put(USER_ID, userId);
        cv.put(HIT_TIME, (System.currentTimeMillis() / 1000L));
        cv.put(SEND_STATUS, false);
    
        db.insert(TABLE_INSTALLATION, null, cv);

	}
	
	/**
	 * COUNT(*) always returns exactly one row, so simpleQueryForLong gives 0 for an empty table
	 * instead of failing; the three count methods differ only in the table name.
	 */
	private long fetchInstallationCount() {
	    String sql = "SELECT COUNT(*) FROM " + TABLE_INSTALLATION;

	    SQLiteDatabase db = this.getReadableDatabase();

	    SQLiteStatement statement = db.compileStatement(sql);
	    long count = statement.simpleQueryForLong();
	    statement.close();
	    return count;	
	}
	
	public long fetchPageViewCount() {
	    String sql = "SELECT COUNT(*) FROM " + TABLE_PAGE_VIEWS;

	    SQLiteDatabase db = this.getReadableDatabase();

	    SQLiteStatement statement = db.compileStatement(sql);
	    long count = statement.simpleQueryForLong();
	    statement.close();
	    return count;	
	}
	
	public long fetchEventCount() {
	    String sql = "SELECT COUNT(*) FROM " + TABLE_EVENTS;

	    SQLiteDatabase db = this.getReadableDatabase();

	    SQLiteStatement statement = db.compileStatement(sql);
	    long count = statement.simpleQueryForLong();
	    statement.close();
	    return count;	
	}
	
	/**
	 * The query has no filter or ordering, so with several installation rows the first one
	 * returned supplies the id; at least one row must exist for getString(0) to have data.
	 */
	private String fetchUserId() {
		SQLiteDatabase db = this.getReadableDatabase();
	    
		Cursor c = db.query(TABLE_INSTALLATION, new String[] { USER_ID }, null, null, null,
									null, null);
	    c.moveToFirst();
	    
	    String userId = c.getString(0);
	    c.close();
	    
	    return userId;
	}
	
	/**
	 * Public form of fetchUserId, running the same query with the same need for an installation
	 * row.
	 */
	public String getUserId() {
		SQLiteDatabase db = this.getReadableDatabase();
	    
		Cursor c = db.query(TABLE_INSTALLATION, new String[] { USER_ID }, null, null, null,
									null, null);
	    c.moveToFirst();
	    
	    String userId = c.getString(0);
	    c.close();
	    
	    return userId;
	}
	
	/**
	 * Removes the rows that were sent; rows added since the report was built stay. The
	 * AUTOINCREMENT sequence is kept, so new ids continue from the last one used.
	 */
	public void clearPageViewsTable() {
		SQLiteDatabase db = this.getWritableDatabase();
	    
		db.execSQL( "DELETE FROM " + TABLE_PAGE_VIEWS + " WHERE " + SEND_STATUS + " = 1");
	}
	
	/**
	 * Counterpart of clearPageViewsTable for events: only rows that buildEeventReports marked with
	 * 1 are removed.
	 */
	public void clearEventsTable() {
		SQLiteDatabase db = this.getWritableDatabase();
	    
		db.execSQL( "DELETE FROM " + TABLE_EVENTS + " WHERE " + SEND_STATUS + " = 1");
	}
		
	/**
	 * Returns true only when sqlite_master lists the installation table and that table holds at
	 * least one row. The table check runs first so that the COUNT query is never compiled against
	 * a table that does not exist.
	 */
	public boolean isInstallationNoteCreated() {
		
		SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name ='" + TABLE_INSTALLATION + "'",
	    		null);

	    boolean tableCreated;
	    if(cursor == null) {
	    	tableCreated = false;
	    	cursor.close();
	    } else {
	    	if(!(cursor.getCount() > 0)) {
	    		tableCreated = false;
	    		cursor.close();
	    	} else {
	    		if(fetchInstallationCount() > 0) {
	    			tableCreated = true;
	    			cursor.close();
	    		} else {
	    			tableCreated = false;
	    			cursor.close();
	    		}
	    		
	    	}
	    	
	    }
	    
	    return tableCreated;
	}
	
	/**
	 * Marks every event row as sent, then reads each row by column position into a JSON object. If
	 * building one object throws, its stack trace is printed and that row is left out, while the
	 * loop goes on.
	 */
	public JSONArray buildEeventReports() {
		JSONArray eventsArray = new JSONArray();
		
		SQLiteDatabase db = this.getWritableDatabase();
		// the rows read here are the ones sent; rows added while they are on their way stay unsent
		db.execSQL("UPDATE " + TABLE_EVENTS + " SET " + SEND_STATUS + " = 1");
	    
		Cursor c = db.query(TABLE_EVENTS, null, null, null, null,
									null, null);
		
	    c.moveToFirst();
	    // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
	    // skipped and an empty array is returned.
	    while(!c.isAfterLast()){
	    	try {
	    		JSONObject event = new JSONObject();
				event.put("eventCategory", c.getString(1));
				event.put("eventAction", c.getString(2));
				event.put("eventLabel", c.getString(3));
				event.put("screenWidth", c.getInt(10));
				event.put("screenHeight", c.getInt(11));
				// previousTime comes from previous_time at position 6, and hitTime from position
				// 7, the current_time column; the hit_time column is not part of the output.
				event.put("previousTime", c.getLong(6));
				event.put("hitTime", c.getLong(7));
				eventsArray.put(event);
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	c.moveToNext();
	    }
	    c.close();
	    
	    return eventsArray;
	}
	
	
	/**
	 * Same marking and reading as buildEeventReports, for page views; one bad row is skipped and
	 * the rest are still read.
	 */
	public JSONArray buildPageViewReports() {
		JSONArray pageViewsArray = new JSONArray();
		
		SQLiteDatabase db = this.getWritableDatabase();
		// the rows read here are the ones sent; rows added while they are on their way stay unsent
		db.execSQL("UPDATE " + TABLE_PAGE_VIEWS + " SET " + SEND_STATUS + " = 1");
	    
		Cursor c = db.query(TABLE_PAGE_VIEWS, null, null, null, null,
									null, null);
		
	    c.moveToFirst();
	    while(!c.isAfterLast()){
	    	try {
	    		JSONObject pageView = new JSONObject();
	    		pageView.put("pageViewName", c.getString(1));
	    		pageView.put("screenWidth", c.getInt(8));
	    		pageView.put("screenHeight", c.getInt(9));
	    		// previousTime is read from position 4 (previous_time), and hitTime from position
	    		// 5, which holds current_time.
	    		pageView.put("previousTime", c.getLong(4));
	    		pageView.put("hitTime", c.getLong(5));
	    		pageViewsArray.put(pageView);
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    	c.moveToNext();
	    }
	    c.close();
	    
	    return pageViewsArray;
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when the database file is first created, inside the open helper's transaction.
		database.execSQL(INSTALLATION_CREATE);
		database.execSQL(PAGE_VIEW_CREATE);
		database.execSQL(SESSION_CREATE);
		database.execSQL(EVENT_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
		

	}
	
	public void setDebugMode(boolean debug) {
		this.debugMode = debug;
	}

}
